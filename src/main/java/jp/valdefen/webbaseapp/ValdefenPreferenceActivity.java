/*
 * Shows the app's settings screen from R.xml.preferences. onCreate removes or disables the spmode
 * entries depending on carrier and mobile connectivity, wires their clicks to open web pages, and
 * registers this activity as the shortcut preference's callback. onResume refreshes the location
 * summary. Back finishes with RESULT_OK. The progress dialog helpers post their work to the
 * handler, so callers need not be on the UI thread.
 */
package jp.valdefen.webbaseapp;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.text.Html;
import android.view.KeyEvent;
import android.widget.TextView;

import jp.valdefen.libs.ShortCutIcon;
import jp.valdefen.prefs.ValdefenDialogPreference;
import jp.valdefen.sangoku.R;

/**
 * アプリケーションの動作設定
 */
public class ValdefenPreferenceActivity extends PreferenceActivity implements ValdefenDialogPreference.ValdefenDialogPreferenceCallback {
	/** 端末情報変更通知 **/
	public static final String EXTRA_NOTIFICATION_SETTING_VALUE = "value_notification";
	public static final String EXTRA_CHANGED_NOTIFICATION = "changedNotification";
	public static final String EXTRA_CHANGED_SORTINGAPP = "changedSotringApp";

	/**
	 * Set in onCreate and read in onResume, which always runs after onCreate.
	 */
	private Preference locationServicePref;

	/**
	 * Each showProgressDialog assigns a new Dialog here, and dismissProgressDialog acts only on
	 * the latest one.
	 */
	private Dialog progressDialog;
	/**
	 * Created along with the activity, so runnables posted to it run on the main thread.
	 */
	protected Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		// 位置情報Summary setting.
		locationServicePref = findPreference(getString(R.string.pref_key_location_service));

		// spモード設定メニュー - ドコモ以外ではカテゴリごと削除、モバイル通信がない場合は無効化。
		Preference docomospmodePreference = findPreference(getString(R.string.pref_key_docomospmode));
		Preference docomospmode2Preference = findPreference(getString(R.string.pref_key_docomospmode2));
		PreferenceCategory docomospmodeCategory = (PreferenceCategory) findPreference(getString(R.string.prefs_category_docomospmode_category));
		// On other carriers the whole category is removed. Without mobile connectivity both
		// entries stay visible but are disabled, with a summary that explains why.
		if (!getApplicationContext().isCarrierDoCoMo()) {
			getPreferenceScreen().removePreference(docomospmodeCategory);
		} else if (!getApplicationContext().isMobileConnectivity()) {
			docomospmodePreference.setEnabled(false);
			docomospmodePreference.setSummary(R.string.prefs_needed_mobile_connectivity);
			docomospmode2Preference.setEnabled(false);
			docomospmode2Preference.setSummary(R.string.prefs_needed_mobile_connectivity);
		} else {
			docomospmodePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://spmode.ne.jp/setting/apiControlAuthKeyClean.do")));
					return true;
				}
			});
			docomospmode2Preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://spmode.ne.jp/setting/apiUsePermitAuthAction.do?apikey=YOUR_SPMODE_API_KEY")));
					return true;
				}
			});
		}

		// This cast assumes the shortcut key maps to a ValdefenDialogPreference. Registering this
		// activity sends the positive button to onClickPositiveButton.
		ValdefenDialogPreference pref = (ValdefenDialogPreference)findPreference(getString(R.string.pref_key_create_shortcut));
		pref.setCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the summary reflects location settings changed while this
		// screen was in the background.
		setLocationServicePrefSummary();
	}

	/**
	 * 現在の位置情報の設定に基づき、位置情報設定画面のSummaryの表示内容を設定する。
	 */
	private void setLocationServicePrefSummary() {
		boolean isNetworkLocationEnabled = ((ValdefenApplication) getApplication()).isNetworkLocationEnabled();
		boolean isGPSLocationEnabled = ((ValdefenApplication) getApplication()).isGPSLocationEnabled();
		// The summary resource is a format string filled with する or しない, first for network
		// location and then for GPS, and the result is parsed as HTML.
		locationServicePref.setSummary(Html.fromHtml(
				String.format(getString(R.string.pref_location_services_summary),
						(isNetworkLocationEnabled ? "する" : "しない"),
						(isGPSLocationEnabled ? "する" : "しない"))));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back sets RESULT_OK with an intent that carries no extras, then finishes, so the caller
		// always gets OK.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent returnIntent = new Intent();
			setResult(RESULT_OK,returnIntent);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClickPositiveButton(String key, ValdefenDialogPreference preference) {
		// Only the shortcut key triggers an action; positive clicks from any other key are
		// ignored.
		if (getString(R.string.pref_key_create_shortcut).equals(key)){
			onClickCreateShortCutPositiveButton();
		}
	}

	/**
	 * ショートカット作成
	 */
	private void onClickCreateShortCutPositiveButton() {
		ShortCutIcon.createAppShortCutIcon(this);
	}


	/**
	 * プログレスダイアログ表示。
	 * @param message
	 * @param cancelable
	 */
	protected void showProgressDialog(final String message, final boolean cancelable) {
		// Each call builds a new Dialog with the custom layout; cancelable decides whether back or
		// an outside touch can close it.
		handler.post(new Runnable() {
			@Override
			public void run() {
				progressDialog = new Dialog(ValdefenPreferenceActivity.this, R.style.Dialog);
				progressDialog.setCancelable(cancelable);
				progressDialog.setContentView(R.layout.custom_progress_dialog);
				TextView t = (TextView) progressDialog.findViewById(R.id.progressDialogMessage);
				t.setText(message);
				progressDialog.show();
			}
		});
	}

	/**
	 * プログレスダイアログ消去。
	 */
	protected void dismissProgressDialog() {
		handler.post(new Runnable() {
			public void run() {
				// The null and isShowing checks mean that calling before any show, or calling
				// twice, does nothing.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		});
	}


	/**
	 * The covariant return type lets onCreate and other callers use application methods without
	 * their own cast.
	 */
	@Override
	public ValdefenApplication getApplicationContext() {
		// Assumes the application class is ValdefenApplication, which provides isCarrierDoCoMo() and
		// isMobileConnectivity().
		return (ValdefenApplication) super.getApplicationContext();
	}

}
