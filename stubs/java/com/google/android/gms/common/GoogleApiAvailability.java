// Stand-in for Play services' com.google.android.gms.common.GoogleApiAvailability (not rebuilt here).
// The stand-in services (Firebase, advertising id) are always present, so the answer is SUCCESS
// unless a test sets availability.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
	private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

	/** What isGooglePlayServicesAvailable answers; tests may set it. */
	public static volatile int availability = ConnectionResult.SUCCESS;

	public static GoogleApiAvailability getInstance() {
		return INSTANCE;
	}

	public int isGooglePlayServicesAvailable(Context context) {
		return availability;
	}
}
