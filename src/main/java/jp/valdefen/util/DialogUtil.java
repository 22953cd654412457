/*
 * Wraps AlertDialog display so a dead window token yields null instead of a crash. The
 * simple-dialog overloads resolve their strings, hop to the UI thread and then go through show.
 */
package jp.valdefen.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.WindowManager;

public class DialogUtil {
	private static final String TAG = "DialogUtil";

	/**
	 * AlertDialog.Builder からダイアログを作って表示する。
	 * Activity が既に終了していて表示できないとき (BadTokenException) は null を返す。
	 * UI スレッドから呼ぶこと。
	 */
	public static AlertDialog show(AlertDialog.Builder builder) {
		if (builder == null) {
			return null;
		}
		try {
			// builder.show() both creates the dialog and attaches its window, which is where
			// BadTokenException arises.
			return builder.show();
		} catch (WindowManager.BadTokenException e) {
			LogUtil.e(TAG, "show: " + e.getMessage());
			return null;
		}
	}

	/**
	 * タイトル・メッセージ・ボタン1つ (押すと閉じるだけ) のダイアログを表示する。
	 * どのスレッドから呼んでもよい (UI スレッドで表示する)。Activity が終了中なら何もしない。
	 */
	public static void showSimpleDialog(final Activity activity, final int titleId, final int messageId, final int buttonId) {
		if (activity == null || activity.isFinishing()) {
			return;
		}
		showSimpleDialog(activity, activity.getString(titleId), activity.getString(messageId), buttonId);
	}

	/**
	 * showSimpleDialog(Activity, int, int, int) のタイトル・メッセージを文字列で渡す版
	 * (サーバーが返したエラーのタイトル・メッセージなど)。
	 */
	public static void showSimpleDialog(final Activity activity, final String title, final String message, final int buttonId) {
		if (activity == null || activity.isFinishing()) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Checked again inside the Runnable, because the activity may start finishing
				// between posting and running.
				if (activity.isFinishing()) {
					return;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(activity)
						.setTitle(title)
						.setMessage(message)
						.setPositiveButton(buttonId, null);
				show(builder);
			}
		});
	}
}
