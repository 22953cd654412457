// Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessagingService (not rebuilt here).
// A started service: an intent with action MESSAGING_EVENT (extras = the message's key/values)
// becomes onMessageReceived, one with action NEW_TOKEN (extra "token") onNewToken; each is handled
// on a worker thread, as FCM does.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service {
	private static final String TAG = "FirebaseMessagingService";

	public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
	public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
	public static final String EXTRA_TOKEN = "token";

	private ExecutorService mExecutor;

	@Override
	public void onCreate() {
		super.onCreate();
		FirebaseInstanceId.initialize(this);
		mExecutor = Executors.newSingleThreadExecutor();
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		if (mExecutor == null) {
			mExecutor = Executors.newSingleThreadExecutor();
		}
		mExecutor.execute(new Runnable() {
			public void run() {
				try {
					handleIntent(intent);
				} finally {
					stopSelf(startId);
				}
			}
		});
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (mExecutor != null) {
			mExecutor.shutdown();
		}
		super.onDestroy();
	}

	/** Dispatches one intent on the calling thread. */
	public void handleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_MESSAGING_EVENT.equals(action)) {
			Bundle extras = intent.getExtras();
			onMessageReceived(new RemoteMessage(extras == null ? new Bundle() : extras));
		} else if (ACTION_NEW_TOKEN.equals(action)) {
			onNewToken(intent.getStringExtra(EXTRA_TOKEN));
		} else {
			Log.w(TAG, "unknown action " + action);
		}
	}

	public void onMessageReceived(RemoteMessage message) {
	}

	public void onNewToken(String token) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
