/*
 * Static logging helpers over android.util.Log. String.valueOf turns a null message into the text
 * "null" instead of passing null on.
 */
package jp.valdefen.util;

import android.util.Log;

import jp.valdefen.config.Config;

/**
 * ログ出力。d は Config.debuggable のときだけ出力し、e は常に出力する。
 */
public class LogUtil {
	private LogUtil() {
	}

	public static void d(String tag, String msg) {
		if (Config.debuggable) {
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
