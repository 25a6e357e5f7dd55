package com.altetia.service;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Sync-adapter service for the account type com.altetia.account and the contacts authority (see
 * the xml resources sync_contacts, contacts and authenticator). The sync itself does nothing yet.
 */
public class ContactsSyncAdapterService extends Service {
	private static final String LOG_TAG = "VPHO:ContactsSyncAdapterService";
	private static ContactsSyncAdapter sSyncAdapter = null;

	@Override
	public void onCreate() {
		super.onCreate();
		if (sSyncAdapter == null) {
			sSyncAdapter = new ContactsSyncAdapter(getApplicationContext());
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return sSyncAdapter.getSyncAdapterBinder();
	}

	private static class ContactsSyncAdapter extends AbstractThreadedSyncAdapter {

		public ContactsSyncAdapter(Context context) {
			super(context, true);
		}

		@Override
		public void onPerformSync(Account account, Bundle extras, String authority,
				ContentProviderClient provider, SyncResult syncResult) {
		}
	}
}
