// Stand-in for Google Play services' GoogleAuthException; see the class comment and README.md.
package com.google.android.gms.auth;

/**
 * Stand-in for Google Play services' GoogleAuthException (not served by any registry here).
 */
public class GoogleAuthException extends Exception {

	public GoogleAuthException(String message) {
		super(message);
	}
}
