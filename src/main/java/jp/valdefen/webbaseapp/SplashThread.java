/*
 * Runs app startup behind the splash screen. run increments the launch count; in debug builds it
 * shows a dialog to pick the settings server, and otherwise it starts mRunnable on a new thread.
 * mRunnable waits about two seconds at most for a network connection, fetches JSON settings on a
 * first launch or in debug, sets session cookies, pads the elapsed time up to a minimum splash
 * time, then calls the listener. On later launches the settings are fetched on a separate thread
 * in parallel, so the splash does not wait for them. Dialog work is posted to the activity's
 * handler.
 */
package jp.valdefen.webbaseapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import jp.valdefen.config.Config;
import jp.valdefen.config.UrlConfig;
import jp.valdefen.sangoku.BuildConfig;
import jp.valdefen.sangoku.R;
import jp.valdefen.util.HTTP;
import jp.valdefen.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashThread extends Thread {
	private static final String TAG = "SplashThread";
	/**
	 * Milliseconds: later launches keep the splash for at least 1000 ms, and first launches for
	 * 2500 ms.
	 */
	private static final int MINIMUM_SPLASHTIME = 1000;
	private static final int MINIMUM_SPLASHTIME_FIRSTTIME = 2500;
	private ValdefenActivity mActivity;
	/**
	 * Starts as true; run replaces it with the application's value before mRunnable is started, so
	 * the first-launch branches see the real value.
	 */
	private boolean mIsFirstLaunch = true;
	private OnSplashThreadListener mListener;

	private Dialog mDialog;
	/**
	 * May run several times, from the retry button and from both debug dialogs, and each time on a
	 * new Thread.
	 */
	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			long threadStartTime = System.currentTimeMillis();

			int count = 0;
			// Checks connectivity up to five times with 500 ms sleeps between them. If the fifth
			// check (count 4) also fails, it stops after 2000 ms of sleeping and posts the timeout
			// dialog instead of sleeping again.
			while (count < 5) {
				if (((ValdefenApplication) mActivity.getApplication()).networkIsConnected()) {
					break;
				} else if (count == 4) {
					mActivity.dismissProgressDialog();
					mActivity.handler.post(new NetworkTimeoutTask());
					return;
				}

				count++;

				try {
					sleep(500);
				} catch (Exception e) {
				}
			}
			// In debug builds the settings are always fetched here, because run starts no parallel
			// fetch there. The version cookies are set even when the fetch fails, and a failure
			// ends with an alert whose only button finishes the activity.
			if (Config.debuggable || mIsFirstLaunch) {
				LogUtil.d(TAG, "isFirstLaunch call getJSONSettings");
				boolean result = getJSONSettings();
				setVersionCookie();
				if (!result) {
					mActivity.dismissProgressDialog();
					finishAfterAlert(
							mActivity.getString(R.string.settings_error),
							mActivity.getString(R.string.settings_error_occurred));
					return;
				}
			}

			Config config = mActivity.getConfig();
			// Resets the androidRequestToken cookie on every pass, before the session cookie is
			// written.
			mActivity.setCookie(config.getCookieDomain(), "androidRequestToken", "");
			String sid = config.getSession().getSid();
			// The session cookie is written only when the session has a sid.
			if (sid != null) {
				mActivity.setCookie(config.getCookieDomain(), config.getSession().getName(), sid);
			}

			// 待機時間
			long threadFinishTime = System.currentTimeMillis();
			long elapsed = threadFinishTime - threadStartTime;
			long minTime;
			if (mIsFirstLaunch) {
				minTime = MINIMUM_SPLASHTIME_FIRSTTIME;
			} else {
				minTime = MINIMUM_SPLASHTIME;
			}
			// Example: if a later launch took 400 ms so far, it sleeps 600 ms more; a first launch
			// would sleep 2100 ms.
			if (elapsed < minTime) {
				try {
					sleep(minTime - elapsed);
				} catch (InterruptedException e) {
					LogUtil.e(TAG, e.toString());
				}
			}
			// Called on this worker thread, not the UI thread.
			mListener.onFinishSplashThread();
		}

	};

	public SplashThread(ValdefenActivity activity, OnSplashThreadListener listener) {
		mActivity = activity;
		mListener = listener;
	}

	@Override
	public void run() {
		ValdefenApplication app = mActivity.getApplicationContext();
		Config config = mActivity.getConfig();

		app.setUrlOfShowSPModeDialog("");
		config.incrementNumberOfLaunches();
		mIsFirstLaunch = app.isFirstLaunch();

		// Debugの場合
		if (Config.debuggable) {
			showDebugDialog1();
			// Debug以外の場合
		} else {
			// スプラッシュはsettingsの取得を待って終了する
			Thread getSplashUrlThread = new Thread(mRunnable);
			getSplashUrlThread.start();

			// Later launches fetch settings on their own thread alongside mRunnable and ignore the
			// result, so the splash can end before the fetch does. The version cookies are set
			// here because mRunnable sets them only in its first-launch branch.
			if (!mIsFirstLaunch) {
				setVersionCookie();
				Thread getJSONSettingsThread = new Thread(new Runnable() {
					@Override
					public void run() {
						getJSONSettings();
					}

				});
				getJSONSettingsThread.start();
			}
		}
	}

	private boolean getJSONSettings() {
		LogUtil.d(TAG, "getJSONSettings -- start --");
		// Makes up to three attempts with 500 ms sleeps between them. It returns false only when
		// the third attempt fails, either because the fetch gave null or because setSettings
		// rejected it. On success it marks the config dirty.
		for (int i = 0; i < 3; i++) {
			JSONObject settings = getSettings();

			if (settings != null
					&& mActivity.getConfig().setSettings(settings)) {
				mActivity.getApplicationContext().setConfigDirty(true);
				break;
			} else {
				if (i == 2) {
					return false;
				}
				try {
					sleep(500);
				} catch (Exception e) {

				}
			}
		}
		return true;
	}

	// Get the settings by means of REST Web APIs with JavaScript Object Notation
	private JSONObject getSettings() {
		String url = Config.URL_SETTINGS;
		JSONObject result = null;
		String json = HTTP.get(url, null);
		if (json != null) {
			try {
				result = new JSONObject(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Posts to the UI thread; the alert cannot be cancelled, and its only button finishes the
	 * activity.
	 */
	private void finishAfterAlert(final String title, final String message) {
		mActivity.handler.post(new Runnable() {
			@Override
			public void run() {
				// Do not show the alert when activity is already finished.
				if (mActivity.isFinishing()) {
					return;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setIcon(R.drawable.ic_dialog_error);
				builder.setTitle(title);
				builder.setMessage(message);
				builder.setCancelable(false);
				builder.setNeutralButton(R.string.quit_app, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mActivity.finish();
					}
				});
				builder.show();
			}
		});
	}

	/**
	 * Signs out, then shows a server list dialog. OK sets URL_SETTINGS, clears the stored config
	 * and URL caches, and starts mRunnable; the other button switches to the manual entry dialog.
	 * mDialog is built once and reused, and setting it to null before a switch makes the other
	 * method build its own dialog.
	 */
	private void showDebugDialog1() {
		// 既にセッションにid入ってるときのため
		mActivity.handler.post(new Runnable() {
			@Override
			public void run() {
				mActivity.getConfig().getSession().signOut();

				if (mDialog == null) {
					View connect = LayoutInflater.from(mActivity).inflate(R.layout.connect_dialog1, null);

					ArrayAdapter<String> connectAdapter = new ArrayAdapter<String>(mActivity.getApplicationContext(),
							R.layout.spinner_text, BuildConfig.CONNECT_LIST);
					connectAdapter.setDropDownViewResource(R.layout.spinner_checkedtextview);
					final Spinner spinner = (Spinner) connect.findViewById(R.id.connectListSpinner);
					spinner.setAdapter(connectAdapter);

					mDialog = new AlertDialog.Builder(mActivity).setTitle("接続先設定")
							.setIcon(R.drawable.ic_dialog_info).setMessage("接続先を選択してください")
							.setView(connect)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dlg, int whichButton) {
									// The chosen list entry becomes the base: an entry E gives
									// E/ajax/settings.
									Config.URL_SETTINGS = (String) spinner.getSelectedItem() + "/ajax/settings";
									Config.allClear(mActivity);
									UrlConfig.clearAll();

									// 選択を戻したことによりAsync再開
									Thread getSplashUrlThread = new Thread(mRunnable);
									getSplashUrlThread.start();
								}
							}).setNegativeButton("手動入力", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dlg, int whichButton) {
									// 画面切り替え
									mDialog = null;
									showDebugDialog2();

								}
							}).create();
				}

				if (!mDialog.isShowing()) {
					mDialog.show();
				}
			}
		});
	}

	/**
	 * Manual variant of the server dialog. The text field starts with the current URL_SETTINGS,
	 * and OK uses the typed text as the full settings URL without adding a path.
	 */
	private void showDebugDialog2() {
		// 既にセッションにid入ってるときのため
		mActivity.handler.post(new Runnable() {
			@Override
			public void run() {
				mActivity.getConfig().getSession().signOut();
				if (mDialog == null) {
					View connect = LayoutInflater.from(mActivity).inflate(R.layout.connect_dialog2, null);
					final EditText edit = (EditText) connect.findViewById(R.id.dialog_text);
					edit.setText(Config.URL_SETTINGS);
					mDialog = new AlertDialog.Builder(mActivity)
							.setTitle("接続先設定")
							.setIcon(R.drawable.ic_dialog_info)
							.setMessage("接続先を入力してください")
							.setView(connect)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dlg, int whichButton) {
									Config.URL_SETTINGS = edit.getText().toString();
									Config.allClear(mActivity);
									UrlConfig.clearAll();
									// 入力を変えたことによりAsync再開
									Thread getSplashUrlThread = new Thread(mRunnable);
									getSplashUrlThread.start();
								}
							}).setNegativeButton("リスト選択", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dlg, int whichButton) {
									// 画面切り替え
									mDialog = null;
									showDebugDialog1();
								}
							})
							.create();
				}
				if (!mDialog.isShowing()) {
					mDialog.show();
				}
			}
		});
	}

	/**
	 * Writes the app version code, OS version and app type cookies on the config's cookie domain.
	 */
	private void setVersionCookie() {
		Config config = mActivity.getConfig();
		String appVersion = Integer.toString(config.getVersionCode());
		String osVersion = Integer.toString(config.getOSVersion());
		mActivity.setCookie(config.getCookieDomain(), config.getAppVersionCookieName(), appVersion);
		mActivity.setCookie(config.getCookieDomain(), config.getOSVersionCookieName(), osVersion);
		mActivity.setCookie(config.getCookieDomain(), config.getAppTypeCookieName(), config.getAppTypeCookieValue());
	}

	/**
	 * Shown when the network wait gives up. Retry shows a progress dialog and starts mRunnable
	 * again on a new thread, which repeats the five checks; the other button finishes the
	 * activity.
	 */
	private class NetworkTimeoutTask implements Runnable {
		@Override
		public void run() {
			// Do not show the alert when activity is already finished.
			if (mActivity.isFinishing()) {
				return;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setIcon(R.drawable.ic_dialog_error);
			builder.setTitle(mActivity.getString(R.string.network_error));
			builder.setMessage(mActivity.getString(R.string.network_error_occurred));
			builder.setCancelable(false);
			builder.setNeutralButton(R.string.retry, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mActivity.showProgressDialog(mActivity.getString(R.string.waiting_for_network));
					Thread getSplashUrlThread = new Thread(mRunnable);
					getSplashUrlThread.start();
				}
			});
			builder.setNegativeButton(R.string.quit_app, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mActivity.finish();
				}
			});
			builder.show();
		}
	}
}
