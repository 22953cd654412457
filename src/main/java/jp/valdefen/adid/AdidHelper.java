package jp.valdefen.adid;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import jp.valdefen.util.LogUtil;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class AdidHelper {
	private static  final	String				TAG					= "AdidHelper";

	// Build mode.
	public	enum	BuildMode {
		DEBUG
		, RELEASE
		, DEFAULT
	}

	private	enum	TransState {
		INIT
		, PREPARE
		, RUNNING
		, DONE
		, ERROR
	}

	// ADID server transmission url.
	private	static  final	String				SEND_URL			= "https://ad-api-log.adid-sdk.example/advt/newadid";

	// ADID connection and read timeout (ms)
	private static final int CONNECT_TIMEOUT =   10000; //	0:wait infinity
	private static final int READ_TIMEOUT	 =   10000; //	0:wait infinity

	// ADID OS type.
	private	static  final	String				ADID_OS_TYPE		= "Android";

	// User agent for the HTTP post.
	private	static  final	String				USER_AGENT			= "Android";

	private	static  final	int					ADID_OPTOUT_ENABLE	= 1;
	private	static  final	int					ADID_OPTOUT_DISABLE	= 2;

	// Preferences key.
	private	static  final	String				PREF_KEY_USER_ID		= "VALDEFEN_ADID_USER_ID";
	private	static  final	String				PREF_KEY_BASE_HOUR		= "VALDEFEN_ADID_BASE_HOUR";
	private	static  final	String				PREF_KEY_NEXT_SEND_TIME	= "VALDEFEN_ADID_NEXT_SEND_TIME";

	// Build	mode (DEBUG or RELEASE).
	private	static			BuildMode			mBuildMode			= BuildMode.DEFAULT;

	// AsyncTask transition state.
	private static       TransState mTransState      = TransState.INIT;

	/**
	 * sdk.
	 * sendAdidWithUid Method.(3 argument.)
	 *
	 * @param application			Application instance.
	 * @param uid					user id.
	 * @param mode					build mode.
	 */
	public static void sendAdidWithUid (Application application, String uid, BuildMode mode) {

		// DEFAULT is rejected so the caller must choose; the mode also decides logging and the
		// debug flag in the post.
		if (mode == BuildMode.DEFAULT) {
			throw new IllegalArgumentException("sendAdidWithUid: Invalid parameter.\n"
					 +	"Please set 3rd parameter (DEBUG or RELEASE).");
		}

		// Set build mode.
        AdidHelper.mBuildMode = mode;

		debugAdidLog("sendAdidWithUid: uid=" + uid);

		Context context = application.getApplicationContext();
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences (context);

		if (canSendAdid(sharedPrefs, uid)) {
			// Set before the task starts, so a second call made before doInBackground runs is
			// rejected by canSendAdid.
			AdidHelper.mTransState	= TransState.PREPARE;
			execAdidAsyncTask(context, uid, sharedPrefs);
		}
	}

	/**
	 * user id overload
	 *
	 * @param application		Application instance.
	 * @param uid				user id.
	 */
	public static void sendAdidWithUid (Application application, String uid) {

		// This overload always throws; only the three-argument form sends.
		throw new IllegalArgumentException("sendAdidWithUid: Invalid parameter.\n"
												 + "Please set 3rd parameter (DEBUG or RELEASE).");
	}

	/**
	 * check transmission.
	 *
	 * @param sharedPrefs		shradPreferences.
	 * @param uid				user id.
	 * @return true: send false: not send.
	 */
	private static boolean canSendAdid (SharedPreferences sharedPrefs, String uid) {

		debugAdidLog("canSendAdid");

		// A send that is queued or in flight blocks new ones. DONE and ERROR both allow another
		// attempt on the next call.
		if ((TransState.PREPARE == mTransState) || (TransState.RUNNING == mTransState)) {
			return false;
		}

		// Get user id on preferences.
		String prefUid = sharedPrefs.getString(PREF_KEY_USER_ID, "");

		// A missing or changed user id sends at once, whatever the stored schedule says.
		if ((prefUid.equals("")) || (!(prefUid.equals(uid)))) {
			// Not found user id or be different.
			debugAdidLog("Not found user id or be different.");
			return true;
		} else {

			// Get next send time on preferences.
			long nextSendTime = sharedPrefs.getLong(PREF_KEY_NEXT_SEND_TIME, -1);

			// -1 is the "never scheduled" marker written by nothing but this default.
			if (nextSendTime == -1) {
				// Not found Next send time.
				debugAdidLog("Not found Next Send Time.");
				return true;
			}

			// Compare next send time and now time.
			long nowTime = System.currentTimeMillis();
			debugAdidLog("now=" + nowTime + ", next=" + nextSendTime);

			// Otherwise send only once the scheduled time has been reached.
			return (nextSendTime <= nowTime);
		}
	}

	/**
	 * exequte Async.
	 *
	 * @param context			context.
	 * @param userID			user id.
	 * @param sharedPrefs		shradPreferences.
	 */
	private static void execAdidAsyncTask (final Context context,
										   final String userID,
										   final SharedPreferences sharedPrefs) {

		// start AsyncTask.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground (Void... params) {
				// Runs off the main thread; AdvertisingIdClient.getAdvertisingIdInfo must not be
				// called on the main thread.
				sendAdidToServer(context, userID, sharedPrefs);
				return null;
			}
		}.execute();
	}

	/**
	 * send adid to the server.
	 *
	 * @param context			context.
	 * @param uid				user id.
	 * @param sharedPrefs		shradPreferences.
	 */
	private static void sendAdidToServer (Context context,
										  String uid,
										  SharedPreferences sharedPrefs) {

		// set Transition state.
		mTransState			= TransState.RUNNING;

		try {
			// The same instant is used for the posted timestamp and for computing the next
			// schedule.
			long now			= System.currentTimeMillis();  // current msec.

			// execute Http post.
			boolean result		= postToServer(SEND_URL, createPostData(context, uid, now));

			debugAdidLog("Post result: " + result);

			// The schedule and stored uid advance only on HTTP 200. A failure leaves them
			// unchanged, so the next call retries.
			if (result) {
				// Save send result to preferences on SharedPref file.
				saveNextInfo(context, uid, now, sharedPrefs);
				mTransState		= TransState.DONE;
			} else {
				mTransState		= TransState.ERROR;
			}
		} catch (Exception e) {
			mTransState			= TransState.ERROR;
		}
	}

	/**
	 * create args.
	 *
	 * @param context		instance.
	 * @param uid			user id.
	 * @param currentMillis	timestamp.
	 * @return Post args.
	 * @throws Exception
	 */
	private static List<NameValuePair> createPostData(Context context, String uid, long currentMillis)
			throws Exception {

		AdvertisingIdClient.Info	adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);

		List<NameValuePair>			postData = new ArrayList<NameValuePair> ();

		// Seconds, truncated: 1500000000999 ms is sent as "1500000000".
		postData.add(new BasicNameValuePair("ts",		Long.toString(currentMillis / 1000)));
		postData.add(new BasicNameValuePair("bundleid", context.getPackageName()));
		postData.add(new BasicNameValuePair("uid",		uid));
		postData.add(new BasicNameValuePair("os",		ADID_OS_TYPE));
		postData.add(new BasicNameValuePair("adid",		adInfo.getId()));
		// Sends 2 when the user limits ad tracking, otherwise 1.
		postData.add(new BasicNameValuePair("optout",
		 Integer.toString(adInfo.isLimitAdTrackingEnabled() ? ADID_OPTOUT_DISABLE : ADID_OPTOUT_ENABLE)));

		if (mBuildMode == BuildMode.DEBUG) {
			postData.add(new BasicNameValuePair("debug",	"1"));
			debugPostDataLog(postData);
		}

		return postData;
	}

	/**
	 * execute Http Post.
	 *
	 * @param url			Transmission url.
	 * @param postData		Post's arguments.
	 * @return boolean 		true: success transmission. false: failure transmission.
	 */
	public static boolean postToServer(String url,
									   List<NameValuePair> postData) {

		boolean			result		= false;
		DefaultHttpClient	httpClient	= new DefaultHttpClient();
		HttpParams			httpParams;
		HttpPost			httpPost	= null;
		HttpResponse		res;

		httpParams	= httpClient.getParams();
		// Redirects are not followed, so only a direct 200 from this url counts as success.
		httpParams.setBooleanParameter("http.protocol.handle-redirects", false);
		httpParams.setParameter("http.protocol.expect-continue", false);
		httpParams.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);

		httpParams	= httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECT_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, READ_TIMEOUT);
		HttpProtocolParams.setUserAgent(httpParams, USER_AGENT);

		try {
			httpPost	= new HttpPost(url);
			// An empty Expect header keeps the client from waiting for a 100-continue before
			// sending the body.
			httpPost.addHeader("Expect", "");
			httpPost.setEntity(new UrlEncodedFormEntity(postData, "UTF-8"));
			res			= httpClient.execute(httpPost);

			if (res != null) {
				// Only status 200 counts; any other status, 2xx included, is reported as failure.
				result	= (HttpStatus.SC_OK == res.getStatusLine().getStatusCode());
			}

		} catch (Exception e) {
			// Aborting releases the connection after a failed execute.
			if (httpPost != null) {
				httpPost.abort();
			}
		} finally {
			// Shutting down releases the connection and its socket, the unread response included.
			httpClient.getConnectionManager().shutdown();
		}

		return result;
	}

	/**
	 * save preferences.
	 *
	 * @param context			instance.
	 * @param uid				user id.
	 * @param now				timestamp.
	 * @param sharedPrefs		shradPreferences.
	 * @throws Exception
	 */
	private static void saveNextInfo(Context context,
										   String uid,
										   long now,
										   SharedPreferences sharedPrefs) throws Exception {

		SharedPreferences.Editor	editor			= sharedPrefs.edit();
		String	prefUid			= sharedPrefs.getString(PREF_KEY_USER_ID, "");

		// The uid is stored only after a successful post, so canSendAdid keeps seeing a changed
		// uid until one succeeds.
		if ((prefUid.equals(""))
				 || (!(prefUid.equals(uid)))) {
			// Replacement user id.
			editor.putString(PREF_KEY_USER_ID, uid);
		}

		// Get base send time on preferences.
		int baseHour	= sharedPrefs.getInt(PREF_KEY_BASE_HOUR, -1);

		// The base hour is picked once, seeded by the current time, and then kept for later
		// schedules.
		if (baseHour == -1) {
			debugAdidLog("Not found Base Hour.");

			final int[]	baseHours	= new int[] {3, 9, 15, 21};

			baseHour	= baseHours[(new Random(now)).nextInt(baseHours.length)];

			// Save base sendtime.
			editor.putInt(PREF_KEY_BASE_HOUR, baseHour);
		}

		long	nextSendTime	= sharedPrefs.getLong(PREF_KEY_NEXT_SEND_TIME, -1);

		// A schedule still in the future is kept; it is recomputed only when missing or already
		// past.
		if ((nextSendTime == -1)
				 || (nextSendTime <= now)) {
			Calendar nextCalendar = Calendar.getInstance();

			nextCalendar.setTimeInMillis(now);

			// The zone is set after the instant so that HOUR_OF_DAY below refers to device local
			// time.
			nextCalendar.setTimeZone(TimeZone.getDefault());
			nextCalendar.set(Calendar.HOUR_OF_DAY,	baseHour);
			nextCalendar.set(Calendar.MINUTE,		0);
			nextCalendar.set(Calendar.SECOND,		0);
			nextCalendar.set(Calendar.MILLISECOND,	0);

			// With now at 16:30 and base hour 15, today's hour-15 time has passed, so a day is
			// added. With base hour 21 it stays today.
			if (nextCalendar.getTimeInMillis() <= now) {
				nextCalendar.add(Calendar.DAY_OF_MONTH, 1);
			}

			nextSendTime = nextCalendar.getTimeInMillis();

			editor.putLong(PREF_KEY_NEXT_SEND_TIME, nextSendTime);
		}

		// All edits above are written together, synchronously.
		editor.commit();

		debugAdidLog("saveNextInfo: uid=" + uid + ", hour=" + baseHour + ", now=" + now
							+  ", next=" + nextSendTime + ".");
	}

	/**
	 * output logcat.
	 *
	 * @param message			message of logcat.
	 */
	private static void debugAdidLog (String message) {

		// mBuildMode is static, so the mode of the latest sendAdidWithUid call applies here.
		if (mBuildMode == BuildMode.DEBUG)
		 	LogUtil.d(TAG, message);
	}

	/**
	 * output logcat.
	 *
	 * @param postData			message of logcat.
	 */
	private static void debugPostDataLog (List<NameValuePair> postData) {

		for (NameValuePair postParam : postData) {
			if (postParam.getName() != null)
				debugAdidLog("  " + postParam.getName() + " : " + postParam.getValue().toString());
		}
	}
}
