// Stand-in for Google Play services' GoogleApiClient; see the class comment and README.md.
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' GoogleApiClient (not served by any registry here). connect()
 * succeeds when the device has an account of type "com.google" and then calls onConnected;
 * otherwise it calls onConnectionFailed with a sign-in resolution that adds such an account.
 * Both callbacks come on the main thread, as the real client's do.
 */
public class GoogleApiClient {

	public static final String ACCOUNT_TYPE = "com.google";

	private final Context context;
	private final List<ConnectionCallbacks> callbacks;
	private final List<OnConnectionFailedListener> failedListeners;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Account account;

	private GoogleApiClient(Builder builder) {
		context = builder.context;
		callbacks = builder.callbacks;
		failedListeners = builder.failedListeners;
	}

	/**
	 * The signed-in account, or null.
	 */
	public Account getAccount() {
		return account;
	}

	public boolean isConnected() {
		return account != null;
	}

	public void connect() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
				if (accounts.length > 0) {
					account = accounts[0];
					for (ConnectionCallbacks c : callbacks)
						c.onConnected(null);
				} else {
					Intent signIn = new Intent(Settings.ACTION_ADD_ACCOUNT)
							.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[] { ACCOUNT_TYPE });
					for (OnConnectionFailedListener l : failedListeners)
						l.onConnectionFailed(new ConnectionResult(signIn));
				}
			}
		});
	}

	public void disconnect() {
		account = null;
	}

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private final Context context;
		private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
		private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

		public Builder(Context context) {
			this.context = context;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
			callbacks.add(listener);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			failedListeners.add(listener);
			return this;
		}

		/**
		 * APIs and scopes are named only; every API of this stand-in is always there.
		 */
		public Builder addApi(String api) {
			return this;
		}

		public Builder addScope(String scope) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}
}
