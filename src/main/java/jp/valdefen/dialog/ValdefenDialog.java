/*
 * Builds a notice, shown only once, that the app icon has changed. A boolean in a separate
 * SharedPreferences file records that the notice has been shown. createInformChangeDialog returns
 * null once that flag is set.
 */
package jp.valdefen.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import jp.valdefen.sangoku.R;

/**
 * アプリ独自のお知らせダイアログ。
 */
public class ValdefenDialog extends AlertDialog {

	/**
	 * Protected, so instances come from Builder or from subclasses.
	 */
	protected ValdefenDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private static final String PREFS_NAME = "ValdefenDialog";
		/** アイコン変更のお知らせを表示済みかどうか */
		private static final String PREFS_KEY_INFORMED_ICON_CHANGE = "informedIconChange";

		private static final String INFORM_ICON_CHANGE_MESSAGE = "アプリのアイコンが新しくなりました。";

		private final Context mContext;

		public Builder(Context context) {
			mContext = context;
		}

		/**
		 * アプリのアイコンが変わったことを知らせるダイアログを作る。お知らせは一度だけ。
		 * @return ダイアログ。既に知らせてあるときは null
		 */
		public ValdefenDialog createInformChangeDialog() {
			final SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			// Once the flag is set, no dialog is built at all.
			if (prefs.getBoolean(PREFS_KEY_INFORMED_ICON_CHANGE, false)) {
				return null;
			}

			ValdefenDialog dialog = new ValdefenDialog(mContext);
			dialog.setTitle(R.string.app_name);
			dialog.setMessage(INFORM_ICON_CHANGE_MESSAGE);
			dialog.setCancelable(true);
			// A null listener means the OK button just dismisses the dialog.
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, mContext.getString(R.string.ok), (DialogInterface.OnClickListener) null);
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				public void onShow(DialogInterface d) {
					// The flag is written when the dialog is actually shown, not when it is built,
					// so a dialog that is never shown is offered again next time. apply writes to
					// disk asynchronously.
					prefs.edit().putBoolean(PREFS_KEY_INFORMED_ICON_CHANGE, true).apply();
				}
			});
			return dialog;
		}
	}
}
