/*
 * Wraps GCMRegistrar with static helpers: it decides whether a new push registration is needed by
 * comparing the registrar's stored id with the id and timestamp kept in Config, starts or cancels
 * registration, and attaches or detaches a broadcast receiver for one notification action.
 */
package jp.valdefen.util.gcmtest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import jp.valdefen.config.Config;

public class GCMUtil {
	public static final String TAG = "GCMUtil";
	public static final String SCHEME_FOR_INTENT = "coloplmlb://";
	/**
	 * 24 hours in milliseconds.
	 */
	public static final long REGID_TIME_TO_LIVE = 86400000;

	public static boolean isNeedToRegister(Context context, Config config){
		try {
			GCMRegistrar.checkDevice(context);
		} catch (UnsupportedOperationException e) {
			// Unsupported devices report no need to register, so callers skip registration instead
			// of failing.
			return false;
		}

		String regId = GCMRegistrar.getRegistrationId(context);
		Long lastRegistrationTime = config.getC2DMRegistrationTime();
		long now = System.currentTimeMillis();

		boolean isNeedToRegister = false;

		if(regId.equals("")){
			isNeedToRegister = true;
		}else if(!config.getC2DMRegistrationId().equals(regId)){
			isNeedToRegister = true;
		}else if(now - lastRegistrationTime > REGID_TIME_TO_LIVE){
			isNeedToRegister = true;
		}
		return isNeedToRegister;
	}

	public static void register(Context context){
		// Unlike isNeedToRegister, an unsupported device throws here to the caller.
		GCMRegistrar.checkDevice(context);
		GCMRegistrar.checkManifest(context);
		
		final String regId = GCMRegistrar.getRegistrationId(context);
		
		// A non-empty stored id skips the request even when Config holds a different id.
		if (!regId.equals("")) {
			Log.v(TAG, "Already registered");
		} else {
			GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
		}
	}

	public static void unregister(Context context){
		GCMRegistrar.unregister(context);
	}

	// 通知の受信の設定を登録
	public static void registerNotificationReceiver(Context context, BroadcastReceiver receiver) {
		if(receiver != null) {
			// メッセージ受信設定
			Log.d(TAG, "registerNotificationReceiver");
			// The receiver only gets broadcasts carrying this exact action.
			final IntentFilter intentFilter = new IntentFilter("jp.valdefen.sangoku.RECEIVED_NOTIFICATION");
			context.registerReceiver(receiver, intentFilter);
		}
	}

	// 通知の受信サービスを停止
	public static void unregisterNotificationReceiver(Context context, BroadcastReceiver receiver) {
		if(receiver != null) {
			Log.d(TAG, "unregisterNotificationReceiver");
			// メッセージ受信停止設定
			// 登録されてないBroadcastReceiverのunregisterが起こらないようにするために
			// try-catch追加。
			try {
				context.unregisterReceiver(receiver);
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "stopNotificationService catch exception.");
				e.printStackTrace();
			}
		}
	}
}
