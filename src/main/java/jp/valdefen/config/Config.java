/*
 * Holds the server's settings JSON and the app's own counters, flags, push registration and
 * session id in one private SharedPreferences file, and hands them out through typed getters.
 * setSettings checks the required keys and stores the raw JSON text. Each getter reads that text
 * back and gets its parsed form from UrlConfig, which parses again only when the text differs from
 * the previous call, so separate Config instances see each other's writes. Getters fall back to
 * defaults while no settings are stored, and every setter commits synchronously before it returns.
 * Session works on the same file through its enclosing instance.
 */
package jp.valdefen.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.UUID;

import jp.valdefen.sangoku.BuildConfig;
import jp.valdefen.sangoku.R;
import jp.valdefen.util.Crypto;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * アプリの設定値
 * <p>
 * The settings JSON fetched from URL_SETTINGS and the app's own values (launch count, session,
 * push registration...) are kept in the SharedPreferences file PREFS_NAME, so a later launch still
 * has them. Every instance reads the same file; instances are cheap to create.
 * The user's preference screen (ValdefenPreferenceActivity) uses the default SharedPreferences,
 * which allClear does not touch.
 */
public class Config {
	/** settings JSON の取得先。Debugビルドでは接続先ダイアログで書き換えられる */
	public static String URL_SETTINGS = "http://game.studio.example/ajax/settings";
	/**
	 * Public, static and not final, so code anywhere in the process can change it at run time; it
	 * starts from BuildConfig.DEBUGGABLE.
	 */
	public static boolean debuggable = BuildConfig.DEBUGGABLE;
	/** true のとき apdebug=1 の cookie を送る */
	public static boolean isAppDebug = false;
	/** true のとき auapk=1 の cookie を送る */
	public static boolean isAuApk = false;

	/**
	 * The constructor and allClear both open the file by this name, so they must agree on it;
	 * renaming it leaves previously stored values unreachable.
	 */
	private static final String PREFS_NAME = "jp.valdefen.config";

	/**
	 * These key strings are what is on disk. Renaming one makes its getter return the default on
	 * devices that already stored a value under the old key.
	 */
	private static final String KEY_SETTINGS = "settings";
	private static final String KEY_NUMBER_OF_LAUNCHES = "number_of_launches";
	private static final String KEY_VERSION_CODE_OF_LAST_LAUNCH = "version_code_of_last_launch";
	private static final String KEY_REFERRER_AT_INSTALLED = "referrer_at_installed";
	private static final String KEY_OPEN_CONVERSION_PAGE_FLAG = "open_conversion_page_flag";
	private static final String KEY_DEVICE_PIXEL_RATIO = "device_pixel_ratio";
	private static final String KEY_C2DM_REGISTRATION_ID = "c2dm_registration_id";
	private static final String KEY_C2DM_REGISTRATION_TIME = "c2dm_registration_time";
	private static final String KEY_SESSION_SID = "session_sid";

	/** settings JSON に必須のキー。ひとつでも欠けていれば setSettings は false を返す */
	private static final String[] REQUIRED_SETTINGS = {
		"url_start",
		"url_upgrade",
		"url_base",
		"url_image_base",
		"url_resource_bundle",
		"url_guest_checkin_page",
		"url_guest_checkin_post",
		"url_inapp_billing_success",
		"url_notification_device_post",
		"url_notification_device_delete",
		"cookie_domain",
	};

	/**
	 * Holds the application context when there is one, so a long-lived Config does not keep an
	 * Activity alive.
	 */
	private final Context mContext;
	private final SharedPreferences mPrefs;
	/**
	 * There is one Session per Config. It reads and writes through this instance's mPrefs.
	 */
	private final Session mSession = new Session();

	public Config(Context context) {
		Context app = context.getApplicationContext();
		// Falls back to the given context when getApplicationContext returns null.
		mContext = (app != null) ? app : context;
		mPrefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Config が保持している値(settings、セッション、起動回数など)をすべて消去する
	 */
	public static void allClear(Context context) {
		// commit is synchronous, so the file is empty when this returns. Clearing UrlConfig then
		// drops the parsed copy of the old settings.
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit();
		UrlConfig.clearAll();
	}

	// =============================================
	// settings JSON
	// =============================================

	/**
	 * 取得した settings JSON を保存する。
	 * @return false when settings is null or lacks a url_* key or cookie_domain (nothing is stored then)
	 */
	public boolean setSettings(JSONObject settings) {
		if (settings == null) {
			return false;
		}
		for (String key : REQUIRED_SETTINGS) {
			// optString with a null fallback gives null for a missing key, and isEmpty rejects
			// both null and "". For example, {"url_start": ""} makes the whole call return false,
			// and the previously stored settings stay as they were.
			if (TextUtils.isEmpty(settings.optString(key, null))) {
				return false;
			}
		}
		// The JSON is stored as text and parsed only when it is read. The result is that of
		// commit, so a failed disk write also gives false.
		return mPrefs.edit().putString(KEY_SETTINGS, settings.toString()).commit();
	}

	/** settings JSON が保存済みかどうか */
	public boolean hasSettings() {
		// Checks only that some text is stored, not that it parses. Unparsable text still counts,
		// and its getters return their defaults.
		return mPrefs.getString(KEY_SETTINGS, null) != null;
	}

	private JSONObject settings() {
		// Never null, because UrlConfig.get returns an empty object for missing or unparsable
		// text. The object is shared through the cache, so callers only read it.
		return UrlConfig.get(mPrefs.getString(KEY_SETTINGS, null));
	}

	private String getSetting(String key, String defaultValue) {
		String value = settings().optString(key, null);
		// The default is used only when the key is absent. A key that is present with "" returns
		// "", so getAppTypeCookieName gives "" rather than "app_type" when cookie_app_type is "".
		return (value == null) ? defaultValue : value;
	}

	public String getUrlOfStart() {
		return getSetting("url_start", "");
	}

	public String getUrlOfUpgrade() {
		return getSetting("url_upgrade", "");
	}

	public String getBaseUrl() {
		return getSetting("url_base", "");
	}

	public String getImageBaseUrl() {
		return getSetting("url_image_base", "");
	}

	public String getResourceBundleUrl() {
		return getSetting("url_resource_bundle", "");
	}

	public String getUrlOfGuestCheckInPage() {
		return getSetting("url_guest_checkin_page", "");
	}

	public String getUrlOfGuestCheckInPost() {
		return getSetting("url_guest_checkin_post", "");
	}

	public String getUrlOfInAppBillingSuccess() {
		return getSetting("url_inapp_billing_success", "");
	}

	public String getUrlOfNotificationDevicePost() {
		return getSetting("url_notification_device_post", "");
	}

	public String getUrlOfNotificationDeviceDelete() {
		return getSetting("url_notification_device_delete", "");
	}

	/**
	 * settings の cookie_domain。settings が無い間は URL_SETTINGS のホストを返す(null にはならない)。
	 */
	public String getCookieDomain() {
		String domain = getSetting("cookie_domain", null);
		if (TextUtils.isEmpty(domain)) {
			// Without settings, the host part of URL_SETTINGS is used instead.
			domain = Uri.parse(URL_SETTINGS).getHost();
		}
		// getHost can return null, for example for a string without a scheme, so the result is ""
		// in that case.
		return (domain == null) ? "" : domain;
	}

	/** settings の cookie_webbaseapp_domain。無ければ getCookieDomain() */
	public String getCookieWebBaseAppDomain() {
		String domain = getSetting("cookie_webbaseapp_domain", null);
		// An empty value also falls back, unlike the getSetting-based getters that return "" as
		// is.
		return TextUtils.isEmpty(domain) ? getCookieDomain() : domain;
	}

	public String getAppVersionCookieName() {
		return getSetting("cookie_app_version", "app_version");
	}

	public String getOSVersionCookieName() {
		return getSetting("cookie_os_version", "os_version");
	}

	public String getAppTypeCookieName() {
		return getSetting("cookie_app_type", "app_type");
	}

	public String getAppTypeCookieValue() {
		return getSetting("app_type_value", "android");
	}

	public String getAndroidTokenCookieName() {
		return getSetting("cookie_android_token", "android_token");
	}

	public String getWebBaseAppAndroidTokenCookieName() {
		return getSetting("cookie_webbaseapp_android_token", "wba_android_token");
	}

	/** 動作に必要なバージョンコード(settings の required_version、無ければ 0) */
	public int getRequiredVersion() {
		// A missing or non-numeric value gives 0.
		return settings().optInt("required_version", 0);
	}

	public String getLocationCheckKey() {
		return getSetting("location_check_key", "");
	}

	/**
	 * 位置情報設定の文言 {設定画面の名前, 項目の名前}。settings に2つ以上の文字列が無ければ null
	 */
	public String[] getLocationSettingWording() {
		JSONArray array = settings().optJSONArray("location_setting_wording");
		// A missing key, a non-array value or fewer than two entries all give null. Longer arrays
		// are copied whole, so three entries give a three-element result.
		if (array == null || array.length() < 2) {
			return null;
		}
		String[] wording = new String[array.length()];
		for (int i = 0; i < wording.length; i++) {
			// Entries that are missing become "" instead of null.
			wording[i] = array.optString(i, "");
		}
		return wording;
	}

	// =============================================
	// 端末・アプリの情報
	// =============================================

	public int getVersionCode() {
		return BuildConfig.VERSION_CODE;
	}

	/** OSのAPIレベル(cookie には数値で送る) */
	public int getOSVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * android_token cookie の値を生成する。呼ぶたびに違う値になる。
	 * "1:<ミリ秒>:<ランダム>" を Crypto.encrypt したもの(失敗したときは暗号化しない英数字)。
	 */
	public String generateToken() {
		long time = System.currentTimeMillis();
		// A UUID string without its dashes leaves 32 hex characters of randomness.
		String nonce = UUID.randomUUID().toString().replace("-", "");
		String token = null;
		try {
			// Any exception from encrypt is caught, and an empty result is treated the same way,
			// so the unencrypted form below is used.
			token = Crypto.encrypt("1:" + time + ":" + nonce);
		} catch (Exception e) {
			token = null;
		}
		if (TextUtils.isEmpty(token)) {
			// Fallback is the time in hex followed by the nonce. For example, time 255 gives "ff"
			// plus 32 hex characters, which need no further cleaning.
			token = Long.toHexString(time) + nonce;
		}
		// cookie の値に使えない文字(改行、空白、区切り文字)は落とす
		return token.replaceAll("[\\s;,\"]", "");
	}

	// =============================================
	// 起動回数・バージョン
	// =============================================

	public int getNumberOfLaunches() {
		return mPrefs.getInt(KEY_NUMBER_OF_LAUNCHES, 0);
	}

	public void incrementNumberOfLaunches() {
		// The read and the write happen as one step under the class lock. Two Config instances in
		// the same process then cannot both read 5 and both write 6. Only this method takes the
		// lock.
		synchronized (Config.class) {
			mPrefs.edit().putInt(KEY_NUMBER_OF_LAUNCHES, getNumberOfLaunches() + 1).commit();
		}
	}

	/**
	 * 前回起動時のバージョンより新しいバージョンでの初回起動かどうか。
	 * 前回起動時のバージョンが記録されていない(新規インストール)ときは false。
	 */
	public boolean isUpdatedAndFirstLaunchOfThisVersion() {
		int last = mPrefs.getInt(KEY_VERSION_CODE_OF_LAST_LAUNCH, 0);
		// A fresh install has 0 stored and gives false. With 41 stored and 42 running it gives
		// true, until updateVersionCodeOfLastLaunch stores 42. Until that call, every launch of
		// the new version answers true.
		return last != 0 && last < getVersionCode();
	}

	/** 今回のバージョンコードを「前回起動時のバージョン」として保存する */
	public void updateVersionCodeOfLastLaunch() {
		mPrefs.edit().putInt(KEY_VERSION_CODE_OF_LAST_LAUNCH, getVersionCode()).commit();
	}

	// =============================================
	// インストール時のリファラ・コンバージョン
	// =============================================

	/** インストール時のリファラ(クエリ文字列)。無ければ "" */
	public String getReferrerAtInstalled() {
		return mPrefs.getString(KEY_REFERRER_AT_INSTALLED, "");
	}

	/** インストール時のリファラを保存する(install referrer の受信側から) */
	public void setReferrerAtInstalled(String referrer) {
		// null is stored as "", so getReferrerAtInstalled never returns null.
		mPrefs.edit().putString(KEY_REFERRER_AT_INSTALLED, (referrer == null) ? "" : referrer).commit();
	}

	/** コンバージョンページを開いたことがあれば 1、無ければ 0 */
	public int getOpenConversionPageFlag() {
		return mPrefs.getInt(KEY_OPEN_CONVERSION_PAGE_FLAG, 0);
	}

	public void setOpenConversionPageFlag() {
		// Only ever sets 1. Within Config, only allClear returns the flag to 0.
		mPrefs.edit().putInt(KEY_OPEN_CONVERSION_PAGE_FLAG, 1).commit();
	}

	// =============================================
	// 画面
	// =============================================

	/** ページから通知された devicePixelRatio。通知が無ければ端末の density */
	public float getDevicePixcelRatio() {
		// A stored ratio always wins. Until one is stored, the default is read from the current
		// display metrics on each call.
		return mPrefs.getFloat(KEY_DEVICE_PIXEL_RATIO, mContext.getResources().getDisplayMetrics().density);
	}

	public void setDevicePixcelRatio(float ratio) {
		mPrefs.edit().putFloat(KEY_DEVICE_PIXEL_RATIO, ratio).commit();
	}

	// =============================================
	// プッシュ通知(C2DM/GCM)
	// =============================================

	/** 登録済みの registration id。無ければ "" */
	public String getC2DMRegistrationId() {
		return mPrefs.getString(KEY_C2DM_REGISTRATION_ID, "");
	}

	/** registration id を登録した時刻(ミリ秒)。無ければ 0 */
	public long getC2DMRegistrationTime() {
		return mPrefs.getLong(KEY_C2DM_REGISTRATION_TIME, 0L);
	}

	public void setC2DMRegistrationIdAndTime(String registrationId, long time) {
		// Id and time go in one edit and one commit, so they are written together.
		mPrefs.edit()
				.putString(KEY_C2DM_REGISTRATION_ID, (registrationId == null) ? "" : registrationId)
				.putLong(KEY_C2DM_REGISTRATION_TIME, time)
				.commit();
	}

	// =============================================
	// 位置情報
	// =============================================

	/**
	 * 位置情報の自動登録設定(設定画面の pref_key_location_service、既定は OFF)
	 */
	public boolean isAutoRegisterSettingON() {
		try {
			// Reads the default preferences that back the settings screen, not PREFS_NAME.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			return prefs.getBoolean(mContext.getString(R.string.pref_key_location_service), false);
		} catch (ClassCastException e) {
			return false;
		}
	}

	// =============================================
	// セッション
	// =============================================

	public Session getSession() {
		// Returns the same Session object on each call for this Config.
		return mSession;
	}

	/**
	 * ゲームサーバーのセッション。sid は Config と同じ SharedPreferences に保存する。
	 */
	public class Session {
		/** セッション cookie の名前(settings の cookie_session_name、既定 "sid") */
		public String getName() {
			// Uses the enclosing Config's getSetting, so the name follows the stored settings.
			return getSetting("cookie_session_name", "sid");
		}

		/** 保存されている sid。無ければ null */
		public String getSid() {
			// Unlike most getters here, this one gives null when nothing is stored, so callers can
			// tell "no session" from an empty sid.
			return mPrefs.getString(KEY_SESSION_SID, null);
		}

		public void setSid(String sid) {
			mPrefs.edit().putString(KEY_SESSION_SID, sid).commit();
		}

		/** sid を破棄する */
		public void signOut() {
			// Removes the key, so getSid returns null again afterwards.
			mPrefs.edit().remove(KEY_SESSION_SID).commit();
		}
	}
}
