// Stand-in for Google Play services' GoogleAuthUtil; see the class comment and README.md.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.UUID;

/**
 * Stand-in for Google Play services' GoogleAuthUtil (not served by any registry here): it gives a
 * fresh token for an account of type "com.google" on the device, and refuses any other name.
 */
public class GoogleAuthUtil {

	public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
		for (Account account : AccountManager.get(context).getAccountsByType(GoogleApiClient.ACCOUNT_TYPE))
			if (account.name.equals(accountName))
				return UUID.randomUUID().toString();
		throw new GoogleAuthException("No account " + accountName + " on this device");
	}
}
