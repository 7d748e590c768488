// Stand-in for the Play Games samples' BaseGameUtils; see the class comment and README.md.
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.IntentSender;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for the Play Games samples' BaseGameUtils (not served by any registry here).
 */
public class BaseGameUtils {

	/**
	 * Starts the result's resolution when there is one and returns true. Otherwise, or when it
	 * cannot start, it shows the message and returns false.
	 */
	public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client, ConnectionResult result,
			int requestCode, String fallbackErrorMessage) {
		if (result.hasResolution()) {
			try {
				result.startResolutionForResult(activity, requestCode);
				return true;
			} catch (IntentSender.SendIntentException e) {
				e.printStackTrace();
			}
		}
		makeSimpleDialog(activity, fallbackErrorMessage);
		return false;
	}

	/**
	 * Shows a plain dialog with the text and returns it.
	 */
	public static Dialog makeSimpleDialog(Activity activity, String text) {
		Dialog dialog = new AlertDialog.Builder(activity).setMessage(text).setNeutralButton(android.R.string.ok, null).create();
		dialog.show();
		return dialog;
	}
}
