/*
 * Loads the fileaccess native library when the class loads, then exposes its access-time query.
 */
package jp.valdefen.util;

public class NativeFileAccess {
	static {
		System.loadLibrary("fileaccess");
	}

	/**
	 * ファイルにアクセスし、最終アクセス時刻取得
	 * @param filename ファイル名（フルパス）
	 */
	public static native long getAccessTime(String filename);
}
