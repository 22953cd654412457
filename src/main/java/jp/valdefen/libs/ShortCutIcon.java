/*
 * Builds one launch intent for StartActivity and, on Android 8.0 and later, tries to pin it as a
 * launcher shortcut. If that cannot be done, it sends the legacy INSTALL_SHORTCUT broadcast
 * carrying the same intent, name and icon.
 */
package jp.valdefen.libs;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;

import jp.valdefen.sangoku.R;
import jp.valdefen.webbaseapp.StartActivity;

/**
 * ホーム画面にアプリのショートカットアイコンを作る。
 */
public class ShortCutIcon {
	private static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
	/**
	 * A fixed ID, so every pin request refers to the same shortcut ID.
	 */
	private static final String SHORTCUT_ID = "app";

	/**
	 * StartActivity を起動するショートカット (アイコン R.drawable.icon、名前 R.string.app_name) を作る。
	 * Android 8.0 以上は ShortcutManager でピン留めを依頼し (ランチャーが確認ダイアログを出す)、
	 * それ未満・ピン留め非対応のときはランチャーに INSTALL_SHORTCUT をブロードキャストする。
	 */
	public static void createAppShortCutIcon(Activity activity) {
		Intent launchIntent = new Intent(activity.getApplicationContext(), StartActivity.class);
		launchIntent.setAction(Intent.ACTION_MAIN);
		launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// NEW_TASK is needed because the launcher, not this activity, starts the intent.
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// The version check comes first so requestPinShortcut, which uses API 26 classes, is never
		// reached on older releases. A false return also falls through to the broadcast.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && requestPinShortcut(activity, launchIntent)) {
			return;
		}

		Intent intent = new Intent(ACTION_INSTALL_SHORTCUT);
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, activity.getString(R.string.app_name));
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(activity.getApplicationContext(), R.drawable.icon));
		// An extra read by launchers that honour it, asking them not to add a second icon when one
		// already exists.
		intent.putExtra("duplicate", false);
		activity.sendBroadcast(intent);
	}

	/**
	 * @return ピン留めを依頼できたら true
	 */
	@TargetApi(Build.VERSION_CODES.O)
	private static boolean requestPinShortcut(Activity activity, Intent launchIntent) {
		ShortcutManager shortcutManager = activity.getSystemService(ShortcutManager.class);
		if (shortcutManager == null || !shortcutManager.isRequestPinShortcutSupported()) {
			return false;
		}
		ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(activity, SHORTCUT_ID)
				.setShortLabel(activity.getString(R.string.app_name))
				.setIcon(Icon.createWithResource(activity, R.drawable.icon))
				.setIntent(launchIntent)
				.build();
		try {
			// True means the request was accepted; the user may still decline it in the launcher's
			// dialog.
			return shortcutManager.requestPinShortcut(shortcutInfo, null);
		} catch (IllegalStateException e) {
			// バックグラウンドからは依頼できない
			return false;
		}
	}
}
