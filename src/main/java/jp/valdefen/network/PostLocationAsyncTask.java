/*
 * Copies the caller's location map and builds cookies from Config at construction. It posts the
 * form from createLocationParams in the background and passes the body to the delegate on the UI
 * thread; the body is null on failure, on a null URL or on cancellation. createLocationParams is
 * package-visible and shared with the guest variant, which appends its own fields after these.
 */
package jp.valdefen.network;

import android.app.Activity;
import android.location.Location;
import android.os.AsyncTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.valdefen.config.Config;
import jp.valdefen.util.HTTP;
import jp.valdefen.webbaseapp.ValdefenApplication;

/**
 * 位置情報を URL に POST する。結果 (レスポンスの本文、失敗時は null) は delegate に渡す。
 *
 * 送るフォーム項目 (位置情報のキー = プロバイダー名ごと、キー順):
 * providers = キーのカンマ区切り,
 * {key}_provider, {key}_lat, {key}_lng, {key}_accuracy (m), {key}_time (ミリ秒)
 */
public class PostLocationAsyncTask extends AsyncTask<Void, Void, String> {

	private final String mUrl;
	private final HashMap<String, Location> mLocations;
	private final List<String> mCookies;
	private PostLocationAsyncTaskDelegate mDelegate;

	public PostLocationAsyncTask(Activity activity, String url, HashMap<String, Location> locations) {
		mUrl = url;
		// 呼び出し側の Map は測位で更新され続けるので複製しておく
		mLocations = (locations != null) ? new HashMap<String, Location>(locations) : new HashMap<String, Location>();
		Config config = ((ValdefenApplication) activity.getApplication()).getConfig();
		mCookies = HTTP.createCookies(config);
	}

	public void setDelegate(PostLocationAsyncTaskDelegate delegate) {
		mDelegate = delegate;
	}

	@Override
	protected String doInBackground(Void... params) {
		// A null URL short-circuits here. HTTP.post would also return null for it, but this skips
		// building the form.
		if (isCancelled() || mUrl == null) {
			return null;
		}
		try {
			return HTTP.post(mUrl, createLocationParams(mLocations), mCookies);
		} catch (RuntimeException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(String result) {
		if (isCancelled() || mDelegate == null) {
			return;
		}
		mDelegate.onPostLocation(result);
	}

	/**
	 * 位置情報をフォーム項目にする (PostLocationAsGuestAsyncTask と共通)。null の位置情報は送らない。
	 */
	static List<NameValuePair> createLocationParams(Map<String, Location> locations) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		StringBuilder providers = new StringBuilder();
		List<String> keys = new ArrayList<String>();
		// Keys with a null value are dropped before sorting, so they appear neither in providers
		// nor as fields. A null key is dropped too, because natural-order sorting would throw on
		// it.
		for (String key : locations.keySet()) {
			if (key != null && locations.get(key) != null) {
				keys.add(key);
			}
		}
		// Sorting makes the field order and the providers list stable, since HashMap iteration
		// order is not. For example, keys network and gps give providers=gps,network, followed by
		// the gps_ fields.
		Collections.sort(keys);
		for (String key : keys) {
			Location location = locations.get(key);
			if (providers.length() > 0) {
				providers.append(',');
			}
			providers.append(key);
			params.add(new BasicNameValuePair(key + "_provider", location.getProvider()));
			params.add(new BasicNameValuePair(key + "_lat", String.valueOf(location.getLatitude())));
			params.add(new BasicNameValuePair(key + "_lng", String.valueOf(location.getLongitude())));
			params.add(new BasicNameValuePair(key + "_accuracy", String.valueOf(location.getAccuracy())));
			params.add(new BasicNameValuePair(key + "_time", String.valueOf(location.getTime())));
		}
		// Inserted at index 0 after the loop, once the list is known. With no usable locations,
		// the form is just providers with an empty value.
		params.add(0, new BasicNameValuePair("providers", providers.toString()));
		return params;
	}
}
