// Stand-in for the GCM client library's com.google.android.gcm.GCMRegistrar (no Google server here).
// Keeps the registration id in its own SharedPreferences. register / unregister answer at once,
// the way the GCM server's reply would arrive: a REGISTRATION intent to the app's GCMIntentService
// (<package name>.GCMIntentService) carrying a generated id, or "unregistered".
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.util.UUID;

public final class GCMRegistrar {
	private static final String TAG = "GCMRegistrar";

	static final String PREFERENCES = "com.google.android.gcm";
	static final String PROPERTY_REG_ID = "regId";
	static final String PROPERTY_SENDERS = "senders";

	public static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String EXTRA_UNREGISTERED = "unregistered";
	public static final String EXTRA_ERROR = "error";

	private GCMRegistrar() {
	}

	/** GCM needs API 8; every device this app runs on has it. */
	public static void checkDevice(Context context) {
		if (Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
		}
	}

	public static void checkManifest(Context context) {
	}

	/** The stored registration id, or "" when not registered. */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(PROPERTY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		if (senderIds == null || senderIds.length == 0) {
			throw new IllegalArgumentException("No senderIds");
		}
		StringBuilder senders = new StringBuilder();
		for (String id : senderIds) {
			if (senders.length() > 0) {
				senders.append(',');
			}
			senders.append(id);
		}
		String regId = "gcm-" + UUID.randomUUID().toString();
		prefs(context).edit().putString(PROPERTY_REG_ID, regId).putString(PROPERTY_SENDERS, senders.toString()).commit();
		Log.v(TAG, "register senders=" + senders + " -> " + regId);
		Intent reply = replyIntent(context);
		reply.putExtra(EXTRA_REGISTRATION_ID, regId);
		context.startService(reply);
	}

	public static void unregister(Context context) {
		String oldId = getRegistrationId(context);
		prefs(context).edit().remove(PROPERTY_REG_ID).remove(PROPERTY_SENDERS).commit();
		Log.v(TAG, "unregister " + oldId);
		Intent reply = replyIntent(context);
		reply.putExtra(EXTRA_UNREGISTERED, oldId);
		context.startService(reply);
	}

	static void storeRegistrationId(Context context, String regId) {
		SharedPreferences.Editor editor = prefs(context).edit();
		if (regId == null || regId.length() == 0) {
			editor.remove(PROPERTY_REG_ID);
		} else {
			editor.putString(PROPERTY_REG_ID, regId);
		}
		editor.commit();
	}

	private static Intent replyIntent(Context context) {
		Intent intent = new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK);
		intent.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
		return intent;
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
