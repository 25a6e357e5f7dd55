package com.altetia.service;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.altetia.NativeLib;
import com.altetia.R;
import com.altetia.bean.Contact;
import com.altetia.manager.VPHOContactManager;
import com.altetia.util.Log;
import com.altetia.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Sync-adapter service for the account type com.altetia.account and the contacts authority (xml resources
 * sync_contacts and contacts): puts the user's app contacts into the phone's contacts, a raw contact each with its
 * name and a row of the app's mimetype whose data3 is the contact's "+number" (Boot opens the chat from it).
 */
public class ContactsSyncAdapterService extends Service {
	private static final String LOG_TAG = "VPHO:ContactsSyncAdapterService";
	/** The mimetype of the app's row, as xml/contacts declares it and Boot's intent filter takes it. */
	public static final String MIMETYPE_PROFILE = "vnd.android.cursor.item/vnd.com.altetia.profile";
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
			// The app's contacts are known only while its database is open (a user is logged on).
			if (NativeLib.svpGetDB() == null) {
				return;
			}
			try {
				syncContacts(account, provider);
			} catch (Exception e) {
				Log.e(LOG_TAG, "onPerformSync: " + e);
				syncResult.databaseError = true;
			}
		}

		private void syncContacts(Account account, ContentProviderClient provider) throws Exception {
			// The raw contacts the account already has, by the contact's vname (their source id)
			HashMap<String, Long> existing = new HashMap<String, Long>();
			Cursor cursor = provider.query(asSyncAdapter(RawContacts.CONTENT_URI),
					new String[] { RawContacts._ID, RawContacts.SOURCE_ID },
					RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.ACCOUNT_TYPE + "=?",
					new String[] { account.name, account.type }, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					existing.put(cursor.getString(1), cursor.getLong(0));
				}
				cursor.close();
			}

			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			for (Contact contact : VPHOContactManager.getInstance().getAuthorizedContacts()) {
				Long rawId = existing.remove(contact.getVname());
				if (rawId == null) {
					int back = ops.size();
					ops.add(ContentProviderOperation.newInsert(asSyncAdapter(RawContacts.CONTENT_URI))
							.withValue(RawContacts.ACCOUNT_NAME, account.name)
							.withValue(RawContacts.ACCOUNT_TYPE, account.type)
							.withValue(RawContacts.SOURCE_ID, contact.getVname()).withYieldAllowed(true).build());
					ops.add(ContentProviderOperation.newInsert(asSyncAdapter(Data.CONTENT_URI))
							.withValueBackReference(Data.RAW_CONTACT_ID, back)
							.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
							.withValue(StructuredName.DISPLAY_NAME, contact.getFullName()).build());
					ops.add(ContentProviderOperation.newInsert(asSyncAdapter(Data.CONTENT_URI))
							.withValueBackReference(Data.RAW_CONTACT_ID, back)
							.withValue(Data.MIMETYPE, MIMETYPE_PROFILE)
							.withValue(Data.DATA1, contact.getVname())
							.withValue(Data.DATA2, getContext().getString(R.string.app_name))
							.withValue(Data.DATA3, StringUtil.removeVN(contact.getVname())).build());
				} else {
					ops.add(ContentProviderOperation.newUpdate(asSyncAdapter(Data.CONTENT_URI))
							.withSelection(Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
									new String[] { String.valueOf(rawId), StructuredName.CONTENT_ITEM_TYPE })
							.withValue(StructuredName.DISPLAY_NAME, contact.getFullName()).build());
				}
			}
			// Contacts no longer in the app's list leave the phone's contacts as well
			for (Long rawId : existing.values()) {
				ops.add(ContentProviderOperation.newDelete(
						ContentUris.withAppendedId(asSyncAdapter(RawContacts.CONTENT_URI), rawId)).build());
			}
			provider.applyBatch(ops);
		}

		private static Uri asSyncAdapter(Uri uri) {
			return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
		}
	}
}
