/*
 * Routes the page's alert and confirm calls through showJsDialog, which answers the JsResult with
 * confirm or cancel on every path, and sends console messages to LogUtil.d. Every override returns
 * true, telling WebView the event was handled so it shows no dialog or log of its own.
 */
package jp.valdefen.libs.webkit;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import jp.valdefen.sangoku.R;
import jp.valdefen.util.DialogUtil;
import jp.valdefen.util.LogUtil;
import jp.valdefen.webbaseapp.StartActivity;

/**
 * ページの alert / confirm をアプリのダイアログで表示し、console のメッセージをログに出す。
 */
public class ValdefenWebChromeClient extends WebChromeClient {
	private static final String TAG = "ValdefenWebChromeClient";

	private final StartActivity mActivity;

	public ValdefenWebChromeClient(StartActivity activity) {
		mActivity = activity;
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
		// withCancel is false: there is only an OK button, and the back key still cancels.
		return showJsDialog(message, result, false);
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
		return showJsDialog(message, result, true);
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		LogUtil.d(TAG, consoleMessage.message() + " (" + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + ")");
		return true;
	}

	/**
	 * OK で result.confirm()、キャンセル (confirm のみ) や戻るキーで result.cancel()。
	 * 表示できないときも cancel してページを止めない。
	 */
	private boolean showJsDialog(String message, final JsResult result, boolean withCancel) {
		// A dialog on a finishing activity could not be shown, so cancelling at once lets the
		// page's script continue.
		if (mActivity.isFinishing()) {
			result.cancel();
			return true;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
				.setTitle(R.string.app_name)
				.setMessage(message)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						result.cancel();
					}
				});
		if (withCancel) {
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					result.cancel();
				}
			});
		}
		// null means the window token was gone, so no button could ever answer the result.
		if (DialogUtil.show(builder) == null) {
			result.cancel();
		}
		return true;
	}
}
