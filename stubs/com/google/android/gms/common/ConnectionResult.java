// Stand-in for Google Play services' ConnectionResult; see the class comment and README.md.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

/**
 * Stand-in for Google Play services' ConnectionResult (not served by any registry here): the
 * outcome of a failed GoogleApiClient.connect(), with the resolution that signs the user in.
 */
public class ConnectionResult {

	public static final int SUCCESS = 0;
	public static final int SIGN_IN_REQUIRED = 4;

	private final int errorCode;
	private final Intent resolution;

	public ConnectionResult(int errorCode, Intent resolution) {
		this.errorCode = errorCode;
		this.resolution = resolution;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public boolean hasResolution() {
		return resolution != null;
	}

	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		if (resolution == null)
			throw new IntentSender.SendIntentException("No resolution");
		activity.startActivityForResult(resolution, requestCode);
	}
}
