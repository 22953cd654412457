package jp.valdefen.libs;

import android.util.Log;

/**
 * キャッチされなかった例外をログに出してから、それまでの既定のハンドラに渡す。
 * The previous default handler is taken when this handler is created, so create it before
 * passing it to Thread.setDefaultUncaughtExceptionHandler.
 */
public class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "UncaughtException";

	private final Thread.UncaughtExceptionHandler mDefaultHandler;

	public MyUncaughtExceptionHandler() {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// 自分自身を二重に登録したときに無限に呼び合わないよう、同じクラスのハンドラはその先を引き継ぐ
		if (current instanceof MyUncaughtExceptionHandler) {
			current = ((MyUncaughtExceptionHandler) current).mDefaultHandler;
		}
		mDefaultHandler = current;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			Log.e(TAG, "Uncaught exception in thread \"" + (thread == null ? "?" : thread.getName()) + "\"", ex);
		} catch (Throwable ignore) {
			// ログ出力の失敗で元のハンドラに渡せなくならないように
		}
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
