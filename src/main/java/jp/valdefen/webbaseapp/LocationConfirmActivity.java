/*
 * Declares only constants for a location confirmation screen: string keys for intent extras passed
 * in by the caller and handed back as the result, keys for guest registration data, and fixed
 * numbers for map zoom and timing. The class has no methods or state, so each value matters only
 * where other code reads it.
 */
package jp.valdefen.webbaseapp;

public class LocationConfirmActivity {
	/** onCreateやonRestoreInstanceState等から渡された位置情報 **/
	static final String EXTRAS_KEY_LOCATION = "location";

	/** ExtrasKey onCreate 呼び出し元から渡された投稿するURL */
	public static final String EXTRAS_POST_LOCATION_URL = "postLocationUrl";
	/** ExtrasKey onActivityResult 処理結果 */
	public static final String EXTRAS_POST_RESULT = "postResult";
	/** ExtrasKey onActivityResult 位置情報の確認をキャンセルしたかどうか（手動で戻る操作） */
	public static final String EXTRAS_MANUALLY_CANCELED = "manuallyCanceled";
	/** 位置情報を地図上に表示するときのデフォルトズームレベル */
	static final int DEFAULT_MAP_ZOOM_LEVEL = 18;
	static final int DELAY_TO_RELEASE_WAKELOCK = 5;

	/** IntentExtra ゲスト会員登録ユーザーのID */
	public static final String EXTRA_GUEST_REGISTRATION_AID = "aid";
	/** IntentExtra ゲスト会員登録ユーザーのGUID */
	public static final String EXTRA_GUEST_REGISTRATION_GUID = "guid";
	/** IntentExtra ゲスト会員登録ユーザーのハッシュ値 */
	public static final String EXTRA_GUEST_REGISTRATION_HASH = "hash";
	/** IntentExtra ゲスト会員登録ユーザーのハッシュ値の生成時刻（UNIX時間） */
	public static final String EXTRA_GUEST_REGISTRATION_TIME = "time";
	/** IntentExtra ゲスト会員登録フロー実行中かどうか(true/false) */
	public static final String EXTRA_IS_GUEST_REGISTRATION = "isguest";

	/** 位置情報が無いときに地図に表示する緯度・経度・ズームレベル */
	private static final double LAT_WHEN_NO_LOCATION = 40.177751;
	/**
	 * Used with ZOOM_WHEN_NO_LOCATION as the map view when no position is known; zoom 6 shows a
	 * far wider area than DEFAULT_MAP_ZOOM_LEVEL 18.
	 */
	private static final double LON_WHEN_NO_LOCATION = 137.702637;
	private static final int ZOOM_WHEN_NO_LOCATION = 6;
	private static final int MESSAGE_CHANGE_INTERVAL = 10;
	private static final String TAG = "LocationConfirmActivity";
	private static final int THRESHOLD_DEFAULT = 20000;
	private static final int THRESHOLD_DOCOMOAPI = 20000;
	private static final int TIMER_COUNT_TO_FIRST_LOCATION = 120;
	private static final int TIME_TO_GET_LOCATION = 60;
}
