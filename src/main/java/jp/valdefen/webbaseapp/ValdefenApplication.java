/*
 * Application-wide services shared by the activities: a cached Config, connectivity and carrier
 * queries, one screen wake lock, and GPS and network location tracking. startLocationMeasurement
 * registers one listener per provider on the main looper. The listeners' callbacks store the
 * newest fix per provider, stopLocationMeasurement unregisters them, and getLocations,
 * getLatestLocation and getNowAccuracy read the stored fixes. The Config cache, wake lock and
 * location maps are guarded by the instance lock, which the listener callbacks also take.
 * acquireWakeLock is meant to be paired with releaseWakeLock.
 */
package jp.valdefen.webbaseapp;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.HashMap;

import jp.valdefen.config.Config;

/**
 * アプリケーション
 * Holds the Config instance, the network / carrier checks, the screen wake lock and the location
 * measurement shared by the activities.
 */
public class ValdefenApplication extends Application {
	private static final String TAG = "ValdefenApplication";

	// startLocationMeasurement の戻り値
	/** 測位を開始した(GPS・ネットワークとも有効)。既に測位中のときも同じ */
	public static final int LOCATION_STARTED = 1;
	/** GPSが無効。ネットワークだけで測位を開始した(端末の位置情報設定へ誘導) */
	public static final int LOCATION_STARTED_WITHOUT_GPS = 2;
	/** ネットワーク位置情報が無効。GPSだけで測位を開始した(アプリの設定画面へ誘導) */
	public static final int LOCATION_STARTED_WITHOUT_NETWORK = 3;
	/** GPS・ネットワークとも無効。測位していない */
	public static final int LOCATION_ERROR_ALL_DISABLED = -1;
	/** 位置情報の権限が無い。測位していない(権限の要求はページ側が行うのでダイアログは出さない) */
	public static final int LOCATION_ERROR_NO_PERMISSION = -2;
	/** 端末にGPSかネットワーク位置情報のプロバイダが無い。測位していない */
	public static final int LOCATION_ERROR_PROVIDER_MISSING = -3;

	/** 精度が分からないときの getNowAccuracy の値 */
	public static final float ACCURACY_UNKNOWN = Float.MAX_VALUE;

	/** 位置情報の更新間隔(ミリ秒)と最小距離(メートル) */
	private static final long LOCATION_MIN_TIME = 1000L;
	/**
	 * With a distance of 0, only the time interval limits how often updates arrive.
	 */
	private static final float LOCATION_MIN_DISTANCE = 0f;

	/** ドコモのMCC+MNC */
	private static final String DOCOMO_OPERATOR = "44010";

	/**
	 * Built lazily by getConfig. It is replaced whenever mConfigDirty is set.
	 */
	private Config mConfig;
	private boolean mConfigDirty = false;
	private String mUrlOfShowSPModeDialog = "";

	private PowerManager.WakeLock mWakeLock;

	/**
	 * Keyed by provider name, holding only the newest fix of each provider. It is read and written
	 * only under the instance lock.
	 */
	private final HashMap<String, Location> mLocations = new HashMap<String, Location>();
	/**
	 * Non-empty exactly while measuring. startLocationMeasurement and stopLocationMeasurement use
	 * this as their running flag.
	 */
	private final HashMap<String, LocationListener> mLocationListeners = new HashMap<String, LocationListener>();

	// =============================================
	// Config
	// =============================================

	/**
	 * Config を返す。setConfigDirty(true) の後は作り直したものを返す。
	 */
	public synchronized Config getConfig() {
		// Example: after setConfigDirty(true), the next call builds a new Config and clears the
		// flag, so later calls return that same object.
		if (mConfig == null || mConfigDirty) {
			mConfig = new Config(this);
			mConfigDirty = false;
		}
		return mConfig;
	}

	/** true にすると次の getConfig() で Config を作り直す */
	public synchronized void setConfigDirty(boolean dirty) {
		mConfigDirty = dirty;
	}

	/**
	 * 初回起動かどうか。起動回数が1回以下か、settings をまだ一度も保存できていなければ true
	 * (SplashThread は incrementNumberOfLaunches の後に呼ぶ)。
	 */
	public boolean isFirstLaunch() {
		Config config = getConfig();
		return config.getNumberOfLaunches() <= 1 || !config.hasSettings();
	}

	/** 動作に必要なバージョン(settings の required_version)よりこのアプリが古いかどうか */
	public boolean isUpdateRequired() {
		Config config = getConfig();
		return config.getVersionCode() < config.getRequiredVersion();
	}

	/** spモード設定ダイアログを出すURL(SplashThread が起動ごとに空にする) */
	public void setUrlOfShowSPModeDialog(String url) {
		mUrlOfShowSPModeDialog = (url == null) ? "" : url;
	}

	// =============================================
	// ネットワーク・キャリア
	// =============================================

	/** 何らかのネットワークに接続しているかどうか */
	public boolean networkIsConnected() {
		NetworkInfo info = getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** モバイル通信(Wi-Fi 以外)で接続しているかどうか */
	public boolean isMobileConnectivity() {
		NetworkInfo info = getActiveNetworkInfo();
		// Any other connected type, such as Wi-Fi, gives false.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	private NetworkInfo getActiveNetworkInfo() {
		try {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			// A missing service yields null, and so does a SecurityException from the lookup. Both
			// count as not connected.
			return (cm == null) ? null : cm.getActiveNetworkInfo();
		} catch (SecurityException e) {
			Log.e(TAG, "getActiveNetworkInfo: " + e);
			return null;
		}
	}

	/** ドコモの回線(SIM またはネットワークのオペレーターが 44010、またはオペレーター名が docomo)かどうか */
	public boolean isCarrierDoCoMo() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			return false;
		}
		try {
			// The SIM operator is checked before the network operator. Either code must equal
			// 44010 exactly.
			if (DOCOMO_OPERATOR.equals(tm.getSimOperator()) || DOCOMO_OPERATOR.equals(tm.getNetworkOperator())) {
				return true;
			}
			String name = tm.getNetworkOperatorName();
			// The name match ignores case, so "NTT DOCOMO" counts.
			return name != null && name.toLowerCase().contains("docomo");
		} catch (SecurityException e) {
			return false;
		}
	}

	// =============================================
	// WakeLock
	// =============================================

	/** 画面を点けたままにする(onStart で取得、onStop で解放) */
	public synchronized void acquireWakeLock() {
		try {
			// The lock is created once and then reused for every later acquire and release.
			if (mWakeLock == null) {
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				if (pm == null) {
					return;
				}
				mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
				// Without reference counting, one release undoes any number of acquires. The
				// isHeld check also avoids acquiring twice.
				mWakeLock.setReferenceCounted(false);
			}
			if (!mWakeLock.isHeld()) {
				mWakeLock.acquire();
			}
		} catch (SecurityException e) {
			Log.e(TAG, "acquireWakeLock: " + e);
		}
	}

	public synchronized void releaseWakeLock() {
		// Does nothing when no lock was ever created or when it is not held.
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}

	// =============================================
	// 位置情報
	// =============================================

	private LocationManager getLocationManager() {
		return (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	}

	public boolean isGPSLocationEnabled() {
		return isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public boolean isNetworkLocationEnabled() {
		return isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	private boolean isProviderEnabled(String provider) {
		LocationManager lm = getLocationManager();
		if (lm == null) {
			return false;
		}
		try {
			// A failing query, such as an unknown provider name, reads as disabled.
			return lm.isProviderEnabled(provider);
		} catch (RuntimeException e) {
			return false;
		}
	}

	private boolean hasProvider(LocationManager lm, String provider) {
		try {
			// This lists providers present on the device, enabled or not. A device lacking either
			// one makes the start fail with -3, even when the other provider would work.
			return lm.getAllProviders().contains(provider);
		} catch (RuntimeException e) {
			return false;
		}
	}

	private boolean hasLocationPermission() {
		// Before Android M, permissions are granted at install time, so no runtime check is made.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * GPS とネットワークで測位を始める。取得した位置はプロバイダごとに getLocations() に入る。
	 * 新しく測位を始めるときは前回までの位置を捨てる。どのスレッドから呼んでもよい(更新はメインスレッドで受ける)。
	 * @return 1: 開始(両方有効、または測位中), 2: GPS無効(ネットワークのみで開始), 3: ネットワーク無効(GPSのみで開始),
	 *         -1: 両方無効, -2: 権限が無い, -3: 端末にプロバイダが無い
	 */
	public synchronized int startLocationMeasurement() {
		// An already running measurement returns 1 at once. It keeps its fixes and does not
		// recheck permission or providers.
		if (!mLocationListeners.isEmpty()) {
			return LOCATION_STARTED;
		}
		if (!hasLocationPermission()) {
			return LOCATION_ERROR_NO_PERMISSION;
		}
		LocationManager lm = getLocationManager();
		if (lm == null || !hasProvider(lm, LocationManager.GPS_PROVIDER) || !hasProvider(lm, LocationManager.NETWORK_PROVIDER)) {
			return LOCATION_ERROR_PROVIDER_MISSING;
		}

		boolean gps = isGPSLocationEnabled();
		boolean network = isNetworkLocationEnabled();
		if (!gps && !network) {
			return LOCATION_ERROR_ALL_DISABLED;
		}

		// Old fixes are dropped only once a start is certain to be attempted. Every early return
		// above keeps them.
		mLocations.clear();
		if (gps) {
			requestUpdates(lm, LocationManager.GPS_PROVIDER);
		}
		if (network) {
			requestUpdates(lm, LocationManager.NETWORK_PROVIDER);
		}
		// requestUpdates adds a listener only when registration succeeded, so an empty map means
		// both registrations failed.
		if (mLocationListeners.isEmpty()) {
			// どちらも登録できなかった(権限が外された等)
			return LOCATION_ERROR_NO_PERMISSION;
		}

		// GPS off with network on returns 2. GPS on with network off returns 3.
		if (!gps) {
			return LOCATION_STARTED_WITHOUT_GPS;
		}
		if (!network) {
			return LOCATION_STARTED_WITHOUT_NETWORK;
		}
		return LOCATION_STARTED;
	}

	private void requestUpdates(LocationManager lm, final String provider) {
		// One listener per call. It remembers its provider so that each fix lands under the right
		// key.
		LocationListener listener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				if (location == null) {
					return;
				}
				// Callbacks arrive on the main thread, so they take the same lock that the
				// synchronized methods hold.
				synchronized (ValdefenApplication.this) {
					// 測位を止めた後に届いた位置は捨てる
					if (mLocationListeners.get(provider) == this) {
						mLocations.put(provider, location);
					}
				}
			}

			@Override
			public void onStatusChanged(String p, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String p) {
			}

			@Override
			public void onProviderDisabled(String p) {
			}
		};
		try {
			lm.requestLocationUpdates(provider, LOCATION_MIN_TIME, LOCATION_MIN_DISTANCE, listener, Looper.getMainLooper());
			// The listener is stored only after a successful registration. A thrown exception
			// therefore leaves no entry, and that provider is simply not measured.
			mLocationListeners.put(provider, listener);
		} catch (SecurityException e) {
			Log.e(TAG, "requestLocationUpdates(" + provider + "): " + e);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "requestLocationUpdates(" + provider + "): " + e);
		}
	}

	/**
	 * 測位を止める。
	 * @param clearLocations false なら取得済みの位置は残す(この後 getLocations() で投稿できる)
	 */
	public synchronized void stopLocationMeasurement(boolean clearLocations) {
		// A failing removeUpdates is logged, and the loop goes on to the other listeners. The map
		// is cleared anyway, so any fix that still arrives fails the identity check and is
		// discarded.
		if (!mLocationListeners.isEmpty()) {
			LocationManager lm = getLocationManager();
			for (LocationListener listener : mLocationListeners.values()) {
				try {
					if (lm != null) {
						lm.removeUpdates(listener);
					}
				} catch (RuntimeException e) {
					Log.e(TAG, "removeUpdates: " + e);
				}
			}
			mLocationListeners.clear();
		}
		// Keeping the fixes lets the caller read them after measuring has stopped. A later start
		// clears them.
		if (clearLocations) {
			mLocations.clear();
		}
	}

	/** プロバイダ名("gps" / "network")ごとの最新の位置(コピー) */
	public synchronized HashMap<String, Location> getLocations() {
		// The map is a new object, but it holds the same Location instances as the stored map.
		return new HashMap<String, Location>(mLocations);
	}

	/** 取得済みの位置のうち、時刻が最も新しいもの。無ければ null */
	public synchronized Location getLatestLocation() {
		Location latest = null;
		for (Location location : mLocations.values()) {
			// Only a strictly newer time replaces the current pick, so on equal times the first
			// one met in HashMap order wins.
			if (latest == null || location.getTime() > latest.getTime()) {
				latest = location;
			}
		}
		return latest;
	}

	/** 取得済みの位置のうち最も良い精度(メートル)。精度の分かる位置が無ければ ACCURACY_UNKNOWN */
	public synchronized float getNowAccuracy() {
		float best = ACCURACY_UNKNOWN;
		for (Location location : mLocations.values()) {
			// Fixes without an accuracy are skipped. Example: GPS at 12 m and network at 30 m give
			// 12.
			if (location.hasAccuracy() && location.getAccuracy() < best) {
				best = location.getAccuracy();
			}
		}
		return best;
	}
}
