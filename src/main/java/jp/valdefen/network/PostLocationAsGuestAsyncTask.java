/*
 * Snapshots the location map and builds the cookie list on the calling thread. doInBackground then
 * posts the shared location fields plus four guest fields through HTTP.post, and the body or null
 * goes to the delegate on the UI thread. Set the delegate before the task finishes: a null
 * delegate or a cancelled task drops the result silently.
 */
package jp.valdefen.network;

import android.app.Activity;
import android.location.Location;
import android.os.AsyncTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.HashMap;
import java.util.List;

import jp.valdefen.config.Config;
import jp.valdefen.util.HTTP;
import jp.valdefen.webbaseapp.ValdefenApplication;

/**
 * ゲスト会員のチェックイン: 位置情報 (PostLocationAsyncTask と同じ項目) に
 * appId, guestUserId, time, hash を加えて URL に POST する。
 * 結果 (レスポンスの本文、失敗時は null) は delegate に渡す。
 */
public class PostLocationAsGuestAsyncTask extends AsyncTask<Void, Void, String> {

	private final String mUrl;
	private final HashMap<String, Location> mLocations;
	private final String mAppId;
	private final String mGuestUserId;
	private final String mTime;
	private final String mHash;
	private final List<String> mCookies;
	private PostLocationAsGuestAsyncTaskDelegate mDelegate;

	public PostLocationAsGuestAsyncTask(Activity activity, String url, HashMap<String, Location> locations,
			String appId, String guestUserId, String time, String hash) {
		mUrl = url;
		// 呼び出し側の Map は測位で更新され続けるので複製しておく
		mLocations = (locations != null) ? new HashMap<String, Location>(locations) : new HashMap<String, Location>();
		mAppId = appId;
		mGuestUserId = guestUserId;
		mTime = time;
		mHash = hash;
		// Config and cookies are read here, at construction, so the session and token they carry
		// are the ones current when the task was created, not when it runs.
		Config config = ((ValdefenApplication) activity.getApplication()).getConfig();
		mCookies = HTTP.createCookies(config);
	}

	public void setDelegate(PostLocationAsGuestAsyncTaskDelegate delegate) {
		mDelegate = delegate;
	}

	@Override
	protected String doInBackground(Void... params) {
		if (isCancelled() || mUrl == null) {
			return null;
		}
		List<NameValuePair> postData = PostLocationAsyncTask.createLocationParams(mLocations);
		// Null guest values are sent as empty strings, so all four field names are always present
		// in the form.
		postData.add(new BasicNameValuePair("appId", nonNull(mAppId)));
		postData.add(new BasicNameValuePair("guestUserId", nonNull(mGuestUserId)));
		postData.add(new BasicNameValuePair("time", nonNull(mTime)));
		postData.add(new BasicNameValuePair("hash", nonNull(mHash)));
		try {
			return HTTP.post(mUrl, postData, mCookies);
		} catch (RuntimeException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(String result) {
		if (isCancelled() || mDelegate == null) {
			return;
		}
		mDelegate.onPostLocationAsGuest(result);
	}

	private static String nonNull(String s) {
		return (s == null) ? "" : s;
	}
}
