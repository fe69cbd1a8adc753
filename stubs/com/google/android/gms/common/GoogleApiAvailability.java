/*
 * Stand-in for Google Play services' GoogleApiAvailability. It plays a device with Play services
 * installed and up to date, so the check answers ConnectionResult.SUCCESS; the error dialog is a
 * plain dialog naming the error code.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {
	private static final GoogleApiAvailability sInstance = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return sInstance;
	}

	public int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
		// Never null, unlike Play services for unresolvable codes.
		return new AlertDialog.Builder(activity)
				.setTitle("Google Play services")
				.setMessage("Google Play services error " + errorCode)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
