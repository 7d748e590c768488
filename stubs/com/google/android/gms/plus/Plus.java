// Stand-in for Google Play services' Plus API; see the class comment and README.md.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Google Play services' Plus API (not served by any registry here): the account
 * name is the signed-in device account's.
 */
public class Plus {

	public static final String API = "Plus.API";
	public static final String SCOPE_PLUS_LOGIN = "https://www.googleapis.com/auth/plus.login";

	public static class AccountApi {
		public static String getAccountName(GoogleApiClient client) {
			return client.getAccount() != null ? client.getAccount().name : null;
		}
	}
}
