/*
 * Keeps the device's Firebase Cloud Messaging token registered with the game server and passes
 * incoming pushes to Unity. init must run first, because the Play Services checks and every
 * preference access read the static activity. getTokenIfNeeded fetches a token only when none is
 * stored or the stored one is over a day old. getToken then subscribes the announcement topic and
 * posts the token through SendTokenTask, and only that task's success path writes the token and
 * its time to the default SharedPreferences. Received messages are reduced to a small JSON string,
 * which is either sent to the Unity object "NativeReceiver" or saved for getSavedMessage and
 * getSavedUrl to read once.
 */
package jp.valdefen.libs.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.valdefen.config.Config;
import jp.valdefen.sangoku.R;
import jp.valdefen.util.HTTP;
import jp.valdefen.webbaseapp.ValdefenApplication;
import jp.valdefen.webbaseapp.StartActivity;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ValdefenFCMHelper
{
	private static final String TAG = "ValdefenFCMHelper";

	private static final String PREF_KEY_FCM_TOKEN_STORED = "PREF_KEY_FIREBASE_TOKEN_STORED"; //Firebaseのトークンを取得した日付
	private static final String PREF_KEY_FCM_TOKEN = "PREF_KEY_FIREBASE_TOKEN"; //Firebaseのトークン
	private static final String PREF_KEY_FCM_IS_SANDBOX = "PREF_KEY_FIREBASE_IS_SANDBOX"; //true:sandbox版
	private static final String PREF_KEY_FCM_SAVED_KEY_URL = "PREF_KEY_FCM_SAVED_KEY_URL"; //受信したお知らせのURL
	private static final String PREF_KEY_FCM_SAVED_MESSAGE = "PREF_KEY_FCM_SAVED_MESSAGE"; //受信したお知らせのメッセージ内容

	private static final String TOPIC_OSHIRASE_SANDBOX = "sandbox.android.oshirase";
	private static final String TOPIC_OSHIRASE = "android.oshirase";

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms; getTokenIfNeeded compares the stored token's age
	 * against it.
	 */
	public static final long REGID_TIME_TO_LIVE = 86400000L; //連携IDの有効時間 1日

	/**
	 * Set by init and dereferenced by nearly every method here and by SendTokenTask, so init must
	 * run before any of them.
	 */
	private static StartActivity	activity;

	public static void init(final StartActivity act)
	{
		activity = act;
	}
	
	/**
	 * 条件を満たすときだけ、FCMのtokenを取得する
	 */
	public static void getTokenIfNeeded()
	{
		// Without Play Services nothing is fetched, and the stored token and its time stay as they
		// are.
		if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) != ConnectionResult.SUCCESS)
		{
			return;
		}
		
		final String alreadyStoredToken = getStoredToken();
		// Reads 0 when no time was ever saved, so on first run the age test below is true as well.
		final Long tokenStoredTime = getTokenRegisteredTime();
		final long nowTime = System.currentTimeMillis();

		// Example: stored at 1,000,000 ms and now 87,400,001 ms gives an age of 86,400,001, which
		// exceeds REGID_TIME_TO_LIVE, so a new token is fetched.
		if (TextUtils.isEmpty(alreadyStoredToken) ||
			nowTime - tokenStoredTime > REGID_TIME_TO_LIVE)
		{
			// 保存されていたトークンが空か、古い場合のみfcmのiidを更新
			getToken();
		}
	}

	/**
	 * トークンを保存した時刻を取得
	 */
	private static long getTokenRegisteredTime()
	{
		// The default of 0 makes a missing time look older than any TTL.
		return PreferenceManager
			.getDefaultSharedPreferences(activity.getApplicationContext())
			.getLong(PREF_KEY_FCM_TOKEN_STORED, 0);
	}

	private static String getStoredToken()
	{
		// A null default makes TextUtils.isEmpty true in getTokenIfNeeded when nothing was saved.
		return PreferenceManager
			.getDefaultSharedPreferences(activity.getApplicationContext())
			.getString(PREF_KEY_FCM_TOKEN, null);
	}

	private static void setStoredToken(String token)
	{
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		final SharedPreferences.Editor editor = preferences.edit();
		editor.putString(PREF_KEY_FCM_TOKEN, token);
		// The token and its time are always written together, so the one-day check measures from
		// the last post the server accepted.
		editor.putLong(PREF_KEY_FCM_TOKEN_STORED, System.currentTimeMillis());
		editor.commit();
	}

	/**
	 * FCMに対するtoken（registration Id：GCMで言うところのトークン）を取得する
	 * <br/>
	 * 取得後、お知らせTOPICを購読し、トークンをサーバーに送信する
	 */
	public static void getToken()
	{
		// Repeats the check in getTokenIfNeeded because getToken is public and can be called on
		// its own.
		if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) != ConnectionResult.SUCCESS)
		{
			return;
		}
		if (FirebaseInstanceId.getInstance() == null)
		{
			return;
		}
		// Only a success listener is attached; if the lookup fails, no topic is subscribed and
		// nothing is sent.
		FirebaseInstanceId.getInstance().getInstanceId()
		.addOnSuccessListener(new OnSuccessListener<InstanceIdResult>()
		{
			@Override
			public void onSuccess(InstanceIdResult instanceIdResult)
			{
				// Get new Instance ID token
				String token = instanceIdResult.getToken();
			
				// The subscription happens on every successful fetch, whether or not the server
				// later accepts the token.
				subscribeOshirase();

				// The token is saved locally only after the server answers with code "100"; see
				// SendTokenTask.
				sendTokenToServer(token);
			}
		});
	}

	/**
	 * お知らせ TOPICを購読 (sandbox版ではSandbox用TOPICを購読)
	 */
	public static void subscribeOshirase()
	{
		// Two literal strings are compared, so this condition is false and the production topic
		// branch runs.
		if ("store".equals("stg"))
		{
			FirebaseMessaging.getInstance().subscribeToTopic(TOPIC_OSHIRASE_SANDBOX);
			dLog("subscribe TOPIC OSHIRASE for SANDBOX");
		}
		else
		{
			FirebaseMessaging.getInstance().subscribeToTopic(TOPIC_OSHIRASE);
			dLog("subscribe TOPIC OSHIRASE for Production");
		}
}

	/**
	 * Uses the same condition as subscribeOshirase, so it leaves the same topic that method joins.
	 */
	public static void unsubscribeOshirase()
	{
		if ("store".equals("stg"))
		{
			FirebaseMessaging.getInstance().unsubscribeFromTopic(TOPIC_OSHIRASE_SANDBOX);
		}
		else
		{
			FirebaseMessaging.getInstance().unsubscribeFromTopic(TOPIC_OSHIRASE);
		}
	}

	//保存されたお知らせのメッセージを取得し、保存内容を空にする
	public static String getSavedMessage()
	{
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		final String message = preferences.getString(PREF_KEY_FCM_SAVED_MESSAGE, "");
		// Clearing right after reading hands each saved message out once; a second call returns
		// "".
		preferences.edit().putString(PREF_KEY_FCM_SAVED_MESSAGE, "").commit();
		return message;
	}

	/**
	 * Same read-once pattern for the URL that saveFcmMessageIfAvailable stores.
	 */
	public static String getSavedUrl()
	{
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		final String url = preferences.getString(PREF_KEY_FCM_SAVED_KEY_URL, "");
		preferences.edit().putString(PREF_KEY_FCM_SAVED_KEY_URL, "").commit();
		return url;
	}

	//唯一の連携ID（トークン）が生成、更新された場合に呼び出されます
	public static void onTokenRefresh(String token)
	{
		dLog("onTokenRefresh token=" + token);
		
		// The post runs asynchronously, so Unity usually receives the token before the server
		// replies.
		sendTokenToServer(token);

		// A null token reaches Unity as an empty string.
		UnityPlayer.UnitySendMessage("NativeReceiver", "OnReceivedFirebaseToken",
				(token == null) ? "" : token);
	}


	/**
	 * The title and body passed in are overridden by "title" and "body" entries in data when
	 * convertMessageToJson finds them.
	 */
	public static void onMessageReceived(String title, String body, Map<String, String> data)
	{
		String message = convertMessageToJson(title, body, data);
		dLog("onMessageReceived(title, body, data) message=" + message);

		// convertMessageToJson returns null only when building the JSON throws.
		if (message == null)
		{
			return;
		}

		UnityPlayer.UnitySendMessage("NativeReceiver", "OnFcmMessageReceived", message);
	}


	/**
	 * 受信したFCM通知のbundleからメッセージを取り出してログに出す
	 */
	public static void handleReceivedMessage(Bundle bundle)
	{
		String message = extractMessageFromBundle(bundle);
		dLog("onMessageReceived(bundle) message=" + message);

		if (message == null)
		{
			return;
		}
	}

	/*
	 * お知らせチャンネルの追加
	 * SDKバージョン:Android8以降 に対応している端末であった場合、新たにチャンネルを追加する。
	 * チャンネル名とIDはリソースで設定(登録済み)
	 */
	public static void createNotificationChannel(final Context context)
	{
		// Notification channels exist only from API 26; older devices post without one.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
		{
			final String id = context.getString(R.string.notification_channel_id);
			final String name = context.getString(R.string.notification_name);
			final int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel(id, name, importance);

			channel.setShowBadge(true);

			NotificationManager notificationManager =(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager != null)
			{
				notificationManager.createNotificationChannel(channel);
				dLog("Notification channel created.");
			}
		}
	}

	/**
	 * Saves the message and url from a received bundle for getSavedMessage and getSavedUrl to read
	 * later; a bundle without google.message_id counts as no message.
	 */
	public static void saveFcmMessageIfAvailable(Bundle msgData)
	{
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		String message = extractMessageFromBundle(msgData);
		if(message == null)
		{
			// Only the URL is cleared here; a message saved earlier stays until getSavedMessage
			// reads it.
			preferences.edit().putString(PREF_KEY_FCM_SAVED_KEY_URL, "").commit(); //がらんにする
			return;
		}

		// A bundle without "url" stores "", the same value getSavedUrl returns after clearing.
		final String url = msgData.getString("url", "");
		preferences.edit().putString(PREF_KEY_FCM_SAVED_MESSAGE, message).commit();
		preferences.edit().putString(PREF_KEY_FCM_SAVED_KEY_URL, url).commit(); //リンクを押したときの飛び先をメッセージに付加してSave
		dLog("onMessageReceived message=" + message);
	}


	/**
	 * The google.message_id key marks a bundle as an FCM message; every value is stringified with
	 * toString, and convertMessageToJson then keeps only the fields it knows.
	 */
	private static String extractMessageFromBundle(Bundle message)
	{
		if (message != null && message.containsKey("google.message_id"))
		{
			Map<String, String> data = new HashMap<String, String>();
			for (String key : message.keySet())
			{
				Object value = message.get(key);
				data.put(key, value.toString());
			}

			return convertMessageToJson(null, null, data);
		}
		else
		{
			return null;
		}
	}

	/**
	 * Android's JSONObject.put drops the key when the value is null, so a missing title or body
	 * leaves that field out. Example: title "Hi" with data {title: "Sale", action: "open"} gives
	 * {"title":"Sale","action":"open"} when body is null.
	 */
	private static String convertMessageToJson(String title, String body, Map<String, String> data)
	{
		if (data.containsKey("title"))
		{
			title = data.get("title");
		}
		if (data.containsKey("body"))
		{
			body = data.get("body");
		}

		JSONObject json = new JSONObject();
		try
		{
			json.put("title", title);
			json.put("body", body);

			if (data != null)
			{
				if (data.containsKey("key"))
				{
					json.put("key", data.get("key"));
				}

				if (data.containsKey("action"))
				{
					json.put("action", data.get("action"));
					// actionargs is copied only together with action; on its own it is dropped.
					if (data.containsKey("actionargs"))
					{
						json.put("actionargs", data.get("actionargs"));
					}
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			return null;
		}

		return json.toString();
	}

	/**
	 * Posts the device token and session id to the notification endpoint off the main thread.
	 * doInBackground returns the device token only for a response whose code is "100", and
	 * onPostExecute then stores it, so any failure keeps the old token and time and lets a later
	 * getTokenIfNeeded try again.
	 */
	public static class SendTokenTask extends AsyncTask<String, Void, String>
	{
		private Config config;

		public SendTokenTask(Config config)
		{
			this.config = config;
		}

		@Override
		protected String doInBackground(String... params)
		{
			// With no activity the task returns null, so nothing is posted or stored.
			if (activity == null) {
				return null;
			}
			// The order of arguments to execute in sendTokenToServer fixes this: device token
			// first, session id second.
			String deviceToken = params[0];
			String mainToken = params[1];

			List<NameValuePair> postData = new ArrayList<NameValuePair>();
			postData.add(new BasicNameValuePair("mainToken", mainToken));
			postData.add(new BasicNameValuePair("deviceToken", deviceToken));
			postData.add(new BasicNameValuePair("clientVer", String.valueOf(config.getVersionCode())));
			postData.add(new BasicNameValuePair("isFirebase", String.valueOf(1))); //Firebase用端末IDであることを示すフラグ


			dLog("sendTokenToServer: url=" + config.getUrlOfNotificationDevicePost());
			String response = HTTP.post(config.getUrlOfNotificationDevicePost(), postData, HTTP.createCookies(config));
			dLog("sendTokenToServer: token = " + deviceToken + ", response = " + response);

			if (response != null)
			{
				try
				{
					JSONObject result = new JSONObject(response);
					// getString throws JSONException when "code" is absent, which the catch below
					// logs; Android coerces a numeric 100 to the string "100".
					String resultCode = result.getString("code");

					if (resultCode.equals("100"))
					{
						dLog("sendTokenToServer: ok");
						return deviceToken;
					}
					else
					{
						Log.e(TAG, "sendTokenToServer: code is not 100");
					}
				}
				catch (JSONException ex)
				{
					Log.e(TAG, ex.toString());
				}
			}
			else
			{
				Log.e(TAG, "sendTokenToServer: response is null");
			}
			return null;
		}

		@Override
		protected void onPostExecute(String token) {
			if (token == null) {
				return;
			}
			setStoredToken(token);
		}
	}

	//デバイスの連携IDをサーバーに送信する
	private static void sendTokenToServer(String token)
	{
		// Config is taken from the application object, and its session supplies the id sent as
		// mainToken.
		final Config config = ((ValdefenApplication) activity.getApplication()).getConfig();
		final String mainToken = config.getSession().getSid();
		// With no session id no request is made and nothing is stored, so the next
		// getTokenIfNeeded call fetches again.
		if (TextUtils.isEmpty(mainToken))
		{
			dLog("sendTokenToServer: mainToken is empty.");
			return;
		}
		new SendTokenTask(config).execute(token, mainToken);
	}

	private static void dLog(String message)
	{
		Log.d(TAG, message);
	}
}
