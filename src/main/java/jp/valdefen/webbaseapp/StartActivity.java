/*
 * Hosts a web game in a WebView and an embedded Unity player in one root FrameLayout, and bridges
 * them to each other and to device services. Page JavaScript calls the inner JavascriptInterface,
 * which most methods gate on the current page's host. Through it the page drives sound, background
 * music, location check-in, billing, clipboard, alarms and the Unity view, and results go back to
 * the page as "javascript:" URLs sent through loadUrl. Startup waits for both the splash thread to
 * finish and onUnityInitComplete, meeting on mIsCompletedInitialization under the activity's lock,
 * before loadUrlInLaunch picks the first URL from config, the launch intent and the install
 * referrer. Lifecycle callbacks pause and resume the Unity player, media and receivers and flip
 * isRunning, which the playback methods check before starting anything. ValdefenWebViewClient
 * serves cached resources, arms a 30-second loading watchdog that swaps in an asset error page,
 * and refreshes the stored session after each page.
 */
package jp.valdefen.webbaseapp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.VideoView;

import com.facebook.Settings;
import com.github.droidfu.concurrent.BetterAsyncTask;
import com.github.droidfu.imageloader.ImageLoader;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import jp.valdefen.adid.AdidHelper;
import jp.valdefen.config.Config;
import jp.valdefen.dialog.ValdefenDialog;
import jp.valdefen.dialog.NetworkErrorDialog;
import jp.valdefen.libs.GuestCheckinInfo;
import jp.valdefen.libs.MyUncaughtExceptionHandler;
import jp.valdefen.libs.NtcIntentService;
import jp.valdefen.libs.fcm.ValdefenFCMHelper;
import jp.valdefen.libs.inmem.InmemBundleDLService;
import jp.valdefen.libs.inmem.InmemCacheController;
import jp.valdefen.libs.inmem.InmemWRR;
import jp.valdefen.libs.inmem.InmemWebResourceData;
import jp.valdefen.libs.sec.Security;
import jp.valdefen.libs.sound.SoundLoadTask;
import jp.valdefen.libs.sound.SoundUnLoadTask;
import jp.valdefen.libs.sound.SoundUnLoadTaskCallback;
import jp.valdefen.libs.webkit.ValdefenWebChromeClient;
import jp.valdefen.network.PostLocationAsGuestAsyncTask;
import jp.valdefen.network.PostLocationAsGuestAsyncTaskDelegate;
import jp.valdefen.network.PostLocationAsyncTask;
import jp.valdefen.network.PostLocationAsyncTaskDelegate;
import jp.valdefen.sangoku.R;
import jp.valdefen.siwa.OnLoginListener;
import jp.valdefen.siwa.SiwaClient;
import jp.valdefen.util.Crypto;
import jp.valdefen.util.DialogUtil;
import jp.valdefen.util.StringUtil;
import jp.valdefen.util.TrackingUUID;
import jp.valdefen.util.gcmtest.GCMUtil;
import jp.valdefen.view.DetectableKeyboardEventLayout;
import jp.valdefen.view.LoadingPanel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the callback target for both location-post tasks, the sound unload task, the
 * in-memory cache delete-all task and the keyboard-detecting root layout, so those components
 * report back through methods of this class rather than separate listener objects.
 */
public class StartActivity extends ValdefenActivity implements View.OnClickListener, PostLocationAsyncTaskDelegate, DetectableKeyboardEventLayout.KeyboardListener,
		PostLocationAsGuestAsyncTaskDelegate, SoundUnLoadTaskCallback, InmemCacheController.InmemDeleteAllAsyncCallback {
	// BackButton Action Type
	private static final int BACKBUTTON_ACTION_TYPE_BACK = 0;
	/**
	 * Values of mBackButtonActionType, read by onKeyDown: 0 walks WebView history (or ends the
	 * process at the first page), 1 forwards the press to Unity's SceneManager; openUnityView and
	 * closeUnityViewComplete set it.
	 */
	private static final int BACKBUTTON_ACTION_TYPE_HANDLE_AT_UNITY = 1;

	/**
	 * Log tag used by the runtime-permission helpers in JavascriptInterface.
	 */
	private static final String TAG = "StartActivity";

	/**
	 * Both names are "Sangoku", so getAppJavascriptCodeString and getUnityJavascriptCodeString
	 * currently emit identical scripts; the hand-written script strings elsewhere also hard-code
	 * the same global name, so changing one of these alone does not rename every call.
	 */
	private static final String JAVASCRIPT_OBJECT_NAME			= "Sangoku";
	private static final String JAVASCRIPT_UNITY_OBJECT_NAME	= "Sangoku";

	/**
	 * Bundle keys under which onSaveInstanceState stores the in-flight purchase fields so
	 * onRestoreInstanceState can bring them back after the activity is recreated during billing.
	 */
	private static final String BUNDLE_KEY_PAYMENT_PRODUCTID	= "bundlepid";
	private static final String BUNDLE_KEY_PAYMENT_PRODUCTNAME	= "bundlepname";
	private static final String BUNDLE_KEY_PAYMENT_RETURNURL	= "bundlerurl";
	private static final String BUNDLE_KEY_PAYMENT_CURRENTURL	= "currenturl";

	/**
	 * onNewIntent loads this asset page after a long stop; onPageFinished recognises it and
	 * immediately loads the start URL, so the old page is replaced by a fresh start rather than
	 * shown stale.
	 */
	private static final String URL_BLACKOUT_PAGE				= "file:///android_asset/black.html";

	/**
	 * Item ids added in onCreateOptionsMenu and switched on in onOptionsItemSelected;
	 * onPrepareOptionsMenu addresses items by position (0 = go to top, 1 = reload), so the add
	 * order must match.
	 */
	private static final int MENU_ID_GOTOTOP	= 9;
	private static final int MENU_ID_RELOAD	= 8;
	private static final int MENU_ID_APP_END	= 5;

	// メニューID
	private static final int KEYDOWN_MENU_ID_GOTOTOP			= 9;
	private static final int KEYDOWN_MENU_ID_RELOAD			= 8;
	private static final int KEYDOWN_MENU_ID_APP_END			= 5;

	// getLayerType()
	private static final int LAYER_TYPE_SOFTWARE	= 1;

	/**
	 * 3,600,000 ms; onNewIntent reloads via the blackout page only when more than this has passed
	 * since onStop.
	 */
	private static final long MIN_INTERVAL_FOR_RESTART = 3600000; // 1[Hour]

	/** WebView の Loading を監視するWDT のタイムアウト[ms] */
	private static final long WATCH_DOG_TIMER_LIMIT = 30000;

	/** SE のスロット数 */
	private static final int MAX_SLOT_ID = 57;

	// startPostLocationAsGuestAsyncTask() の戻り値
	private static final int POST_LOCATION_OK = 1;
	/**
	 * Codes returned to page JavaScript by doGuestCheckin; NO_LOCATIONS is also what that method
	 * returns when the host check fails, so the page cannot tell the two apart.
	 */
	private static final int POST_LOCATION_IS_RUNNING = -1;
	private static final int POST_LOCATION_NO_LOCATIONS = -2;

	/**
	 * Layer type read from the WebView once in onCreate; video playback switches the WebView to
	 * software layering and every pause, completion or release writes this value back.
	 */
	private int mLayerType = 0;

	/**
	 * Last requested background track and its loop flag; playBGM and playMediaPlayer both write
	 * them, and resumeMediaPlayer replays from them after the keyguard is dismissed.
	 */
	private String mnowPlayBgmId;
	private boolean mnowPlayLoop;
	private String mnowPlayMovId;
	private boolean mnowPlayMovIsLoop;
	private int mnowPlayVolume;

	// Fields.
	private boolean						mEnableHWBackButton;
	/**
	 * Daemon timer that forces the back key on again after the timeout given to
	 * setEnableHWHistoryBack; onPageFinished cancels it because it re-enables the key itself.
	 */
	private Timer							mHWBackWDT;
	private WebView						mWebView;
	private VideoView						mVideoView;
	private String						mPaymentProductName;
	private String						mPaymentProductId;
	private String						mPaymentReturnUrl;
	private String						mPaymentCurrentUrl;
	private AudioManager					mAudio;
	/**
	 * Static, so it outlives any single activity instance; releaseMediaPlayer nulls it, and every
	 * user null-checks before touching it.
	 */
	private static MediaPlayer				mmediaPlayer;
	private ImageView						mSplashView;
	private AlarmManager					mAlarmMng;

	private PostLocationAsyncTask			postLocationAsyncTask;
	/**
	 * Kept so onPageFinished and onDestroy can cancel the previous session-refresh task before or
	 * instead of starting another.
	 */
	private PageFinishedTask				pageFinishedAsync;

	/**
	 * Cached page URL for callers off the UI thread, where WebView.getUrl must not be called;
	 * updated by onPageStarted, shouldOverrideUrlLoading, onResume and getUrl.
	 */
	private String							mUrlString = null;

	public static enum AppState {
		LOADING,
		LOADED,
		MENU_VISIBLE,
		ERROR;
	}

	public static enum BottomBarState {
		GONE,
		FOOTER_VISIBLE,
		APPS_VISIBLE;
	}

	// バックキー押下時の挙動
	private int						mBackButtonActionType = BACKBUTTON_ACTION_TYPE_BACK;

	private LoadingPanel			loadingPanel;
	/**
	 * Only one location-error dialog is kept; startLocationMeasurement dismisses the previous one
	 * before building a new one, and onDestroy dismisses and drops it.
	 */
	private AlertDialog			dialogOnStartLocation;
	/**
	 * Set while LocationConfirmActivity is in front so onStop leaves location measurement running;
	 * onRestart clears it.
	 */
	private boolean					isToContinuingLocationFetch = false;
	/**
	 * Set when the confirm activity reports a manual cancel; onResume shows the retry dialog once
	 * and clears it.
	 */
	private boolean					isToShowLocationRetryDialog = false;
	/**
	 * URL of the last non-guest location post, reused by the retry button of the network error
	 * dialog in onPostLocation.
	 */
	private String							mPostLocationUrl = null;
	/**
	 * Set after the confirm activity returns OK so the following onRestart does not restart
	 * measurement; onRestart then clears it.
	 */
	private boolean					isResultOKBackFromLocationConfirmActivity = false;

	/**
	 * Non-null exactly while a guest check-in post is in flight; startPostLocationAsGuestAsyncTask
	 * refuses a second one until onPostLocationAsGuest or the cancel helper clears it.
	 */
	private PostLocationAsGuestAsyncTask	mPostLocationAsGuestAsyncTask;

	/**
	 * Registered on the WebView as "android" at each page start, and also called directly by
	 * CheckGamePermission during startup.
	 */
	private JavascriptInterface		javascriptInterface = new JavascriptInterface();

	private BroadcastReceiver		mKeyGuardReceiver;
	private KeyguardManager			mKeyGuardMng;


	/**
	 * Set to GONE in onCreate.
	 */
	private BottomBarState		bottomBarState;

	/**
	 * 3 * 60 * 1000 = 180,000 ms, compared against lastClearTimeMillisClearWebViewCache in
	 * clearWebViewCacheIfTimePassed.
	 */
	private final long MIN_INTERVAL_FOR_CLEAR_WEBVIEW_CACHE = 3 * 60 * 1000; // 3分
	private long lastClearTimeMillisClearWebViewCache = 0;

	/**
	 * Raised after the splash finishes or the loading screen returns OK, then inspected in onStart
	 * against the stored version-launch data.
	 */
	private boolean shouldShowFirstLaunchDialog = false;

	private BroadcastReceiver		mNotificationReceiver;

	/**
	 * Gets first refusal on every activity result and owns purchase start, restore and disposal.
	 */
	private ValdefenIabController mValdefenIabController = null;

	private long lastUpdateAuthenticationCookies = 0;
	/**
	 * 5 * 60 * 1000 = 300,000 ms; only non-forced calls of setAuthenticationCookies are skipped
	 * within this window of the previous write.
	 */
	private static final long LAST_UPDATE_AUTH_COOKIES_MAX_INTERVAL = 5 * 60 * 1000; // [ms]

	/**
	 * Maps each SE slot to its SoundPool sound id, with -1 meaning empty; initSoundPoolAndLoad
	 * fills every slot with -1 before the async load starts.
	 */
	private int[] mSounds = new int[MAX_SLOT_ID];
	private SoundPool mSoundPool;

	// playSE() の errorコード. 0以上は SoundID として意味を持つ
	/** playSound() のエラーコード. SoundPool が利用できない状況で呼ばれた */
	private static final int PLAY_SE_RESULT_SOUNDPOOL_NOT_FOUND = -2;
	/** playSound() のエラーコード. SoundPool での失敗 */
	private static final int PLAY_SE_RESULT_ERROR = -3;

	/**
	 * True between onResume/onRestart and onPause/onStop; playSE, playMediaPlayer, playVideoView
	 * and resumeVideoView return without playing while it is false.
	 */
	private boolean isRunning = true;
	/**
	 * Pending-hide flag for changeUnityView's delayed runnable; changeWebView clears it, so
	 * switching back within the delay cancels the hide.
	 */
	private boolean mIsChangeUnityView = false;

	private static final boolean IS_PLAY_SE_ON_UNITY = true;

	/**
	 * Lifecycle of the VideoView: setMovIdVideoView goes STOPPED then PREPARING, onPrepared moves
	 * to PREPARED, playVideoView to PLAYING, pauseVideoView to PAUSED, completion back to
	 * PREPARED, and release or a new movie to STOPPED.
	 */
	private enum MovieState {
		STOPPED,	// 停止中
		PREPARING,	// 準備中
		PREPARED,	// 準備完了
		PLAYING,	// 再生中
		PAUSED,		// 一時停止中
	}
	private MovieState mMovieState = MovieState.STOPPED;
	/**
	 * The MediaPlayer handed over by onPrepared; playVideoView needs it to set looping and volume
	 * and refuses to play while it is null.
	 */
	private MediaPlayer mMovieMediaPlayer = null;
	/**
	 * True only when pauseVideoViewBySystem actually paused a playing video, so
	 * resumeVideoViewBySystem never restarts a video the page paused itself.
	 */
	private Boolean	    mIsMoviePausedBySystem = false;

	/** WebView の Loading を監視するWDT. */
	private Timer webViewLoadingWDT = null;
	/** onStop() が呼ばれた時刻. */
	private long timeAtOnStop = 0;

	/**
	 * Keeps publishInstallToFacebook to one publish per activity instance.
	 */
	private boolean mIsInstallPublishedToFb = false;

	private InmemCacheController mInmemCacheController = null;

	/**
	 * True from onCreate until the splash thread reports completion; onRestoreInstanceState skips
	 * restoring the WebView while it is true.
	 */
	private boolean mIsShowingSplash = false;

	private final int				LONG_PRESS_JUDGE_TIME = 1500;
	/**
	 * Touch-down tracking for the WebView listener; a move of more than 20 px on either axis, an
	 * up or a cancel clears the pressed state.
	 */
	private boolean					mTouchDowning = false;
	private Timer					mTouchDownTimer = null;
	private float					mTouchDownX = 0.0f;
	private float					mTouchDownY = 0.0f;

	/**
	 * Null until InitUnity runs, which on API 23+ waits for the permission check, so every
	 * lifecycle forward null-checks it.
	 */
	public UnityPlayer mUnityPlayer;

	private FrameLayout mRootLayout;
	/**
	 * Container holding the Unity view; it is removed from mRootLayout while a video plays and
	 * added back afterwards, and isUnityViewContainLayout tests its presence.
	 */
	private FrameLayout mUnityLayout;
	/**
	 * Last frame layout built by openUnityView; releaseVideoView reuses it when putting the Unity
	 * container back, so the frame keeps its size and margins.
	 */
	private FrameLayout.LayoutParams mUnityLayoutParams;
	private UnityView mUnityView;
	/**
	 * Rendezvous flag between the splash thread and onUnityInitComplete, always read and written
	 * under the activity's monitor; whichever arrives second triggers loadUrlInLaunch.
	 */
	private boolean mIsCompletedInitialization = false;

	/**
	 * Held so the previous back-key toast can be cancelled before a new one is shown; repeated
	 * presses do not queue toasts.
	 */
	private Toast mBackKeyToast;

	/**
	 * Builds root -> mUnityLayout -> mUnityView -> Unity player view and inserts the container at
	 * index 0, beneath views added to the root earlier, then gives the root a drawable foreground
	 * stretched to fill it. It must run after setContentView, since it looks up the root by id.
	 */
	private void InitUnity() {
		mUnityPlayer = new UnityPlayer(this);
		mRootLayout = (FrameLayout) findViewById(R.id.webviewRoot);
		mUnityLayout = new FrameLayout(this);
		mUnityView = new UnityView(this);
		mUnityView.addView(mUnityPlayer.getView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		mUnityLayout.addView(mUnityView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		mUnityLayout.setForegroundGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL | Gravity.FILL_HORIZONTAL | Gravity.FILL_VERTICAL);
		Drawable dummyImage = getResources().getDrawable(R.drawable.dummy);
		mRootLayout.setForeground(dummyImage);
		mRootLayout.setForegroundGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL | Gravity.FILL_HORIZONTAL | Gravity.FILL_VERTICAL);
		mRootLayout.addView(mUnityLayout,0,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
	}

	/**
	 * Holds back the OpenUnityView message until the view has actually been resized, so Unity
	 * receives it after the new size has taken effect.
	 */
	private class UnityView extends FrameLayout {
		private String mUnityParam = null;

		public UnityView(Context context) {
			super(context);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			// A pending request is sent once and cleared, so later size changes do not reopen the
			// Unity view.
			if(mUnityParam != null){
				UnityPlayer.UnitySendMessage("SceneManager", "OpenUnityView", mUnityParam);
				mUnityParam = null;
			}
		}

		/**
		 * Stores the already Unicode-escaped parameter for the next onSizeChanged; a second call
		 * before a resize replaces the first.
		 */
		public void reserveOpenUnityView(String unityParam){
			mUnityParam = unityParam;
		}

	}

	/**
	 * Sets up the window, WebView, media, receivers and notification channel, then starts the
	 * splash thread whose completion takes part in the launch rendezvous.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// AsyncTask needs this on Froyo
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			// Loads the AsyncTask class on the main thread below Jelly Bean; any failure is
			// ignored.
			try {
				Class.forName("android.os.AsyncTask");
			} catch (Throwable ignore) {
				// nop
			}
		}

		// Only debuggable builds replace the process-wide default uncaught-exception handler.
		if (Config.debuggable) {
			Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler());
		}

		// On Lollipop and above the window is hardware accelerated through window flags.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}


		// requestFeature must come before setContentView, or the platform throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFormat(PixelFormat.RGBX_8888);

		setContentView(R.layout.webview);

		DetectableKeyboardEventLayout detectableKeyboardEventLayout = (DetectableKeyboardEventLayout) findViewById(R.id.panel_root);
		// The root layout reports keyboard show/hide to this activity; both handlers here are
		// empty.
		detectableKeyboardEventLayout.setKeyboardListener(this);

		bottomBarState = BottomBarState.GONE;

		AppHelper.init(this);

		// Below API 23 Unity starts right away; from 23 it starts only after CheckGamePermission
		// confirms the needed runtime permissions.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
			InitUnity();
		}

		loadingPanel = (LoadingPanel) findViewById(R.id.loadingPanel);

		// Created before the WebView client is attached, because shouldInterceptRequest reads from
		// it for every request.
		mInmemCacheController = new InmemCacheController(this);
		mInmemCacheController.copyAssetFileToPrivate(false);

		mWebView = (WebView) findViewById(R.id.webview);

		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		mWebView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
		mWebView.getSettings().setDefaultFontSize(20);
		mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		mWebView.getSettings().setJavaScriptEnabled(true);

		WebSettings settings = mWebView.getSettings();
		settings.setDomStorageEnabled(true);

		String path = getApplicationContext().getDir("localstorage", Context.MODE_PRIVATE).getPath();
		mWebView.getSettings().setDatabasePath(path);
		mWebView.getSettings().setAppCacheEnabled(true);
		mWebView.getSettings().setAppCachePath(
				"/data/data/" + getApplication().getPackageName() + "/cache");
		// 32 * 1024 * 1024 = 33,554,432 bytes; with LOAD_CACHE_ELSE_NETWORK the WebView uses any
		// cached copy, even a stale one, before going to the network.
		mWebView.getSettings().setAppCacheMaxSize(32*1024*1024);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

		mWebView.setWebViewClient(new ValdefenWebViewClient());
		mWebView.requestFocus(View.FOCUS_DOWN);
		// Tracks press position for the long-press logic and keeps focus on the WebView so text
		// input works; it never consumes events.
		mWebView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				int action = event.getAction();
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					/* タッチ開始 */
					if (!view.hasFocus()) {
						view.requestFocus();
					}


					// Any earlier press state or timer is cleared before recording a new press.
					cancelTouchDowning();
					mTouchDowning = true;

					mTouchDownX = event.getX();
					mTouchDownY = event.getY();

					break;
				case MotionEvent.ACTION_UP:

					if (!view.hasFocus()) {
						view.requestFocus();
					}

					cancelTouchDowning();
					break;
				case MotionEvent.ACTION_CANCEL:
					cancelTouchDowning();
					break;
				case MotionEvent.ACTION_MOVE:
					{
						// 移動がある程度続いたら無視する.
						float xdiff = Math.abs(mTouchDownX - event.getX());
						float ydiff = Math.abs(mTouchDownY - event.getY());
						// Example: down at (100,100) and a move to (115,125) gives ydiff 25 > 20,
						// so the press is cancelled; (110,110) keeps it.
						if( mTouchDowning && (xdiff > 20.0f || ydiff > 20.0f) ){
							cancelTouchDowning();
						}
					}
										break;
				}
				// Returning false lets the WebView still handle the touch itself.
				return false; // イベントを伝搬する
			}
		});
		mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		mWebView.setWebChromeClient(new ValdefenWebChromeClient(this));

		ImageLoader.initialize(getApplicationContext());

		mValdefenIabController = new ValdefenIabController(this);
		// Billing is set up before any page can request a purchase through the payment scheme.
		mValdefenIabController.initBilling();

		initMediaPlayer();

		initSoundPoolAndLoad();

		// With a transparent background, anything behind the WebView shows wherever the page
		// itself does not paint.
		mWebView.setBackgroundColor(Color.TRANSPARENT);

		// デバイスの mLayerType を求める
		mLayerType = doGetLayerType();

		//VideoView
		mVideoView = (VideoView) findViewById(R.id.videoview);
		// Only the first prepare after setMovIdVideoView (state PREPARING) moves to PREPARED and
		// calls Sangoku.onMoviePrepared with the movie id; any later prepare leaves the state
		// alone and just reapplies the stored loop flag to the new player.
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// 準備完了
				mMovieMediaPlayer = mp;
				if( mMovieState == MovieState.PREPARING ) {
					mMovieState = MovieState.PREPARED;
					String url = "javascript:("
							+ "function(){"
							+ "if( Sangoku != null && typeof Sangoku == 'object' && typeof Sangoku.onMoviePrepared == 'function' ){"
							+ "Sangoku.onMoviePrepared(\"" + mnowPlayMovId + "\");"
							+ "} "
							+ "})();";
					loadUrl(url);
				} else {
					mMovieMediaPlayer.setLooping(mnowPlayMovIsLoop);
				}
			}
		});
		// Completion goes back to PREPARED, which playVideoView accepts, so the same movie can be
		// played again; it tells the page via Sangoku.onMovieCompleted and restores the saved
		// layer type.
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mMovieState = MovieState.PREPARED;
				String url = "javascript:("
						+ "function(){"
						+ "if( Sangoku != null && typeof Sangoku == 'object' && typeof Sangoku.onMovieCompleted == 'function' ){"
						+ "Sangoku.onMovieCompleted(\"" + mnowPlayMovId + "\");"
						+ "} "
						+ "})();";
				loadUrl(url);
				setLayerType(mLayerType);
			}
		});

		// キーガードを解除された事を検知するBroadcastReceiver.
		mKeyGuardReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String action = intent.getAction();
				// ACTION_USER_PRESENT arrives after the keyguard is dismissed; music and video
				// refused while it was locked are restarted here.
				if (action.equals(Intent.ACTION_USER_PRESENT)) {
					// KeyGuard解除を検知したので mediaPlayer と videoView を再開する.
					resumeMediaPlayer();
					resumeVideoViewBySystem();
				}
			}
		};

		// KeyGuard Manager
		mKeyGuardMng = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);

		// AlermManager
		mAlarmMng = (AlarmManager)getSystemService(ALARM_SERVICE);

		// URLの読み込みをスプラッシュスレッド終了まで遅延させる
		mSplashView = (ImageView) findViewById(R.id.splash_view);
		// Set before the thread starts so onRestoreInstanceState, which can run before the splash
		// ends, skips restoring the WebView.
		mIsShowingSplash = true;
		SplashThread splash = new SplashThread(this, new OnSplashThreadListener() {
			@Override
			public void onFinishSplashThread() {
				mIsShowingSplash = false;
				dismissProgressDialog();
				// The resource bundle download starts once the splash is finished.
				InmemBundleDLService.startBundleDL(StartActivity.this, getConfig().getResourceBundleUrl());

				// Picked up in onStart.
				shouldShowFirstLaunchDialog = true;
				// Uses the same monitor as the synchronized onUnityInitComplete: the first of the
				// two events only sets the flag, the second posts loadUrlInLaunch to the UI
				// thread.
				synchronized (StartActivity.this) {
					if( mIsCompletedInitialization ) {
						StartActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								loadUrlInLaunch();
							}
						});
					} else {
						mIsCompletedInitialization = true;
					}
				}
			}
		});
		splash.start();

		// 通知用サービスを起動する
		Intent service = new Intent(this, NtcIntentService.class);
		// Starts the notification IntentService on every creation.
		startService(service);

		// Push通知のチャンネルを登録する(Android OS 8以上).
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			String channelIdOld = getString(R.string.notification_channel_id_old);
			String channelId = getString(R.string.notification_channel_id);

			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			// The older channel id is removed so users do not see two channels;
			// createNotificationChannel for the current id is then made each launch.
			if(notificationManager.getNotificationChannel(channelIdOld) != null) {
				// 古い通知チャンネルを削除
				notificationManager.deleteNotificationChannel(channelIdOld);
			}

			String channelName = "お知らせ";
			int importance = NotificationManager.IMPORTANCE_HIGH;
			NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
			notificationChannel.setShowBadge(true);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// Android API >= 23 では動的パーミッション管理のため、
		// マニフェストに記載の上で、ユーザに許可を明示的に得る必要がある
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// From API 23 the Unity player is built only once the runtime permission check passes.
			CheckGamePermission();
		}

		// Firebase messaging helper is initialised last, after all views and services exist.
		ValdefenFCMHelper.init(this);
	}


	/**
	 * Checks permission set 1 through the bridge (at startup the WebView has no URL, so the
	 * bridge's host check passes); when granted it builds Unity, otherwise it asks.
	 * onRequestPermissionsResult with code 1 calls back here, and on denial a non-cancelable
	 * dialog whose only button calls this again, so the loop repeats until the permissions are
	 * granted.
	 */
	private void CheckGamePermission(){
		// ゲーム内稼働に必須な権限を確認する
		if(javascriptInterface.checkRuntimePermission(1)){
			InitUnity();
		}else {
			javascriptInterface.requestRuntimePermission(1);
		}
	}

	private void setWebViewAppCacheMaxSize(WebView webView) {
		// setAppCacheMaxSize is looked up by reflection, so WebSettings without that method makes
		// this return quietly; the size passed is 5 * 1024 * 1024 = 5,242,880 bytes.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR_MR1) {
			return;
		}

		final WebSettings settings = webView.getSettings();
		Method method = null;
		try {
			method = settings.getClass().getMethod("setAppCacheMaxSize",
					long.class);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		if (method == null) {
			return;
		}
		try {
			method.invoke(settings, new Long(5 * 1024 * 1024));
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	// region BroadcastReceiver for Notifications

	private BroadcastReceiver getNotificationReceiver() {
		// Forwards a push payload to the page: the "extra_jsonstr" extra is escaped and quoted as
		// one JavaScript string argument to Sangoku.onNotificationReceived; nothing happens when
		// the WebView is gone or the extra is empty.
		return new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String jsonString = intent.getStringExtra("extra_jsonstr");
				if (mWebView == null || TextUtils.isEmpty(jsonString)) {
					return;
				}
				String functionArg = "\"" + StringUtil.translateEscapedString(jsonString) + "\"";
				String url = getAppJavascriptCodeString("onNotificationReceived", functionArg);
				loadUrl(url);
			}
		};
	}

	/**
	 * The receiver is created once and reused, so onStop can unregister the same instance onStart
	 * registered.
	 */
	private void registerNotificationReceiver() {
		if (mNotificationReceiver == null) {
			mNotificationReceiver = getNotificationReceiver();
		}
		GCMUtil.registerNotificationReceiver(this, mNotificationReceiver);
	}

	private void unregisterNotificationReceiver() {
		if (mNotificationReceiver == null) {
			return;
		}
		GCMUtil.unregisterNotificationReceiver(this, mNotificationReceiver);
	}

	// endregion

	private void startPageFinishedTask(final Context context) {
		// A fresh task for each finished page, since an AsyncTask can run only once;
		// onPageFinished cancels the previous one first.
		pageFinishedAsync = new PageFinishedTask(context);
		pageFinishedAsync.disableDialog();
		pageFinishedAsync.execute();
	}

	// region MediaPlayer

	private void initMediaPlayer() {
		// Holds the AudioManager and a fresh MediaPlayer in the static field.
		mAudio = (AudioManager) getSystemService(AUDIO_SERVICE);
		mmediaPlayer = new MediaPlayer();
	}

	private void pauseMediaPlayer() {
		if (mmediaPlayer != null && mmediaPlayer.isPlaying()) {
			mmediaPlayer.pause();
		}
	}

	/**
	 * Returns false when there is no player or seekTo throws IllegalStateException, which
	 * MediaPlayer does when no source is prepared.
	 */
	private boolean seekMediaPlayer(int position) {
		if (mmediaPlayer == null) {
			return false;
		}
		try {
			mmediaPlayer.seekTo(position);
			return true;
		} catch (IllegalStateException e) {
			return false;
		}
	}

	private void playMediaPlayer(String bgmId, boolean loop, int volume) {
		// Starts from position 0.
		playMediaPlayer(bgmId, loop, volume, 0);
	}

	/**
	 * Refuses to start while stopped or under the keyguard (stopping any current track instead),
	 * then resets before setDataSource, because MediaPlayer accepts a new source only from its
	 * idle state. It prepares synchronously and starts at the seek position; e.g. bgmId "title"
	 * plays asset "bgm/title.ogg". The current-track fields are recorded only after start
	 * succeeds; any exception is printed and playback stays stopped.
	 */
	private void playMediaPlayer(String bgmId, boolean loop, int volume, int seekPosition) {
		if (mmediaPlayer != null) {
			try {
				if(!isRunning){
					mmediaPlayer.stop();
					return;
				}
				if(mKeyGuardMng.inKeyguardRestrictedInputMode()){
					// KeyGuard ロック状態では 再生できない
					mmediaPlayer.stop();
					return;
				}
				if (mmediaPlayer.isPlaying()) {
					mmediaPlayer.stop();
				}
				AssetFileDescriptor afd = getResources().getAssets().openFd("bgm/"+ bgmId +".ogg");
				mmediaPlayer.reset();
				mmediaPlayer.setDataSource(afd.getFileDescriptor(),
						afd.getStartOffset(), afd.getLength());
				mmediaPlayer.prepare();
				mmediaPlayer.setLooping(loop);
				mmediaPlayer.seekTo(seekPosition);
				mmediaPlayer.start();
				mnowPlayBgmId = bgmId;
				mnowPlayLoop = loop;
				mnowPlayVolume = volume;
			} catch (Exception e) {
				System.out.println(e);
			}
		}
	}

	private void resumeMediaPlayer() {
		// Replays the remembered track through Unity from the start, without renewal; skipped
		// while the Unity view is open.
		if (mnowPlayBgmId != null) {
			if (isUnityViewOpened()) {
				return;
			}
			playBGM(mnowPlayBgmId, 0, mnowPlayLoop, false);
		}
	}

	/**
	 * The static player is nulled after release, so later calls fall through their null checks.
	 */
	private void releaseMediaPlayer() {
		if (mmediaPlayer != null) {
			mmediaPlayer.stop();
			mmediaPlayer.release();
			mmediaPlayer = null;
		}
	}

	// endregion

	// region VideoView

	private void releaseVideoView() {
		// Stops playback, then on the UI thread hides the VideoView and puts the Unity container
		// back at index 0 with the last frame params from openUnityView; the saved WebView layer
		// type is restored either way.
		if (mVideoView != null) {
			mMovieState = MovieState.STOPPED;
			mVideoView.stopPlayback();
			handler.post(new Runnable() {
				public void run() {
					mVideoView.setVisibility(View.INVISIBLE);
					addUnityViewToLayoutBottom(mUnityLayoutParams);
				}
			});
		}
		setLayerType(mLayerType);
	}

	/**
	 * The flag is cleared only if the resume reached PLAYING; a resume blocked by the keyguard or
	 * isRunning leaves it set for the next onResume or unlock.
	 */
	private void resumeVideoViewBySystem() {
		if (mIsMoviePausedBySystem) {
			resumeVideoView();
			if (mMovieState == MovieState.PLAYING) {
				mIsMoviePausedBySystem = false;
			}
		}
	}

	/**
	 * Marks the video as system-paused only when it really was playing.
	 */
	private void pauseVideoViewBySystem() {
		if (pauseVideoView()) {
			mIsMoviePausedBySystem = true;
		}
	}

	/**
	 * Looks up raw resource "mov" + movId (e.g. "01" -> mov01) and returns false if it is missing,
	 * after playback has already been stopped. Two runnables are posted in order, first showing
	 * the video and detaching the Unity container, then setting the URI in state PREPARING, so
	 * true means only that preparation was scheduled; onPrepared finishes it.
	 */
	private boolean setMovIdVideoView(final String movId) {
		if (mVideoView == null) {
			return false;
		}
		mMovieState = MovieState.STOPPED;
		mVideoView.stopPlayback();
		int resId = getResources().getIdentifier("mov" + movId, "raw", getPackageName());
		if (resId == 0) {
			return false;
		}
		handler.post(new Runnable() {
			public void run() {
				mVideoView.setVisibility(View.VISIBLE);
				removeUnityLayout();
			}
		});
		final Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + resId);
		handler.post(new Runnable() {
			public void run() {
				mMovieState = MovieState.PREPARING;
				mnowPlayMovId = movId;
				try {
					mVideoView.setVideoURI(uri);
				} catch (Exception e) {
					mMovieState = MovieState.STOPPED;
				}
			}
		});
		return true;
	}

	/**
	 * Plays only from PREPARED or PAUSED, while running and unlocked, and only after onPrepared
	 * has supplied the player. It forces software layering for video, applies loop and the same
	 * volume to both channels (ignoring failures from those two calls) and always restarts from 0.
	 */
	private boolean playVideoView(boolean loop, float volume) {
		if (mVideoView == null) {
			return false;
		}
		if (mMovieState != MovieState.PREPARED && mMovieState != MovieState.PAUSED) {
			return false;
		}
		if (!isRunning) {
			return false;
		}
		if (mKeyGuardMng.inKeyguardRestrictedInputMode()) {
			return false;
		}
		if (mMovieMediaPlayer == null) {
			return false;
		}
		setLayerType(LAYER_TYPE_SOFTWARE);
		mnowPlayMovIsLoop = loop;
		try {
			mMovieMediaPlayer.setLooping(loop);
			mMovieMediaPlayer.setVolume(volume, volume);
		} catch (Exception e) {
		}
		mMovieState = MovieState.PLAYING;
		mVideoView.seekTo(0);
		mVideoView.start();
		return true;
	}

	/**
	 * Unlike playVideoView, keeps the current position and only acts from PAUSED.
	 */
	private void resumeVideoView() {
		if (mVideoView == null) {
			return;
		}
		if (mMovieState != MovieState.PAUSED) {
			return;
		}
		if (!isRunning) {
			return;
		}
		if (mKeyGuardMng.inKeyguardRestrictedInputMode()) {
			return;
		}
		setLayerType(LAYER_TYPE_SOFTWARE);
		mMovieState = MovieState.PLAYING;
		mVideoView.start();
	}

	/**
	 * Returns true only when a playing video was paused; pauseVideoViewBySystem relies on that.
	 */
	private boolean pauseVideoView() {
		if (mVideoView == null) {
			return false;
		}
		if (mMovieState != MovieState.PLAYING) {
			return false;
		}
		mMovieState = MovieState.PAUSED;
		mVideoView.pause();
		setLayerType(mLayerType);
		return true;
	}

	// endregion

	public boolean openUnityView(final String jsonString, String signature, final String frameImageUrl, final int x, final int y,
			final int width, final int height, final int frameWidth, final int frameHeight, final int backButtonActionType) {
		// The signature over the JSON is checked with the app public key; the outcome is returned
		// to the caller at once and also sent to Unity as a "1" or "0" prefix, and the payload
		// goes to Unity either way.
		final boolean result = Security.verifyData(AppConsts.getPubKey(), jsonString, signature);
		// Any frame image is downloaded on the calling thread, before the UI work is posted.
		final Drawable frameImage = (frameImageUrl == null) ? null : getDrawable(frameImageUrl);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// If the requested content size differs from the Unity view's current size, the
				// open message waits for onSizeChanged; otherwise it is sent now. Example: a
				// full-root request of 1080x1920 with the view already 1080x1920 sends
				// immediately.
				boolean sizeChanged = !(width == mUnityView.getWidth() && height == mUnityView.getHeight());
				// The frame is sized by frameWidth/frameHeight and placed by top-left margins,
				// while the inner view is sized by width/height and centred inside it; the params
				// are kept for releaseVideoView.
				mUnityLayoutParams = new FrameLayout.LayoutParams(frameWidth, frameHeight, Gravity.TOP | Gravity.LEFT);
				mUnityLayoutParams.setMargins(x, y, 0, 0);
				mUnityLayout.setLayoutParams(mUnityLayoutParams);
				if (frameImageUrl == null) {
					mUnityLayout.setForeground(null);
				} else {
					mUnityLayout.setForeground(frameImage);
				}
				mUnityLayout.updateViewLayout(mUnityView, new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
				closeOptionsMenu();
				mBackButtonActionType = backButtonActionType;
				// The loading panel stays up until openUnityViewComplete dismisses it.
				loadingPanel.showLoadingPanel(R.string.loading);
				// Example: verified JSON {"a":1} becomes "1{"a":1}" before every character is
				// escaped.
				String param = (result ? "1" : "0") + jsonString;
				if (sizeChanged) {
					// サイズ変更後に UnityView を開く
					mUnityView.reserveOpenUnityView(convertToUnicode(param));
				} else {
					UnityPlayer.UnitySendMessage("SceneManager", "OpenUnityView", convertToUnicode(param));
				}
			}
		});
		return result;
	}

	/** 文字列の全ての文字を \\uXXXX 形式に変換する */
	public static String convertToUnicode(String str) {
		char[] chars = str.toCharArray();
		int length = chars.length;
		StringBuilder builder = new StringBuilder(length * 6);
		for (int i = 0; i < length; i++) {
			String hex = Integer.toHexString(chars[i]);
			builder.append("\\u");
			for (int j = 4 - hex.length(); j > 0; j--) {
				builder.append('0');
			}
			builder.append(hex);
		}
		return builder.toString();
	}

	/* InmemCacheController.InmemDeleteAllAsyncCallback */

	@Override
	public void onDeleteAllAsyncSuccess(InmemCacheController.InmemDeleteAllTask task) {
		// Success and failure of the async delete both end in onDeleteAllSync, differing only in
		// the flag.
		onDeleteAllSync(true);
	}

	@Override
	public void onDeleteAllAsyncFailed(InmemCacheController.InmemDeleteAllTask task, Exception e) {
		onDeleteAllSync(false);
	}

	/**
	 * Reports the in-memory cache wipe to the page by calling
	 * Sangoku.onDeleteAllInmem2(true|false) if that function exists.
	 */
	private void onDeleteAllSync(boolean success) {
		String url = "javascript:("
				+ "function(){"
				+ "if( typeof Sangoku != 'undefined' && typeof Sangoku == 'object' && typeof Sangoku.onDeleteAllInmem2 == 'function' ){"
				+ "Sangoku.onDeleteAllInmem2(" + (success ? "true" : "false") + ");"
				+ "} "
				+ "})();";
		loadUrl(url);
	}

	private void clearWebViewCacheIfTimePassed() {
		long now = System.currentTimeMillis();
		// Only updates the stored timestamp once more than three minutes have passed since the
		// last stored time.
		if (now - lastClearTimeMillisClearWebViewCache > MIN_INTERVAL_FOR_CLEAR_WEBVIEW_CACHE) {
			lastClearTimeMillisClearWebViewCache = now;
		}
	}

	/**
	 * Resumes Unity, sets isRunning before resumeVideoViewBySystem (resumeVideoView refuses while
	 * it is false), caches the URL, shows a pending retry dialog once, and registers the keyguard
	 * receiver that onPause unregisters.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if(mUnityPlayer != null)
			mUnityPlayer.resume();

		isRunning = true;
		resumeVideoViewBySystem();
		if(mWebView != null)
			mUrlString = mWebView.getUrl();
		if (isToShowLocationRetryDialog) {
			showLocationRetryDialog();
			isToShowLocationRetryDialog = false;
		}
		// キーガードの解除を検知する
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_USER_PRESENT);
		registerReceiver(mKeyGuardReceiver, filter);

	}

	@Override
	protected void onPause() {

		// BroadcastReceiverの解除
		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered; the exception is caught and printed.
			unregisterReceiver(mKeyGuardReceiver);
		} catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}

		// Cleared before media is stopped, so a play request arriving now is refused.
		isRunning = false;

		super.onPause();

		// The player is stopped rather than paused; resumeMediaPlayer later starts the track again
		// from the beginning.
		if (mmediaPlayer != null) {
			mmediaPlayer.stop();
		}

		pauseVideoViewBySystem();

		if(mUnityPlayer != null)
			mUnityPlayer.pause();
	}

	/**
	 * While the Unity view is open the new intent is not adopted: only the notification it names
	 * through "notifyid"/"notifytag" is dismissed. Otherwise the intent becomes getIntent() for
	 * loadUrlInLaunch, and http links relaunch, custom-scheme links go to the scheme handler, and
	 * launcher starts may reload after a long stop.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (isUnityViewOpened()) {
			int notifyId = intent.getIntExtra("notifyid", 0);
			if (notifyId != 0) {
				String tag = intent.getStringExtra("notifytag");
				if (tag == null) {
					tag = "";
				}
				cancelNotification(tag, notifyId);
			}
			return;
		}
		setIntent(intent);
		if( intent.getData() != null && intent.getData().getScheme().equals("http") ){
			loadUrlInLaunch();
		}else if (intent.getData() != null && intent.getData().getScheme().equals("coloplsangoku")) {
			// Push通知からのディープリンク.
			onNewValdefenWebappSchemeIntent(intent);
		} else if(Intent.ACTION_MAIN.equals(intent.getAction())) {
			// ランチャーからの起動時のみ処理する
			Set<String> categories = intent.getCategories();
			// Only launcher MAIN intents whose flags equal exactly the literal tested here
			// qualify.
			if ( categories != null
					&& categories.contains(Intent.CATEGORY_LAUNCHER)
					&& intent.getFlags() == 274726912
			) {
				long now = System.currentTimeMillis();
				long span = now - timeAtOnStop;

				// timeAtOnStop of 0 means never stopped. Example: stopped at T and relaunched at T
				// + 3,600,001 ms gives span > 3,600,000, so the blackout page loads and then leads
				// to the start URL.
				if (timeAtOnStop != 0 && span > MIN_INTERVAL_FOR_RESTART) { // 停止してから一定時間経過していたら
					loadUrl(URL_BLACKOUT_PAGE);
				}
			}
		}
	}

	/**
	 * Only hosts ending in the game domain suffix lead to loadUrlInLaunch, which then applies the
	 * stricter host and environment check itself.
	 */
	private void onNewValdefenWebappSchemeIntent(Intent intent) {
		String host = intent.getData().getHost();
		if (host.endsWith("game.studio.example")) {
			loadUrlInLaunch();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(mUnityPlayer != null)
			mUnityPlayer.windowFocusChanged(hasFocus);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(mUnityPlayer != null)
			mUnityPlayer.configurationChanged(newConfig);
	}

	/**
	 * Takes the application wake lock, which onStop releases, and registers the push receiver that
	 * onStop unregisters.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		getApplicationContext().acquireWakeLock();

		// After the splash: on the first launch of an updated version the flag is dropped,
		// otherwise the current version code is stored as the last launched.
		if (shouldShowFirstLaunchDialog) {
			if (getConfig().isUpdatedAndFirstLaunchOfThisVersion()) {
				shouldShowFirstLaunchDialog = false;
			} else {
				// 今回のバージョンコードを保存
				getConfig().updateVersionCodeOfLastLaunch();
			}
		}

		registerNotificationReceiver();
		// Asks the page to check its notifications on every start.
		checkNotifications();
	}

	/**
	 * 通知バーに表示した通知を着信確認
	 */
	private void checkNotifications() {
		// Does nothing until a page is shown whose host is the allowed domain or a subdomain of
		// it; then calls Sangoku.checkNotification if the page defines it.
		if (mWebView == null) {
			return;
		}
		String url = getUrl();
		if (TextUtils.isEmpty(url)) {
			return;
		}
		String host = Uri.parse(url).getHost();
		if (host == null || !isHostInDomain(host, "studio.example")) {
			return;
		}
		String javascriptText = "javascript:("
				+ "function(){"
				+ "if( typeof Sangoku != 'undefined' && typeof Sangoku == 'object' && typeof Sangoku.checkNotification == 'function' ){"
				+ "Sangoku.checkNotification();"
				+ "} "
				+ "})();";
		loadUrl(javascriptText);
	}


	private void initSoundPoolAndLoad() {
		// Up to MAX_SLOT_ID simultaneous streams on the music stream; every slot is marked empty
		// before the async task starts loading, so playSE refuses slots that are not loaded yet.
		mSoundPool = new SoundPool(MAX_SLOT_ID, AudioManager.STREAM_MUSIC, /*srcQuality(*/0);
		for (int i = 0; i < MAX_SLOT_ID; ++i) {
			mSounds[i] = -1;
		}

		new SoundLoadTask(this).execute(MAX_SLOT_ID);
	}

	/** 第2引数のリソースをslotIdのスロットにロードする.
	 * リソースがなかった場合でも、例外は発生させず、単にloadしないだけ */
	public void loadSound(final int slotId, String soundName) {
		// Unknown resource names return without touching the slot, so it keeps whatever it held;
		// otherwise the slot stores the id returned by SoundPool.load.
		int resId = getResources().getIdentifier(soundName, "raw", getPackageName());
		if (resId == 0) {
			return;
		}
		mSounds[slotId] = mSoundPool.load(this, resId, 1);
	}

	/**
	 *  現在loadされている SEをすべてunloadする.
	 */
	public void unloadAllSounds() {
		// Runs the unload over all slots in the background; onUnloadSoundSuccess then releases the
		// pool.
		SoundUnLoadTask unloadTask = new SoundUnLoadTask(this);
		unloadTask.setCallback(this);
		unloadTask.execute(MAX_SLOT_ID);
	}


	/** 第1引数のslotIdにあるSEをUnLoadする */
	public void unloadSound(int slotId) {
		// A slot of -1 or an already released pool is left alone; after unloading, the slot is
		// marked empty again.
		int soundId = mSounds[slotId];
		if (soundId == -1) {
			return; // loadされていないのでunloadしない
		}

		if (mSoundPool == null) {
			return; // すでに破棄済み
		}
		mSoundPool.unload(soundId);

		mSounds[slotId] = -1;
	}

	/**
	 * Drops the callback, then releases the pool and nulls it; later playSE calls report
	 * PLAY_SE_RESULT_SOUNDPOOL_NOT_FOUND.
	 */
	@Override
	public void onUnloadSoundSuccess(SoundUnLoadTask soundUnLoader) {
		soundUnLoader.setCallback(null);

		if (mSoundPool != null) {
			// unloadが全部終わっているので SoundPool を破棄
			mSoundPool.release();
			mSoundPool = null;
		}
	}


	/**
	 * Back from the background: location measurement restarts when the current page is the guest
	 * check-in page, unless the confirm activity just returned OK; that one-shot flag is then
	 * cleared.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		isRunning = true;

		// Cleared here, so a stop that happens while no confirm activity is open stops measurement
		// again.
		this.isToContinuingLocationFetch = false;

		boolean shouldRestartLocationMeasurement = (mWebView != null && isPrefetchLocationUrl(getUrl()));
		if (shouldRestartLocationMeasurement && !isResultOKBackFromLocationConfirmActivity) {
			startLocationMeasurement();
		}
		this.isResultOKBackFromLocationConfirmActivity = false;
	}

	/**
	 * Records the stop time for onNewIntent, stops music and system-pauses video, releases the
	 * wake lock and push receiver, and cancels any guest post; measurement keeps running only
	 * while the confirm activity is in front.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		timeAtOnStop = System.currentTimeMillis();
		isRunning = false;

		if (mmediaPlayer != null) {
			mmediaPlayer.stop();
		}

		pauseVideoViewBySystem();

		unregisterNotificationReceiver();

		getApplicationContext().releaseWakeLock();

		if (!this.isToContinuingLocationFetch) {
			stopLocationMeasurement();
		}

		cancelPostLocationAsGuestAsyncTask();
	}

	/**
	 * Unity quits before super.onDestroy. Teardown then releases timers, media, sounds and
	 * billing, drops queued handler work (including the runnable releaseVideoView just posted,
	 * unless it already ran), stops location, cancels tasks and dialogs, and destroys the WebView
	 * last, since several earlier steps still use it.
	 */
	@Override
	protected void onDestroy() {
		if(mUnityPlayer != null)
			mUnityPlayer.quit();

		super.onDestroy();

		if (webViewLoadingWDT != null) {
			webViewLoadingWDT.cancel();
			webViewLoadingWDT.purge();
		}

		cancelTouchDowning();

		releaseMediaPlayer();
		releaseVideoView();

		unloadAllSounds();
		mValdefenIabController.disposeInappbillingV3();

		handler.removeCallbacksAndMessages(null);

		stopLocationMeasurement();

		cancelAsyncTasks();
		dismissDialogOnStartLocation();
		dialogOnStartLocation = null;

		mWebView.destroy();
		mWebView = null;
	}

	private void dismissDialogOnStartLocation() {
		if (dialogOnStartLocation != null && dialogOnStartLocation.isShowing()) {
			dialogOnStartLocation.dismiss();
		}
	}

	/**
	 * Restores the session cookie from the stored sid when the cookie jar lost it, refreshes auth
	 * and brand cookies, then builds the start URL with the install referrer appended, e.g.
	 * ".../top" + "c=4123" -> ".../top?c=4123", or "&c=4123" when a "?" is already present.
	 */
	private void loadUrlInLaunch() {
		String cookie = getCookie(getConfig().getCookieDomain(), getConfig().getSession().getName());
		String sid = getConfig().getSession().getSid();

		if( TextUtils.isEmpty(cookie) && !TextUtils.isEmpty(sid) ){
			setCookie(getConfig().getCookieDomain(), getConfig().getSession().getName(), sid);
		}

		// True only when neither a session cookie nor a stored sid exists, meaning a first visit.
		boolean withoutSession = (!TextUtils.isEmpty(cookie) || !TextUtils.isEmpty(sid)) ? false: true;

		setAuthenticationCookies();
		setCookie(getConfig().getCookieDomain(), "br", Build.BRAND);

		String urlString = getConfig().getUrlOfStart();
		String referrerAtInstalled = getConfig().getReferrerAtInstalled();

		if (!TextUtils.isEmpty(referrerAtInstalled)) {
			urlString += ( (urlString.contains("?")) ? "&" : "?" ) + referrerAtInstalled;
		}

		// A required update overrides every other choice; otherwise a VIEW intent may replace the
		// start URL.
		if (getApplicationContext().isUpdateRequired()) {
			urlString = getConfig().getUrlOfUpgrade();
		} else if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
			Uri uri = getIntent().getData();
			if( uri != null ) {
				String scheme = uri.getScheme();
				String host = uri.getHost();
				if (!scheme.equals("coloplsangoku")) {
					// http/https links are used as-is only when their host is the allowed domain
					// or a subdomain of it.
					if ((scheme.equals("http") || scheme.equals("https")) && host != null && isHostInDomain(host, "studio.example")) {
						urlString = uri.toString();
					}
				} else if (host.endsWith("game.studio.example")) {
					// Custom-scheme links are accepted only when their host matches the
					// environment Config.URL_SETTINGS points at; the scheme becomes http, and the
					// notification that carried the link is dismissed.
					if ((host.equals("stg.game.studio.example") && Config.URL_SETTINGS.startsWith("http://stg.game.studio.example"))
							|| (host.equals("game.studio.example") && Config.URL_SETTINGS.startsWith("http://game.studio.example"))) {
						urlString = uri.toString().replaceFirst("^coloplsangoku://", "http://");
						int notifyId = getIntent().getIntExtra("notifyid", 0);
						if (notifyId != 0) {
							String tag = getIntent().getStringExtra("notifytag");
							if (tag == null) {
								tag = "";
							}
							cancelNotification(tag, notifyId);
						}
					}
				}
			}
		}

		// A "_done" query parameter marks age verification; only without it is the stored
		// open-conversion flag consulted.
		String done = StringUtil.getQueryParameter(urlString, "_done");
		boolean isAgeVerify = false, isOpenConversion = false;
		if (done != null) {
			isAgeVerify = true;
		} else {
			isOpenConversion = (getConfig().getOpenConversionPageFlag() > 0);
		}

		boolean isValidCid = false;
		// Scans the referrer "k=v&k=v" pairs for key "c" and accepts values 4000 to 4999. Example:
		// "c=4123" qualifies; "c=abc" parses to 0 and "c" without a value stays 0, neither
		// qualifying.
		if (withoutSession && !isAgeVerify && !isOpenConversion) { // 初回アクセス且つ年齢認証以外は cid を見て判断する
			String[] referrer = getConfig().getReferrerAtInstalled().split("&");

			for (String kv : referrer) {
				String[] pair = kv.split("=");
				try {
					if (URLDecoder.decode(pair[0], "UTF-8").equals("c")) {
						int cid = 0;
						if (pair.length > 1) {
							String value = URLDecoder.decode(pair[1], "UTF-8");
							try {
								cid = Integer.valueOf(value);
							} catch (NumberFormatException e) {
								cid = 0;
							}
						}
						if( 4000 <= cid && cid <= 4999 ) {
							isValidCid = true;
							break;
						}
					}
				} catch (UnsupportedEncodingException e) {
				}
			}
		}

		// A first visit with a qualifying cid on the game host records the open-conversion flag,
		// which the check above reads on later launches, opens the URL-encoded referrer in an
		// external viewer and returns without loading the WebView.
		if (withoutSession && !isAgeVerify && !isOpenConversion && isValidCid ) {
			String redirectUrl = null;
			if (urlString.matches("^https?://game\\.studio\\.example.*")) {
				String encodedReferrer = "";
				try {
					encodedReferrer = URLEncoder.encode(referrerAtInstalled, "utf-8");
				} catch (UnsupportedEncodingException e) {
				}
				redirectUrl = "http://s.shortlink.example/ad/cnt_game.php?referrer=" + encodedReferrer;
			}
			if (redirectUrl != null) {
				getConfig().setOpenConversionPageFlag();
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(redirectUrl)));
				return;
			}
		}
		loadUrl(urlString);
	}

	private void publishInstallToFacebook() {
		// Only the listed package publishes, and only once per activity instance.
		if (!"jp.valdefen.sangoku".equals(getPackageName())) {
			return;
		}
		if (mIsInstallPublishedToFb == false) {
			mIsInstallPublishedToFb = true;
			Settings.publishInstallAsync(this, "YOUR_FACEBOOK_APP_ID");
		}
	}

	/**
	 * 通知バーの通知を消す
	 * @param tag 通知のタグ
	 * @param id 通知のID
	 */
	private void cancelNotification(String tag, int id) {
		// Dismisses the status-bar notification posted under this tag and id.
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null) {
			notificationManager.cancel(tag, id);
		}
	}


	@SuppressWarnings("unused")
	private void showProductionWarningDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.confirm);
		dialog.setMessage(R.string.dialog_message_production_warning);
		dialog.setPositiveButton(R.string.ok, null);
		dialog.show();
	}

	/* View.OnClickListener */

	@Override
	public void onClick(View reloadButton) {
		// Any click delivered here forces a refresh of the authentication cookies.
		setAuthenticationCookies();
	}

	/* Activity */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The purchase fields are saved so a purchase that outlives the activity can still be
		// reported; the WebView state is saved with them.
		super.onSaveInstanceState(outState);
		outState.putString(BUNDLE_KEY_PAYMENT_PRODUCTID, mPaymentProductId);
		outState.putString(BUNDLE_KEY_PAYMENT_PRODUCTNAME, mPaymentProductName);
		outState.putString(BUNDLE_KEY_PAYMENT_RETURNURL, mPaymentReturnUrl);
		outState.putString(BUNDLE_KEY_PAYMENT_CURRENTURL, mPaymentCurrentUrl);

		mWebView.saveState(outState);
	}

	/**
	 * Restores the purchase fields; WebView state is restored only when the splash is no longer
	 * showing.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			mPaymentProductId = savedInstanceState.getString(BUNDLE_KEY_PAYMENT_PRODUCTID);
			mPaymentProductName = savedInstanceState.getString(BUNDLE_KEY_PAYMENT_PRODUCTNAME);
			mPaymentReturnUrl = savedInstanceState.getString(BUNDLE_KEY_PAYMENT_RETURNURL);
			mPaymentCurrentUrl = savedInstanceState.getString(BUNDLE_KEY_PAYMENT_CURRENTURL);
		}
		if (!mIsShowingSplash) {
			mWebView.restoreState(savedInstanceState);
		}
	}

	/*
	 * Menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Add order fixes the positions used by onPrepareOptionsMenu.
		menu.add(0, MENU_ID_GOTOTOP, 0, R.string.menu_gototop).setIcon(R.drawable.ic_menu_home);
		menu.add(0, MENU_ID_RELOAD, 0, R.string.menu_reload).setIcon(R.drawable.ic_menu_refresh);
		menu.add(0, MENU_ID_APP_END, 0, R.string.menu_quit_app).setIcon(R.drawable.main);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Top and reload are enabled only while the back key is enabled and the Unity view is
		// closed; quit stays enabled.
		if (mEnableHWBackButton && !isUnityViewOpened()) {
			menu.getItem(0).setEnabled(true);
			menu.getItem(1).setEnabled(true);
		} else {
			menu.getItem(0).setEnabled(false);
			menu.getItem(1).setEnabled(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu selection forces a cookie refresh before acting.
		setAuthenticationCookies();
		switch (item.getItemId()) {
		case MENU_ID_GOTOTOP:
			loadUrl(getConfig().getUrlOfStart());
			return true;
		case MENU_ID_RELOAD:
			mWebView.reload();
			return true;
		case MENU_ID_APP_END:
			AppHelper.ProcessKillCommit();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Stops the application-wide measurement with false.
	 */
	private void stopLocationMeasurement() {
		((ValdefenApplication) getApplication()).stopLocationMeasurement(false);
	}

	/**
	 * Back is always consumed, even while disabled, so the system never finishes the activity
	 * through it. Type 0 shows a toast while Unity is open, otherwise walks WebView history and
	 * ends the process at the first page; type 1 hands the press to Unity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(mEnableHWBackButton) {
				switch (mBackButtonActionType) {
					case BACKBUTTON_ACTION_TYPE_BACK:
						if(isUnityViewOpened()){
							if(mBackKeyToast != null)
								mBackKeyToast.cancel();
							mBackKeyToast = Toast.makeText(this, R.string.back_key_invalid, Toast.LENGTH_SHORT);
							mBackKeyToast.setGravity(Gravity.BOTTOM | Gravity.RIGHT,0,0);
							mBackKeyToast.show();
						}else{
							if (mWebView.canGoBack()) {
								mWebView.goBack();
							} else {
								AppHelper.ProcessKillCommit();
							}
						}
						break;
					case BACKBUTTON_ACTION_TYPE_HANDLE_AT_UNITY:
						UnityPlayer.UnitySendMessage("SceneManager", "PushedBackButton", "");
						break;
				}
			}
			return true;

		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * The flag keeps onStop from stopping measurement while the confirm activity is in front.
	 */
	private synchronized void startActivityForLocationConfirm(String postLocationUrl, GuestCheckinInfo guestCheckinInfo) {
		this.isToContinuingLocationFetch = true;
		transitionActivityToLocationConfirm(null, postLocationUrl, guestCheckinInfo);
	}

	/**
	 * Remembers the URL for the retry button and stops measurement. The current locations are
	 * copied into a new map before the post starts, so later updates do not change what is sent.
	 */
	private synchronized void sendLocations(final String postLocationUrl, boolean onForeground) {
		mPostLocationUrl = postLocationUrl;
		stopLocationMeasurement();
		HashMap<String, Location> validLocations = new HashMap<String, Location>(this.getLocations());

		startPostLocationAsyncTask(postLocationUrl, validLocations);
	}


	/* PostLocationAsyncTaskDelegate */

	@Override
	public void onPostLocation(final String postResponse) {
		if (postResponse == null) {
			handler.post(new Runnable() {
				public void run() {
					if (isFinishing()) {
						return;
					}
					handler.post(new Runnable() {
						public void run() {
							NetworkErrorDialog.create(
								StartActivity.this,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										sendLocations(mPostLocationUrl, false);
									}
								},
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
									}
								});
							;
						}
					});
				}
			});
		} else if (postResponse.startsWith("http://")) {
			loadUrl(postResponse);
		} else {
			loadDataWithBaseURL(getConfig().getBaseUrl(), postResponse, "text/html", "UTF-8", null);
		}
	}

	/**
	 * The update page takes priority over the requested URL whenever an update is required.
	 */
	private void loadUrlWithCheckRequiredVersion(WebView webView, String urlString) {
		if (getApplicationContext().isUpdateRequired()) {
			loadUpdatePage(webView);
		} else {
			webView.loadUrl(urlString);
		}
	}

	/**
	 * Goes through the activity's loadUrl, so the webView argument is not used.
	 */
	private void loadUpdatePage(WebView webView) {
		this.loadUrl(getConfig().getUrlOfUpgrade());
	}

	/**
	 * The location, if any, is copied before being put in the intent; guest info adds the check-in
	 * extras, and request code 1 routes the result to onActivityResultShowLocationConfirm.
	 */
	private void transitionActivityToLocationConfirm (Location location, String postLocationUrl, GuestCheckinInfo guestCheckinInfo) {
		Location locationForTransition = (location != null) ? new Location(location) : null;
		Intent intent = new Intent(this, LocationConfirmActivity.class);
		intent.putExtra("location", locationForTransition);
		intent.putExtra("postLocationUrl", postLocationUrl);
		if (guestCheckinInfo != null) {
			intent.putExtra("isguest",	true);
			intent.putExtra("aid",		guestCheckinInfo.getAppId());
			intent.putExtra("guid",		guestCheckinInfo.getGuestUserId());
			intent.putExtra("time",		guestCheckinInfo.getTime());
			intent.putExtra("hash",		guestCheckinInfo.getHash());
		}
		startActivityForResult(intent, 1);
	}

	/*
	 * ActivityResult
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Billing results are consumed first; other codes route by request code, and 1 is the
		// location-confirm request started by transitionActivityToLocationConfirm.
		if (mValdefenIabController.handleActivityResult(requestCode, resultCode, intent)) {
			return;
		}

		if (requestCode == 0) {
			onActivityResultShowLoadingScreen(requestCode, resultCode, intent);
		} else if (requestCode == 1) {
			onActivityResultShowLocationConfirm(requestCode, resultCode, intent);
		} else if (requestCode == 8) {
			onActivityResultShowPreference(requestCode, resultCode, intent);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Lets the manager see the result first, then collects every denied permission; only code
		// 1 acts, continuing or repeating CheckGamePermission.
		RuntimePermissionManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
		// grantResults[] has the accept status of requested permissions.
		List<String> fail = new ArrayList<>();
		for (int i = 0, size = permissions.length; i < size; i++) {
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
				fail.add(permissions[i]);
			}
		}

		if(requestCode == 0) {
			if(fail.isEmpty()) {
			}
		}else if(requestCode == 1) {
			if(fail.isEmpty()) {
				CheckGamePermission();
			}else{
				new AlertDialog.Builder(this).setCancelable(false)
						.setTitle(R.string.check_permission_title).setMessage(R.string.check_permission_message)
						.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										CheckGamePermission();
									}
								}
						)
						.show();
			}
		}else if(requestCode == 2) {
			if(fail.isEmpty()) {
			}
		}
	}

	/**
	 * OK starts the bundle download, loads the launch URL and raises the first-launch flag; cancel
	 * ends the process.
	 */
	private void onActivityResultShowLoadingScreen(int requestCode, int resultCode, Intent intent) {
		if (resultCode == Activity.RESULT_OK) {
			InmemBundleDLService.startBundleDL(this, getConfig().getResourceBundleUrl());

			loadUrlInLaunch();
			shouldShowFirstLaunchDialog = true;
		} else if (resultCode == Activity.RESULT_CANCELED) {
			AppHelper.ProcessKillCommit();
		}
	}

	private void onActivityResultShowLocationConfirm(int requestCode, int resultCode, Intent intent) {
		// A null result intent is treated as the non-guest case.
		boolean isUserInActivity = intent == null || !intent.getBooleanExtra("isguest", false);
		if (isUserInActivity) {
			onActivityResultShowLocationConfirmNonGuest(requestCode, resultCode, intent);
		} else {
			onActivityResultShowLocationConfirmGuest(requestCode, resultCode, intent);
		}
	}

	/**
	 * On OK a timestamp in seconds (e.g. 1,234,567 ms -> "1234") and a hash over the post result
	 * and that time with the guest seed go to Sangoku.onGuestCheckin, with double quotes in the
	 * result escaped. A manual cancel schedules the retry dialog for onResume.
	 */
	private void onActivityResultShowLocationConfirmGuest(int requestCode, int resultCode, Intent intent) {
		stopLocationMeasurement();
		if (resultCode == Activity.RESULT_OK) {
			String postResult = intent.getStringExtra("postResult");

			String time = Long.toString(System.currentTimeMillis()/1000L);
			String hash = StringUtil.generateHashByJoiningColon(Crypto.getGuestSeed(), new String[]{postResult, time});

			String url = "javascript:("
					+ "function(){"
					+ "if( Sangoku != null && typeof Sangoku == 'object' && typeof Sangoku.onGuestCheckin == 'function' ){"
					+ "Sangoku.onGuestCheckin(\"" + postResult.replace("\"", "\\\"") + "\", \"" + time + "\", \"" + hash + "\");"
					+ "} "
					+ "})();";
			loadUrl(url);

		} else if (resultCode == Activity.RESULT_CANCELED) {
			if (intent != null && intent.getBooleanExtra("manuallyCanceled", false)) {
				this.isToShowLocationRetryDialog = true;
			}
		}
	}

	private void onActivityResultShowLocationConfirmNonGuest(int requestCode, int resultCode, Intent intent) {
		if (resultCode == Activity.RESULT_OK) {
			this.isResultOKBackFromLocationConfirmActivity = true;
			String postResult = intent.getStringExtra("postResult");
			if (postResult.startsWith("http://")) {
				loadUrl(postResult);
			} else {
				loadDataWithBaseURL(getConfig().getBaseUrl(), postResult, "text/html", "UTF-8", null);
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			if (intent != null && intent.getBooleanExtra("manuallyCanceled", false)) {
				this.isToShowLocationRetryDialog = true;
			}
		}
	}

	private void onActivityResultShowPreference(int requestCode, int resultCode, Intent intent) {
		// nop
	}

	/* KeyboardListener */

	@Override
	public void onKeyboardShown() {
	}

	@Override
	public void onKeyboardHidden() {
	}

	/**
	 * After each page load, copies the session cookie into the stored session in the background
	 * and requests a push token when needed; cancellation is checked only before that work starts.
	 */
	private class PageFinishedTask extends BetterAsyncTask<Void, Void, Boolean> {

		public PageFinishedTask(Context context) {
			super(context);
		}

		@Override
		protected Boolean doCheckedInBackground(Context context, Void... params) throws Exception {
			if (this.isCancelled()) {
				return false;
			}

			String sid = getCookie(getConfig().getCookieDomain(), getConfig().getSession().getName());
			if (sid != null) {
				getConfig().getSession().setSid(sid);
				ValdefenFCMHelper.getTokenIfNeeded();
			}

			return true;
		}

		@Override
		protected void after(Context context, Boolean result) {

		}

		@Override
		protected void handleError(Context context, Exception e) {

		}
	}

	private class RunnableToShowInformIconChangeDialog implements Runnable {
		public void run() {
			ValdefenDialog informIconChangeDialog = new ValdefenDialog.Builder(StartActivity.this).createInformChangeDialog();
			if( informIconChangeDialog != null ) {
				informIconChangeDialog.show();
			}
		}
	}

	private class ValdefenWebViewClient extends WebViewClient {

		@Override
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			// Requests found in the in-memory cache are answered from it; null lets the WebView
			// fetch from the network.
			InmemWebResourceData resourceData = mInmemCacheController.getCacheData(url);
			if (resourceData == null) {
				return null;
			}
			return InmemWRR.createWebResourceResponse(resourceData.mMimeType, resourceData.mEncoding, resourceData.mInputStream);
		}

		/**
		 * Each page start caches the URL, stops measurement and restarts it only on the guest
		 * check-in page, re-registers the bridge and schedules a 30 s watchdog on the shared
		 * timer. If onPageFinished has not cancelled the timer by then, the Unity view is closed
		 * and the error page is shown with the started URL.
		 */
		@Override
		public void onPageStarted(WebView view, final String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			mUrlString = url;

			stopLocationMeasurement();

			if (isPrefetchLocationUrl(url)) {
				startLocationMeasurement();
			}

			view.addJavascriptInterface(javascriptInterface, "android");

			// 30秒経過しても Loading中だったら CustomErrorPage を表示する
			if (webViewLoadingWDT == null) {
				webViewLoadingWDT = new Timer(true /* isDaemon */);
			}
			webViewLoadingWDT.schedule(new TimerTask() {
				@Override
				public void run() {
					StartActivity.this.handler.post(new Runnable() {
						@Override
						public void run() {
							// UnityViewを閉じてからError画面を読み込む
							closeUnityViewRequest();
							loadDataWithBaseURL("file:///android_asset/", getErrorPageHtml(mWebView, 0, url), "text/html", "utf-8", url);
						}
					});
				}
			}, WATCH_DOG_TIMER_LIMIT);
		}
		/**
		 * Every navigation forces a cookie refresh and stops any video. URLs that are not http(s),
		 * or are youtube.com links, go to onClickOtherSchemeLink (e.g. "tel:" opens the dialer),
		 * except javascript: URLs; false lets the WebView load the rest itself.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, final String url) {
			mUrlString = url;
			setAuthenticationCookies();

			releaseVideoView();

			if ((!url.startsWith("http") || url.contains("youtube.com")) && !url.startsWith("javascript:")) {
				return onClickOtherSchemeLink(mWebView, url);
			}

			return false; // consider WebViewClient as host
		}

		@Override
		public void doUpdateVisitedHistory(final WebView view, final String url, final boolean isReload) {
			super.doUpdateVisitedHistory(view, url, isReload);
		}

		/**
		 * Cancels the loading watchdog, re-enables the back key, hides the splash once a non-file
		 * page finishes, restarts the session refresh task, and follows the blackout page to the
		 * start URL.
		 */
		@Override
		public void onPageFinished(final WebView view, final String url) {
			super.onPageFinished(view, url);

			// Loading Complete
			if (webViewLoadingWDT != null) {
				webViewLoadingWDT.cancel();
				webViewLoadingWDT.purge();
				webViewLoadingWDT = null;
			}


			// Force Enable
			mEnableHWBackButton = true;
			if(mHWBackWDT != null) {
				mHWBackWDT.cancel();
				mHWBackWDT.purge();
				mHWBackWDT = null;
			}

			if (mSplashView.getVisibility() == View.VISIBLE &&
					!url.startsWith("file://")) { // スプラッシュの表示を消す
				mSplashView.setVisibility(View.GONE);
			}

			cancelPageFinishedTask();
			startPageFinishedTask(StartActivity.this);

			getConfig().getDevicePixcelRatio();

			if( url.equals(URL_BLACKOUT_PAGE ) ) {
				view.loadUrl(getConfig().getUrlOfStart());
			}
		}

		/**
		 * Only host-lookup, connect and timeout errors replace the page; the failing URL is kept
		 * as the view's tag, the Unity view is closed, and the asset error page is loaded with
		 * that URL as history entry.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			if (errorCode == WebViewClient.ERROR_HOST_LOOKUP ||	// ERROR_HOST_LOOKUP=-2
				errorCode == WebViewClient.ERROR_CONNECT || // ERROR_CONNECT=-6
				errorCode == WebViewClient.ERROR_TIMEOUT )		// ERROR_TIMEOUT=-8
			{
				view.setTag(failingUrl);
				closeUnityViewRequest();
				view.loadDataWithBaseURL("file:///android_asset/", getErrorPageHtml(view, errorCode, failingUrl), "text/html", "utf-8", failingUrl);
			}
		}
	}

	/**
	 * Drops everything from the first ";" or "?", then compares case-insensitively; e.g.
	 * ".../checkin?x=1" is compared as ".../checkin".
	 */
	private boolean isPrefetchLocationUrl(String urlString) {
		if (urlString == null) {
			return false;
		}
		String urlWithoutParams = urlString.split("[;\\?]")[0];

		return urlWithoutParams.equalsIgnoreCase(getConfig().getUrlOfGuestCheckInPage());
	}

	private void clickHandlerWhenLocationRegisterUrl (String postLocationUrl) {
		// Auto-register on and accuracy of 60 or less posts directly; otherwise the user confirms
		// in LocationConfirmActivity.
		if (getConfig().isAutoRegisterSettingON() && ((ValdefenApplication)getApplication()).getNowAccuracy() <= 60) {
			sendLocations(postLocationUrl, true /* onForeground */);
		} else {
			startActivityForLocationConfirm(postLocationUrl, null /* guestCheckinInfo (usualCase) */);
		}
	}

	/*
	 * public
	 */
	public boolean onClickOtherSchemeLink(WebView view, String url) {

		// Consumes every URL it receives. Payment links start billing with their productId and
		// keep the return URL, name, id and current page only if billing started; "tel:" opens the
		// dialer; anything else goes to a VIEW intent, and a missing handler is only logged.
		if (url.startsWith("colosangokujs://payment/")) {
			Uri uri = Uri.parse(url);
			String productId = uri.getQueryParameter("productId");
			if (productId != null) {

				if(inappbillingStart(productId)) {
					mPaymentReturnUrl = uri.getQueryParameter("returnUrl");
					mPaymentProductName = uri.getQueryParameter("productName");
					mPaymentProductId = productId;
					mPaymentCurrentUrl = view.getUrl();
				}
			}
			return true;
		}else if( url.startsWith("tel:") ){
			// 電話への対応.
			startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
			return true;
		}

		// インテントを発行
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Dismisses the loading panel as a side effect, reads asset error.html with its lines joined
	 * without line breaks, and fills in the failing URL and start URL placeholders; a read failure
	 * yields whatever was read, possibly "".
	 */
	private String getErrorPageHtml(WebView webView, int errorCode, String failingUrl) {
		this.handler.post(new Runnable() { public void run() { loadingPanel.dismissLoadingPanel(); } });
		AssetManager assets = getResources().getAssets();
		StringBuilder builder = new StringBuilder();
		BufferedReader bufferedReader = null;
		InputStream inputStream = null;
		try {
			inputStream = assets.open("error.html");
			bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
			String nextLine = "";
			while ((nextLine = bufferedReader.readLine()) != null) {
				builder.append(nextLine);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {
				}
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
		}
		// Replace ERRORURL
		return builder.toString()
				.replace("%ERRORURL%", failingUrl)
				.replace("%TOPURL%",		getConfig().getUrlOfStart());
	}

	private void cancelAsyncTasks() {
		cancelPageFinishedTask();
		cancelPostLocationAsyncTask();
	}

	private void cancelPageFinishedTask() {
		if (pageFinishedAsync != null) {
			pageFinishedAsync.cancel(true);
		}
	}

	private HashMap<String, Location> getLocations() {
		return ((ValdefenApplication) getApplication()).getLocations();
	}

	private void startLocationMeasurement() {
		// Success and missing permission return quietly; other outcomes show one dialog whose
		// settings button opens the app preference screen when the result is the without-network
		// start, and the system location settings otherwise.
		int result = ((ValdefenApplication) getApplication()).startLocationMeasurement();
		if (result == ValdefenApplication.LOCATION_STARTED || result == ValdefenApplication.LOCATION_ERROR_NO_PERMISSION) {
			return;
		}

		int neutralButtonTextId = R.string.cancel;
		int titleId = R.string.location_error_title;
		int iconId = R.drawable.ic_dialog_error;
		String message;
		if (result == ValdefenApplication.LOCATION_ERROR_ALL_DISABLED) {
			String[] wording = getConfig().getLocationSettingWording();
			if (wording == null) {
				message = getString(R.string.cannot_access_location);
			} else {
				// When wording is configured, its first two entries fill the format placeholders
				// of the message.
				message = String.format(getString(R.string.cannot_access_location2), wording[0], wording[1]);
			}
		} else if (result == ValdefenApplication.LOCATION_ERROR_PROVIDER_MISSING) {
			message = getString(R.string.required_both_location_provider);
		} else {
			iconId = R.drawable.ic_dialog_info;
			titleId = R.string.location_error_more;
			neutralButtonTextId = R.string.location_continue;
			message = getString(result == ValdefenApplication.LOCATION_STARTED_WITHOUT_GPS ? R.string.cannot_access_location3 : R.string.cannot_access_location4);
		}

		final Intent settingsIntent = (result == ValdefenApplication.LOCATION_STARTED_WITHOUT_NETWORK)
				? new Intent(this, ValdefenPreferenceActivity.class)
				: new Intent("android.settings.LOCATION_SOURCE_SETTINGS");

		dismissDialogOnStartLocation();
		dialogOnStartLocation = new AlertDialog.Builder(this)
				.setTitle(titleId)
				.setMessage(message)
				.setIcon(iconId)
				.setCancelable(true)
				.setNeutralButton(neutralButtonTextId, null)
				.setPositiveButton(R.string.location_settings, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startActivity(settingsIntent);
						dialog.dismiss();
					}
				})
				.create();
		dialogOnStartLocation.show();
	}

	/**
	 * Not cancelable; retry forces a cookie refresh and reloads the current page.
	 */
	private void showLocationRetryDialog() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.dialog_title_location_retry)
				.setIcon(R.drawable.ic_dialog_info)
				.setMessage(R.string.dialog_message_location_retry)
				.setCancelable(false)
				.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						setAuthenticationCookies();
						dialog.dismiss();
						mWebView.reload();
					}
				})
				.show();
	}

	private void setAuthenticationCookies() {
		setAuthenticationCookies(true /* force */);
	}

	/**
	 * Non-forced calls within 300,000 ms of the last write are skipped; e.g. last at t, a call at
	 * t + 120,000 is skipped and one at t + 300,000 proceeds. The token is written for the domain
	 * and, on API 11+, again for the dot-prefixed domain; debug cookies are added only in debug
	 * builds.
	 */
	private void setAuthenticationCookies(boolean force) {
		long time = System.currentTimeMillis();
		if (!force && time - lastUpdateAuthenticationCookies < LAST_UPDATE_AUTH_COOKIES_MAX_INTERVAL) {
			return;
		} else {
			lastUpdateAuthenticationCookies = time;
		}

		String token = getConfig().generateToken();
		setCookie(getConfig().getCookieWebBaseAppDomain(), getConfig().getWebBaseAppAndroidTokenCookieName(), token);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { // API_LEVEL: 11
			// 先頭に . をつけたドメインにも同じ token をセットする
			String domain = getConfig().getCookieWebBaseAppDomain();
			if ( !domain.startsWith(".") ) {
				domain = "." + domain;
			}
			setCookie(domain, getConfig().getWebBaseAppAndroidTokenCookieName(), token );
		}

		if (Config.debuggable) {
			try {
				String checkKey = "lhmovdkjedd," + String.valueOf(time);
				checkKey = Crypto.encryptMD5(checkKey);
				setCookie(getConfig().getCookieDomain(), "_dyhsiuj", checkKey);
			} catch (Exception e) {
				e.printStackTrace();
			}
			setCookie(getConfig().getCookieDomain(), "_yomr", String.valueOf(time));
		}

		if(Config.isAppDebug){
			setCookie(getConfig().getCookieDomain(), "apdebug", "1");
		}
	}

	/**
	 * One guest post at a time. Measurement is stopped before the location count is checked, so an
	 * empty result also leaves measurement stopped.
	 */
	private int startPostLocationAsGuestAsyncTask(String appId, String guestUserId, String time, String hash ){
		if (this.mPostLocationAsGuestAsyncTask != null) {
			return POST_LOCATION_IS_RUNNING;
		}

		stopLocationMeasurement();

		String urlPostLocation = getConfig().getUrlOfGuestCheckInPost();
		HashMap<String, Location> locations = ((ValdefenApplication)getApplication()).getLocations();
		if (locations.size() == 0) {
			return POST_LOCATION_NO_LOCATIONS;
		}

		mPostLocationAsGuestAsyncTask = new PostLocationAsGuestAsyncTask(this, urlPostLocation, locations, appId, guestUserId, time, hash);
		mPostLocationAsGuestAsyncTask.setDelegate(this);
		mPostLocationAsGuestAsyncTask.execute((Void[])null);

		return POST_LOCATION_OK;
	}

	/**
	 * Success passes the result, time and hash to Sangoku.onGuestCheckin as in the guest confirm
	 * path; null shows an error dialog. Either way the field is cleared so a new check-in can
	 * start.
	 */
	@Override
	public void onPostLocationAsGuest(String postResult) {
		if (postResult != null) {
			String time = Long.toString(System.currentTimeMillis()/1000L);
			String hash = StringUtil.generateHashByJoiningColon(Crypto.getGuestSeed(), new String[]{postResult, time});
			String url = "javascript:("
					+ "function(){"
					+ "if( Sangoku != null && typeof Sangoku == 'object' && typeof Sangoku.onGuestCheckin == 'function' ){"
					+ "Sangoku.onGuestCheckin(\"" + postResult.replace("\"", "\\\"") + "\", \"" + time + "\", \"" + hash + "\");"
					+ "} "
					+ "})();";
			loadUrl(url);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.checkin_error_title)
					.setMessage(R.string.checkin_error_message)
					.setPositiveButton(R.string.ok, null);
			DialogUtil.show(builder);
		}
		mPostLocationAsGuestAsyncTask = null;
	}

	private void cancelPostLocationAsGuestAsyncTask() {
		if (mPostLocationAsGuestAsyncTask != null) {
			mPostLocationAsGuestAsyncTask.cancel(true /* mayInterruptIfRunning */);
			mPostLocationAsGuestAsyncTask = null;
		}
	}

	private void startPostLocationAsyncTask(String postLocationUrl, HashMap<String, Location> locations) {
		postLocationAsyncTask = new PostLocationAsyncTask(this, postLocationUrl, locations);
		postLocationAsyncTask.setDelegate(this);
		postLocationAsyncTask.execute((Void[])null);
	}

	private void cancelPostLocationAsyncTask() {
		if (postLocationAsyncTask != null) {
			postLocationAsyncTask.cancel(true);
		}
	}

	/**
	 * Calls from bridge or timer threads are posted to the handler; on the UI thread the WebView
	 * is used directly.
	 */
	private void loadUrl(final String url) {
		if (isUiThread()) {
			mWebView.loadUrl(url);
		} else {
			handler.post(new Runnable() {
				public void run() {
					mWebView.loadUrl(url);
				}
			});
		}
	}

	private void loadDataWithBaseURL(final String baseUrl, final String data, final String mimeType,
			final String encoding, final String historyUrl) {
		if (isUiThread()) {
			mWebView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
		} else {
			handler.post(new Runnable() {
				public void run() {
					mWebView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding,
							historyUrl);
				}
			});
		}
	}

	private void clearCache(final boolean includeDiskFiles) {
		if (isUiThread()) {
			mWebView.clearCache(includeDiskFiles);
		} else {
			handler.post(new Runnable() {
				public void run() {
					mWebView.clearCache(includeDiskFiles);
				}
			});
		}
	}

	/**
	 * Thread-routing wrapper around doSetLayerType, like loadUrl.
	 */
	private void setLayerType(final int layerType) {
		if (isUiThread()) {
			doSetLayerType(layerType);
		} else {
			handler.post(new Runnable() {
				@Override
				@TargetApi(11)
				public void run() {
					doSetLayerType(layerType);
				}
			});
		}
	}

	/*
	 * WebView#getLayerType()
	 */
	private int doGetLayerType() {
		// Reads getLayerType by reflection and falls back to 0 when the method is missing or
		// fails.
		Method method;
		try {
			method = mWebView.getClass().getMethod("getLayerType");
		} catch (Exception e) {
			return 0;
		}
		Integer value;
		try {
			value = (Integer) method.invoke(mWebView);
		} catch (Exception e) {
			return 0;
		}
		return value == null ? 0 : value;
	}

	/* WebView#setLayerType(int layerType, Paint paint) */
	private void doSetLayerType(final int layerType) {
		// Calls setLayerType(int, Paint) by reflection with a null Paint; any failure leaves the
		// layer type unchanged.
		Method method;
		try {
			method = mWebView.getClass().getMethod("setLayerType", int.class, Paint.class);
		} catch (Exception e) {
			return;
		}
		try {
			method.invoke(mWebView, layerType, null);
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * On the UI thread reads and caches the live URL; elsewhere returns the cache. If the cache is
	 * still null, a refresh is posted, so an early off-thread call returns null and later ones see
	 * the URL.
	 */
	private String getUrl() {
		final String url;
		if (isUiThread() && mWebView != null) {
			url = mWebView.getUrl();
			mUrlString = url;
		} else {
			url = mUrlString;
		}
		if (mUrlString == null) {
			handler.post(new Runnable() {
				public void run() {
					doGetUrl();
				}
			});
		}
		return url;
	}

	private void doGetUrl() {
		if (mWebView != null) {
			mUrlString = mWebView.getUrl();
		}
	}

	private boolean isUiThread() {
		return Thread.currentThread().equals(getMainLooper().getThread());
	}

	/**
	 * Case-insensitive exact match or dot-suffix match; e.g. "A.Sample.Test" matches "sample.test"
	 * but "xsample.test" does not.
	 */
	private static boolean isHostInDomain(String host, String domain) {
		String h = host.toLowerCase(java.util.Locale.US);
		return h.equals(domain) || h.endsWith("." + domain);
	}

	private void cancelTouchDowning() {
		if( mTouchDownTimer != null ){
			mTouchDownTimer.cancel();
			mTouchDownTimer = null;
		}
		mTouchDowning = false;
	}

	/**
	 * The second half of the launch rendezvous; synchronized on the same monitor as the splash
	 * completion block.
	 */
	public synchronized void onUnityInitComplete(){
		if (mIsCompletedInitialization) {
			StartActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					loadUrlInLaunch();
				}
			});
		} else {
			mIsCompletedInitialization = true;
		}
	}

	/**
	 * Returns the SoundPool stream id (SoundPool uses 0 for a failed play) or a negative code.
	 * Volume is fixed at 0.7 on both channels, and playMode is SoundPool's loop count: 0 plays
	 * once, -1 loops forever.
	 */
	public int playSE(int slotId, int playMode) {
		System.out.println("StartActivity.playSound(" + slotId + ", " + playMode + ")");
		if(!isRunning){
			return PLAY_SE_RESULT_ERROR;
		}

		if (slotId < 0 || slotId >= MAX_SLOT_ID) {
			return PLAY_SE_RESULT_ERROR;
		}

		int soundId = mSounds[slotId];
		if (soundId == -1) {
			return PLAY_SE_RESULT_ERROR; // loadされていないのでplayしない
		}

		if (mSoundPool == null) {
			return PLAY_SE_RESULT_SOUNDPOOL_NOT_FOUND;
		}
		int streamId = mSoundPool.play(soundId, /*leftVolume*/0.7f, /*rightVolume*/0.7f, /*priority*/0, playMode/*0(なし), -1(forever)*/, /* rate(std) = 1.0f*/1.0f);
		return streamId; // SoundPoolの streamId
	}

	public void stopSE(int streamId) {
		System.out.println("StartActivity.stopSound(" + streamId + ")");
		// Negative error codes from playSE are ignored, so a failed play result can be passed back
		// safely.
		if (streamId == PLAY_SE_RESULT_SOUNDPOOL_NOT_FOUND || streamId == PLAY_SE_RESULT_ERROR) {
			return;
		}
		if (mSoundPool != null) {
			mSoundPool.stop(streamId);
		}
	}

	/**
	 * Music plays in Unity: the message is "name,volume,loop,renewal,", e.g. "title,1.000000,1,0,"
	 * in an English locale. The current-track fields are updated on the UI thread, and true is
	 * returned before Unity receives anything.
	 */
	public boolean playBGM(final String name, int repeat, final boolean loop, final boolean renewal) {
		// BGM は Unity 側で再生する
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String msg = String.format("%s,%f,%d,%d,", name, 1.0f, loop ? 1 : 0, renewal ? 1 : 0);
				mnowPlayBgmId = name;
				mnowPlayLoop = loop;

				UnityPlayer.UnitySendMessage("SceneManager", "PlayBGM", msg);
			}
		});
		return true;
	}

	public boolean stopBGM() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				UnityPlayer.UnitySendMessage("SceneManager", "StopBGM", "");
			}
		});
		return true;
	}

	private boolean inappbillingStart(final String productId) {
		if(mValdefenIabController.checkInappbillingV3Supported()) {
			return mValdefenIabController.inappbillingV3Start(productId);
		}
		return false;
	}

	public void notifyPurchasedFromIABV3(final String productId, final String productName) {
		mPaymentProductName = productName;
		mPaymentProductId = productId;
		notifyPurchasedImpl();
	}

	/**
	 * Calls Sangoku.onPurchaseResponse(0, id, name) using the stored purchase fields.
	 */
	public void notifyErrorPurchasedFromIABV3() {
		String url = getAppJavascriptCodeString("onPurchaseResponse", "0" +", "
				+ "\""	+ mPaymentProductId + "\""	+ ", " + "\""	+ mPaymentProductName + "\"");
		loadUrl(url);
	}

	private void notifyPurchasedImpl() {
		String returnUrl = getConfig().getUrlOfInAppBillingSuccess();
		if (returnUrl == null) {	// 異常系
			return;
		}
		String requestParams = "";
		if (mPaymentProductName != null) {
			requestParams = "productName=" + Uri.encode(mPaymentProductName);
		}
		if (mPaymentProductId != null) {
			requestParams += ((requestParams != null) ? "&" : "");
			requestParams += "productId=" + Uri.encode(mPaymentProductId);
		}

		returnUrl = returnUrl + "?" + requestParams;

		// When this process reports background or service importance, the page is not notified.
		ActivityManager am = (ActivityManager) getSystemService (Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> applicationProcessInfoList = am.getRunningAppProcesses();
		boolean background = false;
		if (applicationProcessInfoList != null) {
			for (ActivityManager.RunningAppProcessInfo p : applicationProcessInfoList) {
				if (getApplicationInfo().processName.equals(p.processName)) {
					if (p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND ||
							p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE) {
						background = true;
					}
				}
			}
		}

		// The page is also not notified when it is no longer the page the purchase started from,
		// compared by exact URL string.
		boolean differentUrlPurchased = false;
		if (!background && mWebView != null) {
			String urlString = getUrl();
			if (urlString != null && mPaymentCurrentUrl != null) {
				if (!mPaymentCurrentUrl.equals(urlString)) {
					// 購入を開始したページと異なるページを表示中
					differentUrlPurchased = true;
				}
			}
		}

		if (!background && !differentUrlPurchased) {
			// Calls Sangoku.onPurchaseResponse(1, id, name).
			String url = getAppJavascriptCodeString("onPurchaseResponse", "1" +", "
					+ "\""	+ mPaymentProductId + "\""	+ ", " + "\""	+ mPaymentProductName + "\"");
			loadUrl(url);
		}
	}

	/**
	 * Hides the WebView after the delay in changeUnityView, dismisses the panel openUnityView
	 * showed, and passes the escaped JSON to Sangoku.onOpenUnityView.
	 */
	public void openUnityViewComplete(final String json) {
	    runOnUiThread(new Runnable() {
	    	@Override
	    	public void run() {
				changeUnityView();
				loadingPanel.dismissLoadingPanel();
				String queueUrl = "javascript:("
						+ "function(){"
						+ "if( Sangoku != null && typeof Sangoku == 'object' && typeof Sangoku.onOpenUnityView == 'function' ){"
						+ "Sangoku.onOpenUnityView(\"" + StringUtil.translateEscapedString(json) + "\");"
						+ "} "
						+ "})();";
				loadUrl(queueUrl);
	    	}
	    });
	}

	/**
	 * Does nothing unless the Unity container is attached. The WebView is hidden 300 ms later
	 * unless changeWebView ran in between; isUnityViewOpened reports false until the hide happens.
	 */
	public void changeUnityView(){
		if(!isUnityViewContainLayout()) {
			return;
		}
		mIsChangeUnityView = true;

		// 300msec後にWebViewを消す
		handler.postDelayed(new Runnable() {
			public void run() {
				if(mIsChangeUnityView){
					mIsChangeUnityView = false;
					mWebView.setVisibility(View.INVISIBLE);
				}
			}
		}, 300);
	}

	/**
	 * Shows the WebView immediately and cancels a pending delayed hide.
	 */
	public void changeWebView(){
		if(!isUnityViewContainLayout()) {
			return;
		}

		mWebView.setVisibility(View.VISIBLE);
		mIsChangeUnityView = false;
	}

	/**
	 * Only double quotes in the JSON are escaped before it is passed to
	 * Sangoku.onUnityViewCallback.
	 */
	public void unityViewCallback (final String json) {
		runOnUiThread(new Runnable() {
			public void run() {
			String queueUrl = "javascript:("
					+ "function(){"
					+ "if( Sangoku != null && typeof Sangoku == 'object' && typeof Sangoku.onUnityViewCallback == 'function' ){"
					+ "Sangoku.onUnityViewCallback(\"" + json.replace("\"", "\\\"") + "\");"
					+ "} "
					+ "})();";
			loadUrl(queueUrl);
			}
		});
	}

	/**
	 * Only when open: tells Unity to close and shows the WebView at once; Unity later reports back
	 * through closeUnityViewComplete.
	 */
	public void closeUnityViewRequest()
	{
		if(isUnityViewOpened()) {
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					UnityPlayer.UnitySendMessage("SceneManager", "CloseUnityView", "");
					changeWebView();
				}
			});
		}
	}


	/**
	 * Restores the back-key behaviour Unity passes back, shows the WebView, dismisses the panel
	 * and hands the result to Sangoku.onCloseUnityView.
	 */
	public void closeUnityViewComplete(final String result,int backButtonActionType)
	{
		this.mBackButtonActionType = backButtonActionType;
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				changeWebView();
				loadingPanel.dismissLoadingPanel();
				String functionArg = "\"" + StringUtil.translateEscapedString(result) + "\"";
				String url = getUnityJavascriptCodeString("onCloseUnityView", functionArg);
				loadUrl(url);

				closeOptionsMenu();
			}
		});
	}

	private void removeUnityLayout()
	{
		if(isUnityViewContainLayout()) {
			mRootLayout.removeView(mUnityLayout);
		}
	}

	/**
	 * Blocking HTTP download of the frame image on the calling thread; any IOException gives null,
	 * which clears the frame foreground.
	 */
	private Drawable getDrawable(String urlstring)
	{
		Drawable drawable = null;
		try {
			URL url = new URL(urlstring);

			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			c.setDoInput(true);
			c.connect();
			InputStream is = c.getInputStream();

			drawable = Drawable.createFromStream(is, "");
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return drawable;
	}


	/**
	 * Re-adds the container on top of the root's other children (the Bottom variant inserts at
	 * index 0) and resumes the player; already attached means no change.
	 */
	public void addUnityViewToLayout(FrameLayout.LayoutParams params)
	{
		if(isUnityViewContainLayout()){
			return;
		}

		if( params != null ) {
			mRootLayout.addView(mUnityLayout,params);
		}else{
			mRootLayout.addView(mUnityLayout);
		}

		if(mUnityPlayer != null)
			mUnityPlayer.resume();
	}

	public void addUnityViewToLayoutBottom(FrameLayout.LayoutParams params){
		if(isUnityViewContainLayout())
			return;

		if( params != null ) {
			mRootLayout.addView(mUnityLayout, 0, params);
		}else{
			mRootLayout.addView(mUnityLayout,0);
		}

		if(mUnityPlayer != null)
			mUnityPlayer.resume();
	}

	public Boolean isUnityViewContainLayout(){
		if(mRootLayout == null || mUnityLayout == null)
			return false;
		return  mRootLayout.indexOfChild(mUnityLayout) != -1;
	}

	/**
	 * Open means the container is attached and the WebView has been hidden.
	 */
	public Boolean isUnityViewOpened(){
		return (isUnityViewContainLayout() && mWebView.getVisibility() == View.INVISIBLE);
	}

	public int getVersionCode(){
		return getConfig().getVersionCode();
	}

	public String getBaseUrl(){
		return getConfig().getBaseUrl();
	}

	public String getImageBaseUrl(){
		return getConfig().getImageBaseUrl();
	}

	/**
	 * Hands Unity's JSON to Sangoku.onReceiveJsonDataFromUnity as one escaped string argument.
	 */
	public void sendJsonDataToServer(final String json){
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				String functionArg = "\"" + StringUtil.translateEscapedString(json) + "\"";
				String url = getUnityJavascriptCodeString("onReceiveJsonDataFromUnity", functionArg);
				loadUrl(url);
			}
		});
	}

	private String getAppJavascriptCodeString(String jsMethodName, String functionArgumentsString) {
		return getJavascriptCodeString(jsMethodName, functionArgumentsString, JAVASCRIPT_OBJECT_NAME);
	}

	private String getUnityJavascriptCodeString(String jsMethodName, String functionArgumentsString) {
		return getJavascriptCodeString(jsMethodName, functionArgumentsString, JAVASCRIPT_UNITY_OBJECT_NAME);
	}

	/*
		例:
		objectName == JAVASCRIPT_OBJECT_NAME,
		jsMethodName == "onReceiveJsonData",
		functionArgumentsString == "\"abc\"" // 文字列そのものなので、引数1個のケースでも、functionArgumentsString == "123" NG != "\"123\"" OK となる.
	*/
	private String getJavascriptCodeString(final String jsMethodName, final String functionArgumentsString, final String objectName) {
		// Example: object "Sangoku", method "onX", arguments "\"abc\"" gives
		// javascript:(function(){if( Sangoku != undefined && Sangoku != null && typeof Sangoku ==
		// 'object' && typeof Sangoku.onX == 'function' ){Sangoku.onX("abc");} })(); a null
		// argument string calls with no arguments.
		String argString = (functionArgumentsString == null)? "" : functionArgumentsString;
		StringBuilder sb = new StringBuilder();
		sb.append("javascript:(" + "function(){"
				+ "if( " + objectName + " != undefined && " + objectName + " != null && typeof " + objectName +" == 'object'"
				+" && typeof " + objectName + "." + jsMethodName + " == 'function' )"
				+ "{");
		sb.append(objectName + "." + jsMethodName);
		sb.append("(" + argString + ");");
		sb.append("} " + "})();");
		return sb.toString();
	}

	// 指定秒数後に通知を出すアラームを設定
	public void setNotificationAlarm(final int id , int timeSecond , final String subject , final String message , final String url){
		// Any alarm under the same id is cancelled first, then one fires at now + timeSecond (e.g.
		// 600 -> ten minutes) with RTC_WAKEUP. The id is the PendingIntent request code, so one
		// alarm per id, and FLAG_UPDATE_CURRENT replaces the extras.
		cancelNotificationAlarm(id);

		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.SECOND , timeSecond);

		final Intent intent = new Intent(this, NotificationAlarmReceiver.class);
		intent.putExtra("SUBJECT", subject);
		intent.putExtra("MESSAGE",message);
		intent.putExtra("URL", url);
		final PendingIntent sender = PendingIntent.getBroadcast(this,id, intent,PendingIntent.FLAG_UPDATE_CURRENT);

		mAlarmMng.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
	}

	/**
	 * The PendingIntent matches the scheduled one by component and request code, not extras, so
	 * the id alone identifies the alarm to cancel.
	 */
	public void cancelNotificationAlarm(final int id){
		final Intent intent = new Intent(this, NotificationAlarmReceiver.class);
		final PendingIntent sender = PendingIntent.getBroadcast(this,id, intent,PendingIntent.FLAG_UPDATE_CURRENT);
		mAlarmMng.cancel(sender);
	}

	/**
	 * WebView の JavaScript から呼び出されるインターフェース
	 */
	private class JavascriptInterface {

		/** 表示中のページが許可されたドメインかどうか */
		private boolean isValdefenDomain() {
			// Bridge methods run on a WebView thread and post UI work; most return a neutral value
			// (false, null, "" or -1) when this check fails. An empty URL passes, as before the
			// first load; a URL without a host passes only for bundled asset files; otherwise the
			// host must be in one of three listed domains.
			String url = getUrl();
			if (TextUtils.isEmpty(url)) {
				return true;
			}
			String host = Uri.parse(url).getHost();
			if (host == null) {
				return url.startsWith("file:///android_asset/");
			}
			return isHostInDomain(host, "studio.example") || isHostInDomain(host, "shortlink.example") || isHostInDomain(host, "studio-corp.example");
		}

		/**
		 * Recomputes the hash of the current token cookie and the given time with the guest seed,
		 * and forces a cookie refresh only when it equals the supplied hash.
		 */
		@android.webkit.JavascriptInterface
		public void updateAuthenticationCookie(String hash, int time) {
			if (!isValdefenDomain()) {
				return;
			}
			String cookie = getCookie(getConfig().getCookieWebBaseAppDomain(), getConfig().getWebBaseAppAndroidTokenCookieName());
			if (StringUtil.generateHashByJoiningColon(Crypto.getGuestSeed(), new String[]{cookie, String.valueOf(time)}).equals(hash)) {
				setAuthenticationCookies();
			}
		}

		@android.webkit.JavascriptInterface
		public void setDevicePixcelRatio(float ratio) {
			if (!isValdefenDomain()) {
				return;
			}
			getConfig().setDevicePixcelRatio(ratio);
		}

		/**
		 * The isShown test gives a cheap early exit off-thread; the actual show is posted, and
		 * when it reports the panel shown, a throttled cookie refresh follows.
		 */
		@android.webkit.JavascriptInterface
		public void showLoadingPanel() {
			if (!isValdefenDomain()) {
				return;
			}
			if (loadingPanel.isShown()) {
				return;
			}
			handler.post(new Runnable() {
				public void run() {
					if (loadingPanel.showLoadingPanel(R.string.loading)) {
						setAuthenticationCookies(false);
					}
				}
			});
		}

		@android.webkit.JavascriptInterface
		public void dismissLoadingPanel() {
			if (!isValdefenDomain()) {
				return;
			}
			if (!loadingPanel.isShown()) {
				return;
			}
			handler.post(new Runnable() {
				public void run() {
					loadingPanel.dismissLoadingPanel();
				}
			});
		}

		/**
		 * Returns one of the POST_LOCATION codes; the result arrives later through
		 * Sangoku.onGuestCheckin or an error dialog.
		 */
		@android.webkit.JavascriptInterface
		public int doGuestCheckin(String appId, String guestUserId, String time, String hash) {
			if (!isValdefenDomain()) {
				return POST_LOCATION_NO_LOCATIONS;
			}
			return startPostLocationAsGuestAsyncTask(appId, guestUserId, time, hash);
		}

		/**
		 * The key must equal the MD5 of the configured check key, a dot and the current page's
		 * host; any parse or hash failure rejects it.
		 */
		private boolean checkLocationKey(String key) {
			if (!isValdefenDomain()) {
				return false;
			}
			if (key == null) {
				return false;
			}
			String urlString = getUrl();
			if (urlString == null) {
				return false;
			}
			String host;
			try {
				host = new URI(urlString).getHost();
			} catch (URISyntaxException e) {
				e.printStackTrace();
				return false;
			}
			String locationCheckKey = getConfig().getLocationCheckKey();
			String expected;
			try {
				expected = Crypto.encryptMD5(locationCheckKey + "." + host);
			} catch (Exception e) {
				e.printStackTrace();
				expected = null;
			}
			return expected != null && expected.equals(key);
		}

		/**
		 * Returns {"latitude","longitude","time"} of the latest fix, or null without a fix or a
		 * valid key.
		 */
		@android.webkit.JavascriptInterface
		public String getLocation(String key) {
			if (!isValdefenDomain()) {
				return null;
			}
			if (!checkLocationKey(key)) {
				return null;
			}
			Location latestLocation = ((ValdefenApplication) getApplication()).getLatestLocation();
			if (latestLocation != null) {
				try {
					JSONObject json = new JSONObject();
					json.put("latitude", latestLocation.getLatitude());
					json.put("longitude", latestLocation.getLongitude());
					json.put("time", latestLocation.getTime());
					return json.toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		/**
		 * Bounds-checked; the slot's previous sound is unloaded first, and true means the load was
		 * requested, since SoundPool loads asynchronously.
		 */
		@android.webkit.JavascriptInterface
		public boolean loadSound(int slotId, String soundName) {
			if (!isValdefenDomain()) {
				return false;
			}
			if (TextUtils.isEmpty(soundName)) {
				return false;
			}
			if (slotId < 0 || slotId >= MAX_SLOT_ID) {
				return false;
			}
			if (mSounds[slotId] != -1) {
				unloadSound(slotId);
			}
			int resId = getResources().getIdentifier(soundName, "raw", getPackageName());
			if (resId == 0) {
				return false;
			}
			mSounds[slotId] = mSoundPool.load(StartActivity.this, resId, 1);
			return true;
		}

		/**
		 * Calls this interface's own unloadSound for each slot, so each call passes the host check
		 * again; unlike the activity method, the pool itself stays alive.
		 */
		@android.webkit.JavascriptInterface
		public boolean unloadAllSounds() {
			if (!isValdefenDomain()) {
				return false;
			}
			for (int i = 0; i < MAX_SLOT_ID; i++) {
				unloadSound(i);
			}
			return true;
		}

		/**
		 * Returns SoundPool's unload result; the slot is marked empty either way.
		 */
		@android.webkit.JavascriptInterface
		public boolean unloadSound(int slotId) {
			if (!isValdefenDomain()) {
				return false;
			}
			if (slotId < 0 || slotId >= MAX_SLOT_ID) {
				return false;
			}
			int soundId = mSounds[slotId];
			if (soundId == -1) {
				return false;
			}
			boolean result = mSoundPool.unload(soundId);
			mSounds[slotId] = -1;
			return result;
		}

		/**
		 * Sends "slot,volume,loop" to Unity, e.g. 3, 0.5, 0 -> "3,0.500000,0" in an English
		 * locale; true means only that the message was queued.
		 */
		@android.webkit.JavascriptInterface
		public boolean playSound(final int slotId, final float volume, final int loop) {
			if (!isValdefenDomain()) {
				return false;
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					UnityPlayer.UnitySendMessage("SceneManager", "PlaySE", String.format("%d,%f,%d", slotId, volume, loop));
				}
			});
			return true;
		}

		/**
		 * Prefers the CSS from the downloaded "default" bundle, then falls back to asset name +
		 * ".css"; lines are joined without breaks and trimmed, and a missing asset gives "".
		 */
		@android.webkit.JavascriptInterface
		public String loadCssFromAsset(String name) {
			if (!isValdefenDomain()) {
				return null;
			}
			String css = loadCssFromDlResource("default", name);
			if (css != null) {
				return css;
			}
			AssetManager assets = getResources().getAssets();
			StringBuilder builder = new StringBuilder();
			BufferedReader bufferedReader = null;
			InputStream inputStream = null;
			try {
				inputStream = assets.open(name + ".css");
				bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
				String nextLine;
				while ((nextLine = bufferedReader.readLine()) != null) {
					builder.append(nextLine);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (bufferedReader != null) {
					try {
						bufferedReader.close();
					} catch (IOException e) {
					}
				}
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
					}
				}
			}
			return builder.toString().trim();
		}

		/**
		 * Null when the bundle does not contain name + ".css"; otherwise the joined, trimmed text.
		 */
		@android.webkit.JavascriptInterface
		public String loadCssFromDlResource(String bundleName, String name) {
			if (!isValdefenDomain()) {
				return null;
			}
			String fileName = name + ".css";
			StringBuilder builder = new StringBuilder();
			InputStream inputStream = mInmemCacheController.getBundleInputStream(bundleName, fileName);
			if (inputStream == null) {
				return null;
			}
			BufferedReader bufferedReader = null;
			try {
				bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
				String nextLine;
				while ((nextLine = bufferedReader.readLine()) != null) {
					builder.append(nextLine);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (bufferedReader != null) {
					try {
						bufferedReader.close();
					} catch (IOException e) {
					}
				}
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
			return builder.toString().trim();
		}

		@android.webkit.JavascriptInterface
		public String getDlResourceList() {
			if (!isValdefenDomain()) {
				return "";
			}
			return mInmemCacheController.getBundleResourceList();
		}

		/**
		 * Empty or null URLs are ignored.
		 */
		@android.webkit.JavascriptInterface
		public void openWithBrowser(String url) {
			if (!isValdefenDomain()) {
				return;
			}
			if (url != null && url.length() != 0) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			}
		}

		@android.webkit.JavascriptInterface
		public boolean playBgm(String bgmId, boolean loop, int volume) {
			if (!isValdefenDomain()) {
				return false;
			}
			return playBGM(bgmId, 0, loop, false);
		}

		@android.webkit.JavascriptInterface
		public boolean playBgm(String bgmId, boolean loop, int volume, boolean renewal) {
			if (!isValdefenDomain()) {
				return false;
			}
			return playBGM(bgmId, 0, loop, renewal);
		}

		@android.webkit.JavascriptInterface
		public boolean playBgmWithSeek(String bgmId, boolean loop, int volume, int seekPosition, boolean renewal) {
			if (!isValdefenDomain()) {
				return false;
			}
			return playBGM(bgmId, seekPosition, loop, renewal);
		}

		/**
		 * Seeks the activity's own MediaPlayer, not the Unity player.
		 */
		@android.webkit.JavascriptInterface
		public boolean seekBgm(int position) {
			if (!isValdefenDomain()) {
				return false;
			}
			return seekMediaPlayer(position);
		}

		@android.webkit.JavascriptInterface
		public boolean stopBgm() {
			if (!isValdefenDomain()) {
				return false;
			}
			return stopBGM();
		}

		/**
		 * Clears the WebView cache including disk files, routed to the UI thread.
		 */
		@android.webkit.JavascriptInterface
		public void cacheClear() {
			if (!isValdefenDomain()) {
				return;
			}
			clearCache(true);
		}

		/**
		 * A missing package shows up as NameNotFoundException and yields false.
		 */
		@android.webkit.JavascriptInterface
		public boolean isAppInstalled(String packageName) {
			if (!isValdefenDomain()) {
				return false;
			}
			if (packageName == null) {
				return false;
			}
			PackageManager packageManager = getPackageManager();
			try {
				if (packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES) != null) {
					return true;
				}
			} catch (PackageManager.NameNotFoundException e) {
			}
			return false;
		}

		@android.webkit.JavascriptInterface
		public boolean copyToClipboard(String text) {
			if (!isValdefenDomain()) {
				return false;
			}
			ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			if (clipboardManager == null) {
				return false;
			}
			try {
				clipboardManager.setText(text);
				return true;
			} catch (Exception e) {
				return false;
			}
		}

		/**
		 * Returns "" when the check fails or the service is missing, and null when the clipboard
		 * is empty.
		 */
		@android.webkit.JavascriptInterface
		public String getTextFromClipboard() {
			if (!isValdefenDomain()) {
				return "";
			}
			ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			if (clipboardManager == null) {
				return "";
			}
			CharSequence text = clipboardManager.getText();
			return (text == null) ? null : text.toString();
		}

		/**
		 * Any failure, such as no app accepting plain text, is swallowed.
		 */
		@android.webkit.JavascriptInterface
		public void shareString(String text) {
			if (!isValdefenDomain()) {
				return;
			}
			try {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
			} catch (Exception e) {
			}
		}

		/**
		 * Only the expected key gets an answer. The id falls back from device id to SIM serial,
		 * subscriber id and line number, taking the first non-empty one; it is combined with the
		 * key, hashed, prefixed "1:" and encrypted, and any failure gives "".
		 */
		@android.webkit.JavascriptInterface
		public String getUniqueId(String key) {
			if (!isValdefenDomain()) {
				return "";
			}
			if (TextUtils.isEmpty(key) || !key.equals("e87e03526ab")) {
				return "";
			}
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			if (telephonyManager == null) {
				return "";
			}
			String deviceId = telephonyManager.getDeviceId();
			if (TextUtils.isEmpty(deviceId)) {
				deviceId = telephonyManager.getSimSerialNumber();
			}
			if (TextUtils.isEmpty(deviceId)) {
				deviceId = telephonyManager.getSubscriberId();
			}
			if (TextUtils.isEmpty(deviceId)) {
				deviceId = telephonyManager.getLine1Number();
			}
			try {
				return Crypto.encrypt("1:" + Crypto.encryptMD5(deviceId + ":e87e03526ab"));
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}
		}

		/**
		 * Encrypts the getUniqueId result a second time, including an empty one.
		 */
		@android.webkit.JavascriptInterface
		public String getUniqueId2(String key) {
			if (!isValdefenDomain()) {
				return "";
			}
			String uniqueId = getUniqueId(key);
			try {
				return Crypto.encrypt(uniqueId);
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}
		}

		/**
		 * Same error page as the watchdog and load errors, after closing the Unity view.
		 */
		@android.webkit.JavascriptInterface
		public void loadErrorPage(String failingUrl) {
			if (!isValdefenDomain()) {
				return;
			}
			closeUnityViewRequest();
			loadDataWithBaseURL("file:///android_asset/", getErrorPageHtml(mWebView, 0, failingUrl), "text/html", "utf-8", failingUrl);
		}

		/** -1: 不明, 0: 未接続, 1: 接続中, 2: 接続済み */
		@android.webkit.JavascriptInterface
		public int getNetworkState() {
			// No active network gives -1; CONNECTED gives 2; CONNECTING, AUTHENTICATING, IDLE and
			// OBTAINING_IPADDR give 1; every other state gives 0.
			if (!isValdefenDomain()) {
				return -1;
			}
			NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			if (networkInfo == null) {
				return -1;
			}
			NetworkInfo.DetailedState state = networkInfo.getDetailedState();
			if (state == NetworkInfo.DetailedState.CONNECTED) {
				return 2;
			}
			if (state == NetworkInfo.DetailedState.CONNECTING
					|| state == NetworkInfo.DetailedState.AUTHENTICATING
					|| state == NetworkInfo.DetailedState.IDLE
					|| state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
				return 1;
			}
			return 0;
		}

		/**
		 * JSON array of {"name","key"} for each Google account, where key encrypts "1:<current
		 * millis>:<name>" and is "" if encryption fails.
		 */
		@android.webkit.JavascriptInterface
		public String getGoogleAccounts() {
			if (!isValdefenDomain()) {
				return "";
			}
			JSONArray array = new JSONArray();
			for (Account account : AccountManager.get(StartActivity.this).getAccountsByType("com.google")) {
				JSONObject json = new JSONObject();
				String key = "";
				try {
					key = Crypto.encrypt("1:" + String.valueOf(System.currentTimeMillis()) + ":" + account.name);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					json.put("name", account.name);
					json.put("key", key);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				array.put(json);
			}
			return array.toString();
		}

		@android.webkit.JavascriptInterface
		public String getBrand() {
			if (!isValdefenDomain()) {
				return "";
			}
			return Build.BRAND;
		}

		@android.webkit.JavascriptInterface
		public void locateControl(boolean start) {
			if (!isValdefenDomain()) {
				return;
			}
			if (start) {
				startLocationMeasurement();
			} else {
				stopLocationMeasurement();
			}
		}

		/**
		 * True means the delete was scheduled; the outcome reaches the page through
		 * onDeleteAllSync.
		 */
		@android.webkit.JavascriptInterface
		public boolean deleteAllInmem2() {
			if (!isValdefenDomain()) {
				return false;
			}
			if (mInmemCacheController == null) {
				return false;
			}
			handler.post(new Runnable() {
				public void run() {
					mInmemCacheController.deleteAllAsync(StartActivity.this, StartActivity.this);
				}
			});
			return true;
		}

		/**
		 * The bundle service calls here and in the next two methods are posted to the UI thread.
		 */
		@android.webkit.JavascriptInterface
		public void deleteBundleResources(final String bundleName) {
			if (!isValdefenDomain()) {
				return;
			}
			handler.post(new Runnable() {
				public void run() {
					InmemBundleDLService.startDeleteBundle(StartActivity.this, bundleName);
				}
			});
		}

		@android.webkit.JavascriptInterface
		public void deleteAllBundleResources() {
			if (!isValdefenDomain()) {
				return;
			}
			handler.post(new Runnable() {
				public void run() {
					InmemBundleDLService.startDeleteAllBundle(StartActivity.this);
				}
			});
		}

		@android.webkit.JavascriptInterface
		public void downloadBundleResource(final String url) {
			if (!isValdefenDomain()) {
				return;
			}
			handler.post(new Runnable() {
				public void run() {
					InmemBundleDLService.startBundleDL(StartActivity.this, url);
				}
			});
		}

		/**
		 * Returns {"time","hash"} with time in seconds and the hash of value and time under the
		 * game seed.
		 */
		@android.webkit.JavascriptInterface
		public String getAnotherString(String value) {
			if (!isValdefenDomain()) {
				return null;
			}
			String time = Long.toString(System.currentTimeMillis()/1000L);
			String hash = StringUtil.generateHashByJoiningColon(Crypto.getGameSeed(), new String[]{value, time});
			JSONObject json = new JSONObject();
			try {
				json.put("time", time);
				json.put("hash", hash);
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
			return json.toString();
		}

		/**
		 * Disabling with a positive timeout re-enables after timeoutSecond * 1000 ms (e.g. 5 ->
		 * 5000); each call cancels the previous timer. A disable without timeout lasts until the
		 * next onPageFinished.
		 */
		@android.webkit.JavascriptInterface
		public void setEnableHWHistoryBack(boolean enable, int timeoutSecond) {
			mEnableHWBackButton = enable;
			if (mHWBackWDT != null) {
				mHWBackWDT.cancel();
				mHWBackWDT.purge();
			}
			if (!enable && timeoutSecond > 0) {
				// 指定秒数後に強制的に有効にする
				mHWBackWDT = new Timer(true);
				mHWBackWDT.schedule(new TimerTask() {
					@Override
					public void run() {
						mEnableHWBackButton = true;
					}
				}, timeoutSecond * 1000);
			}
		}

		/**
		 * Null when no UUID exists or the stored value is the opt-out marker.
		 */
		@android.webkit.JavascriptInterface
		public String getTrackingUUID() {
			if (!isValdefenDomain()) {
				return null;
			}
			String uuid = TrackingUUID.getGeneratedUUID(StartActivity.this);
			if (uuid == null) {
				return null;
			}
			if (uuid.equals(TrackingUUID.getOptOutText())) {
				return null;
			}
			return uuid;
		}

		@android.webkit.JavascriptInterface
		public boolean optOutTrackingUUID() {
			if (!isValdefenDomain()) {
				return false;
			}
			return TrackingUUID.generateOptOutTrackingUUID();
		}

		@android.webkit.JavascriptInterface
		public void deleteOptOutTrackingUUID() {
			if (!isValdefenDomain()) {
				return;
			}
			TrackingUUID.deleteOptOutTrackingUUID();
		}

		@android.webkit.JavascriptInterface
		public void restoreInventory(boolean showDialog) {
			if (!isValdefenDomain()) {
				return;
			}
			mValdefenIabController.inappbillingV3Restore(showDialog);
		}

		/**
		 * This overload and the next two open Unity at the root's full size at the origin; the
		 * default back behaviour is BACK unless a type is given.
		 */
		@android.webkit.JavascriptInterface
		public boolean openUnityView(String json, String signature) {
			if (!isValdefenDomain()) {
				return false;
			}
			return StartActivity.this.openUnityView(json, signature, null, 0, 0, mRootLayout.getWidth(), mRootLayout.getHeight(),
					mRootLayout.getWidth(), mRootLayout.getHeight(), BACKBUTTON_ACTION_TYPE_BACK);
		}

		@android.webkit.JavascriptInterface
		public boolean openUnityView(String json, String signature, int backButtonActionType) {
			if (!isValdefenDomain()) {
				return false;
			}
			return StartActivity.this.openUnityView(json, signature, null, 0, 0, mRootLayout.getWidth(), mRootLayout.getHeight(),
					mRootLayout.getWidth(), mRootLayout.getHeight(), backButtonActionType);
		}

		@android.webkit.JavascriptInterface
		public boolean openUnityView(String json, String signature, String frameImageUrl, int backButtonActionType) {
			if (!isValdefenDomain()) {
				return false;
			}
			return StartActivity.this.openUnityView(json, signature, frameImageUrl, 0, 0, mRootLayout.getWidth(), mRootLayout.getHeight(),
					mRootLayout.getWidth(), mRootLayout.getHeight(), backButtonActionType);
		}

		/**
		 * Frame size equals content size unless the nine-argument overload gives it separately.
		 */
		@android.webkit.JavascriptInterface
		public boolean openUnityView(String json, String signature, int x, int y, int width, int height) {
			if (!isValdefenDomain()) {
				return false;
			}
			return StartActivity.this.openUnityView(json, signature, null, x, y, width, height, width, height, BACKBUTTON_ACTION_TYPE_BACK);
		}

		@android.webkit.JavascriptInterface
		public boolean openUnityView(String json, String signature, String frameImageUrl, int x, int y, int width, int height) {
			if (!isValdefenDomain()) {
				return false;
			}
			return StartActivity.this.openUnityView(json, signature, frameImageUrl, x, y, width, height, width, height, BACKBUTTON_ACTION_TYPE_BACK);
		}

		@android.webkit.JavascriptInterface
		public boolean openUnityView(String json, String signature, String frameImageUrl, int x, int y, int width, int height,
				int frameWidth, int frameHeight) {
			if (!isValdefenDomain()) {
				return false;
			}
			return StartActivity.this.openUnityView(json, signature, frameImageUrl, x, y, width, height, frameWidth, frameHeight, BACKBUTTON_ACTION_TYPE_BACK);
		}

		@android.webkit.JavascriptInterface
		public boolean IsUnityViewOpened() {
			if (!isValdefenDomain()) {
				return false;
			}
			return isUnityViewOpened();
		}

		/**
		 * Unity receives the "1"/"0" verification prefix plus the JSON, Unicode-escaped, even when
		 * unverified; the caller gets the verification result.
		 */
		@android.webkit.JavascriptInterface
		public boolean sendJsonDataToUnity(String json, String signature) {
			if (!isValdefenDomain()) {
				return false;
			}
			boolean verified = verifySignature(json, signature);
			UnityPlayer.UnitySendMessage("SceneManager", "ReceiveJsonDataFromServer", convertToUnicode((verified ? "1" : "0") + json));
			return verified;
		}

		@android.webkit.JavascriptInterface
		public void setNotificationAlarm(int id, int timeSecond, String subject, String message, String url) {
			if (!isValdefenDomain()) {
				return;
			}
			StartActivity.this.setNotificationAlarm(id, timeSecond, subject, message, url);
		}

		/**
		 * Example: "3,x,-1,7" cancels 3 and 7; non-numeric and non-positive ids are skipped, and
		 * so is " 7", because parseInt rejects the space.
		 */
		@android.webkit.JavascriptInterface
		public void cancelNotificationAlarm(String ids) {
			if (!isValdefenDomain()) {
				return;
			}
			for (String idString : ids.split(",")) {
				int id;
				try {
					id = Integer.parseInt(idString);
				} catch (Exception e) {
					continue;
				}
				if (id <= 0) {
					continue;
				}
				StartActivity.this.cancelNotificationAlarm(id);
			}
		}

		@android.webkit.JavascriptInterface
		public void pushlishInstall() {
			publishInstallToFacebook();
		}

		/**
		 * Checks the signature over the data with the app public key.
		 */
		@android.webkit.JavascriptInterface
		public boolean verifySignature(String data, String signature) {
			if (!isValdefenDomain()) {
				return false;
			}
			return Security.verifyData(AppConsts.getPubKey(), data, signature);
		}

		@android.webkit.JavascriptInterface
		public void cleancache() {
			if (!isValdefenDomain()) {
				return;
			}
			UnityPlayer.UnitySendMessage("SceneManager", "CleanCache", "");
		}

		@android.webkit.JavascriptInterface
		public void clearWebViewHistory() {
			handler.post(new Runnable() {
				public void run() {
					mWebView.clearHistory();
				}
			});
		}

		@android.webkit.JavascriptInterface
		public void sendAdidWithUid(String uid, int debug) {
			AdidHelper.sendAdidWithUid(getApplication(), uid, debug != 0 ? AdidHelper.BuildMode.DEBUG : AdidHelper.BuildMode.RELEASE);
		}

		/**
		 * Sets 0 (location and more), 1 (startup set) and 2 (location only) add READ_CONTACTS from
		 * API 26 where listed; other codes request nothing.
		 */
		@android.webkit.JavascriptInterface
		public void requestRuntimePermission(int requestCode) {
			if (!isValdefenDomain()) {
				return;
			}
			RuntimePermissionManager manager = RuntimePermissionManager.getInstance();
			Log.d(TAG, "RequestRuntimePermission(" + requestCode + ")");
			String[] permissions;
			switch (requestCode) {
				case 0:
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						permissions = new String[]{"android.permission.ACCESS_COARSE_LOCATION",
								"android.permission.ACCESS_FINE_LOCATION", "android.permission.WRITE_EXTERNAL_STORAGE",
								"android.permission.READ_PHONE_STATE", "android.permission.GET_ACCOUNTS",
								"android.permission.READ_CONTACTS"};
					} else {
						permissions = new String[]{"android.permission.ACCESS_COARSE_LOCATION",
								"android.permission.ACCESS_FINE_LOCATION", "android.permission.WRITE_EXTERNAL_STORAGE",
								"android.permission.READ_PHONE_STATE", "android.permission.GET_ACCOUNTS"};
					}
					manager.requestRuntimePermission(StartActivity.this, permissions, requestCode);
					break;
				case 1:
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE",
								"android.permission.READ_PHONE_STATE", "android.permission.GET_ACCOUNTS",
								"android.permission.READ_CONTACTS"};
					} else {
						permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE",
								"android.permission.READ_PHONE_STATE", "android.permission.GET_ACCOUNTS"};
					}
					manager.requestRuntimePermission(StartActivity.this, permissions, requestCode);
					break;
				case 2:
					permissions = new String[]{"android.permission.ACCESS_COARSE_LOCATION",
							"android.permission.ACCESS_FINE_LOCATION"};
					manager.requestRuntimePermission(StartActivity.this, permissions, requestCode);
					break;
			}
		}

		/**
		 * True only when every permission in the set is granted; contacts counts as granted below
		 * API 26, and unknown codes give false.
		 */
		@android.webkit.JavascriptInterface
		public boolean checkRuntimePermission(int requestCode) {
			if (!isValdefenDomain()) {
				return false;
			}
			RuntimePermissionManager manager = RuntimePermissionManager.getInstance();
			Log.d(TAG, "checkRuntimePermission(" + requestCode + ")");
			boolean result;
			switch (requestCode) {
				case 0: {
					boolean fineLocation = manager.checkRuntimePermission(StartActivity.this, "android.permission.ACCESS_FINE_LOCATION");
					boolean coarseLocation = manager.checkRuntimePermission(StartActivity.this, "android.permission.ACCESS_COARSE_LOCATION");
					boolean writeStorage = manager.checkRuntimePermission(StartActivity.this, "android.permission.WRITE_EXTERNAL_STORAGE");
					boolean phoneState = manager.checkRuntimePermission(StartActivity.this, "android.permission.READ_PHONE_STATE");
					boolean accounts = manager.checkRuntimePermission(StartActivity.this, "android.permission.GET_ACCOUNTS");
					boolean contacts = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
							? manager.checkRuntimePermission(StartActivity.this, "android.permission.READ_CONTACTS") : true;
					result = fineLocation && coarseLocation && writeStorage && phoneState && accounts && contacts;
					break;
				}
				case 1: {
					boolean writeStorage = manager.checkRuntimePermission(StartActivity.this, "android.permission.WRITE_EXTERNAL_STORAGE");
					boolean phoneState = manager.checkRuntimePermission(StartActivity.this, "android.permission.READ_PHONE_STATE");
					boolean accounts = manager.checkRuntimePermission(StartActivity.this, "android.permission.GET_ACCOUNTS");
					boolean contacts = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
							? manager.checkRuntimePermission(StartActivity.this, "android.permission.READ_CONTACTS") : true;
					result = writeStorage && phoneState && accounts && contacts;
					break;
				}
				case 2: {
					boolean fineLocation = manager.checkRuntimePermission(StartActivity.this, "android.permission.ACCESS_FINE_LOCATION");
					boolean coarseLocation = manager.checkRuntimePermission(StartActivity.this, "android.permission.ACCESS_COARSE_LOCATION");
					result = fineLocation && coarseLocation;
					break;
				}
				default:
					result = false;
					break;
			}
			Log.d(TAG, "checkRuntimePermission(" + requestCode + ") was return " + result);
			return result;
		}

		/**
		 * Loads callbackUrl + "?r=<code>" after login; code 0 adds "&t=<token>" and, when present,
		 * "&d=<deviceId>", e.g. "?r=0&t=T&d=D".
		 */
		@android.webkit.JavascriptInterface
		public void loginUsingSiwa(String state, String nonce, final String callbackUrl, final String deviceId) {
			if (!isValdefenDomain()) {
				return;
			}
			new SiwaClient(StartActivity.this).login("jp.valdefen.sangoku", state, nonce, new OnLoginListener() {
				@Override
				public void onLogin(int resultCode, String token) {
					String query = "?r=" + resultCode;
					if (resultCode == 0) {
						query = query + "&t=" + token;
						if (!TextUtils.isEmpty(deviceId)) {
							query = query + "&d=" + deviceId;
						}
					}
					StartActivity.this.loadUrl(callbackUrl + query);
				}
			});
		}

		@android.webkit.JavascriptInterface
		public int movieCtrlGetCurrentPosition() {
			return 0;
		}

		@android.webkit.JavascriptInterface
		public int movieCtrlGetDuration() {
			return 0;
		}

		@android.webkit.JavascriptInterface
		public void movieCtrlPause() {
		}

		@android.webkit.JavascriptInterface
		public boolean movieCtrlPlay(boolean loop) {
			return false;
		}

		@android.webkit.JavascriptInterface
		public boolean movieCtrlPlayWithVolume(boolean loop, int volume) {
			return false;
		}

		@android.webkit.JavascriptInterface
		public void movieCtrlResume() {
		}

		@android.webkit.JavascriptInterface
		public boolean movieCtrlSetMovId(String movId) {
			return false;
		}

		@android.webkit.JavascriptInterface
		public void movieCtrlStop() {
		}

		@android.webkit.JavascriptInterface
		public void movieCtrlViewHide(boolean animated) {
		}

		@android.webkit.JavascriptInterface
		public void movieCtrlViewShow(boolean animated) {
		}

		@android.webkit.JavascriptInterface
		public void setGAtrackPV(String page) {
		}
	}
}
