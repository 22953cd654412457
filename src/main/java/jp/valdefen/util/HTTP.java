/*
 * get and post check the URL and build a request, then share execute. execute joins the cookies
 * into one Cookie header and runs a fresh DefaultHttpClient with 10-second connect and read
 * timeouts. Its finally block shuts the connection manager down on every path. createCookies
 * builds the cookie list the network tasks pass in, from the Config session, token, version and
 * flag values.
 */
package jp.valdefen.util;

import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.valdefen.config.Config;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * ゲームサーバーとの HTTP 通信(同期)。UI スレッドからは呼ばないこと。
 * Both methods return the response body for HTTP 200 and null for any other status or failure.
 */
public class HTTP {
	private static final String TAG = "HTTP";
	/** 接続・読み込みのタイムアウト(ミリ秒) */
	public static final int TIMEOUT = 10000;
	private static final String CHARSET = "UTF-8";

	private HTTP() {
	}

	/**
	 * GET する。
	 * @param cookies "name=value" のリスト(null 可)。Cookie ヘッダにまとめて送る
	 * @return ステータス200のときの本文、それ以外は null
	 */
	public static String get(String url, List<String> cookies) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		try {
			return execute(new HttpGet(url), cookies);
		} catch (IllegalArgumentException e) {
			LogUtil.e(TAG, "get: " + url + " " + e);
			return null;
		}
	}

	/**
	 * application/x-www-form-urlencoded (UTF-8) で POST する。
	 * @param params フォームの値(null 可)
	 * @param cookies "name=value" のリスト(null 可)
	 * @return ステータス200のときの本文、それ以外は null
	 */
	public static String post(String url, List<NameValuePair> params, List<String> cookies) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		try {
			HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(
					(params == null) ? new ArrayList<NameValuePair>() : params, CHARSET));
			return execute(post, cookies);
		} catch (IllegalArgumentException e) {
			LogUtil.e(TAG, "post: " + url + " " + e);
			return null;
		} catch (IOException e) {
			// UnsupportedEncodingException
			LogUtil.e(TAG, "post: " + url + " " + e);
			return null;
		}
	}

	private static String execute(HttpRequestBase request, List<String> cookies) {
		// joinCookies returns null when there is nothing to send, and then no Cookie header is set
		// at all.
		String cookieHeader = joinCookies(cookies);
		if (cookieHeader != null) {
			request.setHeader("Cookie", cookieHeader);
		}
		// A new client is made for each call, so nothing is pooled between calls. The finally
		// block must shut it down, or its connections stay open.
		HttpClient client = new DefaultHttpClient();
		HttpParams httpParams = client.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);
		try {
			HttpResponse response = client.execute(request);
			int status = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			// A non-200 status returns null without reading the body, so a 404 looks the same to
			// callers as a network failure. A 200 with no entity returns "" instead, which callers
			// can tell apart.
			if (status != HttpStatus.SC_OK) {
				LogUtil.d(TAG, request.getMethod() + " " + request.getURI() + " status=" + status);
				return null;
			}
			if (entity == null) {
				return "";
			}
			return EntityUtils.toString(entity, CHARSET);
		} catch (IOException e) {
			LogUtil.e(TAG, request.getMethod() + " " + request.getURI() + " " + e);
			return null;
		} catch (RuntimeException e) {
			LogUtil.e(TAG, request.getMethod() + " " + request.getURI() + " " + e);
			return null;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	private static String joinCookies(List<String> cookies) {
		if (cookies == null || cookies.isEmpty()) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (String cookie : cookies) {
			// Empty entries are skipped: ["a=1", "", "b=2"] gives "a=1; b=2", and a list holding
			// only empty entries gives null.
			if (TextUtils.isEmpty(cookie)) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append("; ");
			}
			sb.append(cookie);
		}
		return (sb.length() == 0) ? null : sb.toString();
	}

	/**
	 * ゲームサーバーに送る cookie("name=value")を作る:
	 * セッション(sid があるとき)、android token、アプリのバージョン、OSのバージョン、アプリ種別、
	 * Debug 用の _dyhsiuj/_yomr、auapk、apdebug。
	 */
	public static List<String> createCookies(Config config) {
		List<String> cookies = new ArrayList<String>();
		String sid = config.getSession().getSid();
		// The session cookie is added only when a sid exists. The token, version, OS and app-type
		// cookies are always added.
		if (!TextUtils.isEmpty(sid)) {
			cookies.add(config.getSession().getName() + "=" + sid);
		}
		cookies.add(config.getAndroidTokenCookieName() + "=" + config.generateToken());
		cookies.add(config.getAppVersionCookieName() + "=" + config.getVersionCode());
		cookies.add(config.getOSVersionCookieName() + "=" + config.getOSVersion());
		cookies.add(config.getAppTypeCookieName() + "=" + config.getAppTypeCookieValue());
		// When Config.debuggable is set, two cookies are added: a timestamp, and an MD5 of a fixed
		// prefix plus that same timestamp. Both must therefore use the single time value read
		// here.
		if (Config.debuggable) {
			long time = System.currentTimeMillis();
			try {
				cookies.add("_dyhsiuj=" + Crypto.encryptMD5("lhmovdkjedd," + String.valueOf(time)));
			} catch (Exception e) {
				e.printStackTrace();
			}
			cookies.add("_yomr=" + String.valueOf(time));
		}
		if (Config.isAuApk) {
			cookies.add("auapk=1");
		}
		if (Config.isAppDebug) {
			cookies.add("apdebug=1");
		}
		return cookies;
	}
}
