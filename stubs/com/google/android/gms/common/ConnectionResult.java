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

	private final Intent resolution;

	public ConnectionResult(Intent resolution) {
		this.resolution = resolution;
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
