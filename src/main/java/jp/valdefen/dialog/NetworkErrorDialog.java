package jp.valdefen.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import jp.valdefen.sangoku.R;
import jp.valdefen.util.DialogUtil;

/**
 * 通信エラーのダイアログ (再試行 / 終了)。
 */
public class NetworkErrorDialog {

	private NetworkErrorDialog() {
	}

	/**
	 * 通信エラーのダイアログを作って表示する。UI スレッドから呼ぶこと。
	 * どちらのボタンもダイアログを閉じてからリスナーを呼ぶ。キャンセル不可。
	 * @param retry 「再試行」ボタンのリスナー (null 可)
	 * @param quit 「終了」ボタンのリスナー (null 可)
	 * @return 表示したダイアログ。Activity が終了中で表示できないときは null
	 */
	public static AlertDialog create(Activity activity, DialogInterface.OnClickListener retry, DialogInterface.OnClickListener quit) {
		if (activity == null || activity.isFinishing()) {
			return null;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setIcon(R.drawable.ic_dialog_error)
				.setTitle(R.string.network_error)
				.setMessage(R.string.network_error_occurred)
				.setCancelable(false)
				.setNeutralButton(R.string.retry, retry)
				.setNegativeButton(R.string.quit_app, quit);
		return DialogUtil.show(builder);
	}
}
