/*
 * Gives the system account framework an authenticator for this account type: onCreate builds one
 * Authenticator per service instance, and onBind returns its binder, through which the framework
 * calls the overrides of the nested class.
 */
package com.altetia.service;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Authenticator of the account type com.altetia.account (xml resource authenticator). The account only carries the
 * contacts sync: Boot adds it explicitly after a login, so the authenticator has nothing to ask or hand out.
 */
public class AccountAuthenticatorService extends Service {
	/**
	 * Null until onCreate runs; onBind relies on the platform calling onCreate first, or it would
	 * throw a NullPointerException.
	 */
	private Authenticator mAuthenticator = null;

	@Override
	public void onCreate() {
		super.onCreate();
		mAuthenticator = new Authenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mAuthenticator.getIBinder();
	}

	/**
	 * Static, so it keeps no hidden reference to the enclosing service; the context is passed only
	 * to the superclass.
	 */
	private static class Authenticator extends AbstractAccountAuthenticator {

		public Authenticator(Context context) {
			super(context);
		}

		@Override
		public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
			// This method and every other override here return null and never call the response
			// object.
			return null;
		}

		@Override
		public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
				String[] requiredFeatures, Bundle options) {
			return null;
		}

		@Override
		public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
			return null;
		}

		@Override
		public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
				Bundle options) {
			return null;
		}

		@Override
		public String getAuthTokenLabel(String authTokenType) {
			return null;
		}

		@Override
		public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
				Bundle options) {
			return null;
		}

		@Override
		public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
			return null;
		}
	}
}
