/*
 * Abstract base activity that gives subclasses the application's Config, simple cookie reads and
 * writes against the WebView cookie store, and a single custom progress dialog. The dialog field
 * holds whichever dialog was shown last. The show methods replace it, getDeterminateProgressBar
 * reads from it, and dismissProgressDialog hides it through the activity's Handler.
 */
package jp.valdefen.webbaseapp;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.valdefen.config.Config;
import jp.valdefen.sangoku.R;

abstract class ValdefenActivity extends Activity {
	/**
	 * Created while the activity is constructed, so it is bound to the main thread's looper.
	 */
	protected Handler handler = new Handler();
    protected Dialog dialog;
    protected TextView dialogMessage;


    public Config getConfig() {
	    // Throws ClassCastException unless the application class is ValdefenApplication.
	    ValdefenApplication app = (ValdefenApplication) getApplication();
	    return app.getConfig();
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public String getCookie(String url, String name) {
        String result = null;

        CookieManager cm = CookieManager.getInstance();
        String cookie = cm.getCookie(url);
        if (cookie == null) {
            return null;
        }

        // The store returns all cookies for the url as one semicolon-separated string. For
        // example, given "lang=ja; sid=abc" and the name "sid", the entry "sid=abc" matches and
        // "abc" is returned. null comes back when the url has no cookies or none has that name.
        String[] cookies = cookie.split(";");
        for (int i = 0; i < cookies.length; i++) {
            String c = cookies[i].trim();
            // Matching on the name plus "=" stops a name that is only a prefix of another, such as
            // "sid" against "sidx", from matching.
            if (c.startsWith(name + "=")) {
                result = c.substring(name.length() + 1);
                break;
            }
        }

        return result;
    }
    public void setCookie(String url, String name, String value) {
        CookieManager cookieManager = CookieManager.getInstance();
        String cookie = name + "=" + value + "; path=/;";

        // CookieSyncManager.getInstance throws unless createInstance has been called, so creation
        // comes first; sync then flushes the new cookie.
        CookieSyncManager.createInstance(this);
        cookieManager.setCookie(url, cookie);
        CookieSyncManager.getInstance().sync();
    }

    /**
     * 不定型プログレスダイアログを表示する
     * @param message
     */
    protected void showProgressDialog(String message) {
        this.showProgressDialog(message, true);
    }

    /**
     * 不定型プログレスダイアログを表示する
     * @param message
     * @param cancellable
     */
    protected void showProgressDialog(String message, boolean cancellable) {
        this.showProgressDialogImpl(message, cancellable, true);
    }

    /**
     * 確定型プログレスダイアログを表示する
     * @param message
     */
    protected void showDeterminateProgressDialog(String message) {
        this.showDeterminateProgressDialog(message, true);
    }

    /**
     * 確定型プログレスダイアログを表示する
     * @param message
     * @param cancellable
     */
    protected void showDeterminateProgressDialog(String message, boolean cancellable) {
        this.showProgressDialogImpl(message, cancellable, false);
    }


    /**
     * プログレスダイアログを表示する内部処理
     * @param message
     * @param cancellable
     * @param indeterminate
     */
    private void showProgressDialogImpl(String message, boolean cancellable, boolean indeterminate) {
        // Each call builds a new dialog and overwrites the field without dismissing any dialog
        // already showing.
        dialog = new Dialog(this, R.style.Dialog);
        dialog.setCancelable(cancellable);

        if (indeterminate) {
            dialog.setContentView(R.layout.custom_progress_dialog);
        } else {
            dialog.setContentView(R.layout.custom_determinate_progress_dialog);
        }
        // Both layouts must contain progressDialogMessage, or this lookup returns null and setText
        // throws.
        dialogMessage = (TextView) dialog.findViewById(R.id.progressDialogMessage);
        dialogMessage.setText(message);
        dialog.show();
    }

    /**
     * プログレスバーのインスタンスを取得する
     * @return
     */
    public ProgressBar getDeterminateProgressBar() {
        ProgressBar bar = null;

        // Returns null unless the current dialog is showing; the bar is looked up by
        // progressDialogAnimationImage in whichever layout that dialog uses.
        if (dialog != null && dialog.isShowing()) {
            bar = (ProgressBar) dialog.findViewById(R.id.progressDialogAnimationImage);
        }
        return bar;
    }

    /**
     * ダイアログを非表示にする
     */
    protected void dismissProgressDialog() {
        // Posted through the activity's Handler so it can be called from any thread. The dialog
        // shown at the call is dismissed; the showing check is made when the runnable runs.
        final Dialog shown = dialog;
        this.handler.post(new Runnable() {
            public void run() {
                if(shown != null && shown.isShowing()) {
                    shown.dismiss();
                }
            }
        });
    }

    /**
     * Assumes the manifest declares ValdefenApplication as the application class; otherwise the cast
     * throws.
     */
    @Override
    public ValdefenApplication getApplicationContext() {
        return (ValdefenApplication) super.getApplicationContext();
    }

	public Handler getHandler() {
	    return handler;
	}
}
