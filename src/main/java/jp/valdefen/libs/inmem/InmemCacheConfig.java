package jp.valdefen.libs.inmem;

/**
 * Static final primitives are inlined, so callers must be recompiled after a change.
 */
public class InmemCacheConfig {
	/**
	 * 非同期ダウンロードをするか
	 * true なら非同期,
	 * false なら同期
	 */
	public static final boolean isDlAsync = true;
	public static final boolean doCheckChecksum = true;
}
