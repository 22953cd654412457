// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId (no Firebase server here).
// The token is made once: kept in the app's SharedPreferences once a context is known
// (FirebaseMessagingService.onCreate hands it over through initialize), else kept for the process.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstanceId {
	static final String PREFERENCES = "com.google.firebase.iid";
	static final String KEY_TOKEN = "token";

	private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

	private Context mContext;
	private String mProcessToken;

	public static FirebaseInstanceId getInstance() {
		return INSTANCE;
	}

	/** Gives the instance a context so that the token survives the process. */
	public static void initialize(Context context) {
		INSTANCE.attach(context.getApplicationContext());
	}

	private synchronized void attach(Context context) {
		if (mContext != null) {
			return;
		}
		mContext = context;
		// A token already handed out in this process stays the same.
		if (mProcessToken != null && prefs().getString(KEY_TOKEN, null) == null) {
			prefs().edit().putString(KEY_TOKEN, mProcessToken).commit();
		}
	}

	public Task<InstanceIdResult> getInstanceId() {
		return Task.completed(new InstanceIdResult(getToken()));
	}

	public synchronized String getToken() {
		if (mContext == null) {
			if (mProcessToken == null) {
				mProcessToken = newToken();
			}
			return mProcessToken;
		}
		String token = prefs().getString(KEY_TOKEN, null);
		if (token == null) {
			token = newToken();
			prefs().edit().putString(KEY_TOKEN, token).commit();
		}
		mProcessToken = token;
		return token;
	}

	private SharedPreferences prefs() {
		return mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	private static String newToken() {
		return "fcm-" + UUID.randomUUID().toString();
	}
}
