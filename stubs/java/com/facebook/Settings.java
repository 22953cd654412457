// Stand-in for the Facebook SDK's com.facebook.Settings (ad/analytics service, not rebuilt here).
// publishInstallAsync records and logs the call; there is no network traffic.
package com.facebook;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Settings {
	private static final String TAG = "FacebookSettings";

	/** One entry per call: "<package name>:<app id>" (tests read and clear it). */
	public static final List<String> publishedInstalls = Collections.synchronizedList(new ArrayList<String>());

	private Settings() {
	}

	public static void publishInstallAsync(Context context, String applicationId) {
		String entry = context.getPackageName() + ":" + applicationId;
		publishedInstalls.add(entry);
		Log.i(TAG, "publishInstallAsync " + entry);
	}
}
