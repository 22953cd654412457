// Stand-in for Play services' com.google.android.gms.ads.identifier.AdvertisingIdClient (not rebuilt
// here). The advertising id is a UUID made once and kept in SharedPreferences; ad tracking is not
// limited unless that stored setting says so.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
	static final String PREFERENCES = "com.google.android.gms.ads.identifier";
	static final String KEY_ID = "adid";
	/** Stored boolean; tests may set it to have isLimitAdTrackingEnabled() answer true. */
	public static final String KEY_LIMIT_AD_TRACKING = "limit_ad_tracking";

	public static final class Info {
		private final String mId;
		private final boolean mLimitAdTracking;

		public Info(String id, boolean limitAdTrackingEnabled) {
			mId = id;
			mLimitAdTracking = limitAdTrackingEnabled;
		}

		public String getId() {
			return mId;
		}

		public boolean isLimitAdTrackingEnabled() {
			return mLimitAdTracking;
		}
	}

	/**
	 * Must not be called on the main thread (callers use a background task).
	 * @throws IOException when the stored id cannot be written
	 */
	public static Info getAdvertisingIdInfo(Context context) throws IOException {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
		}
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		synchronized (AdvertisingIdClient.class) {
			String id = prefs.getString(KEY_ID, null);
			if (id == null) {
				id = UUID.randomUUID().toString();
				if (!prefs.edit().putString(KEY_ID, id).commit()) {
					throw new IOException("cannot store the advertising id");
				}
			}
			return new Info(id, prefs.getBoolean(KEY_LIMIT_AD_TRACKING, false));
		}
	}
}
