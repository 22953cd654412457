package jp.valdefen.config;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cache of the parsed settings JSON (the URL table that Config's getters read).
 * The cache is keyed by the raw JSON text, so a stored settings string that changes (another
 * Config instance, Config.allClear) is parsed again on the next read. clearAll drops the cache,
 * e.g. when the debug build switches the connection target.
 */
public class UrlConfig {
	private static String sRaw;
	private static JSONObject sParsed;

	private UrlConfig() {
	}

	/**
	 * Returns the parsed form of raw, or an empty object when raw is null or not a JSON object.
	 * The returned object must not be modified.
	 */
	static synchronized JSONObject get(String raw) {
		if (raw == null) {
			return new JSONObject();
		}
		if (sParsed == null || !raw.equals(sRaw)) {
			JSONObject parsed;
			try {
				parsed = new JSONObject(raw);
			} catch (JSONException e) {
				parsed = new JSONObject();
			}
			sRaw = raw;
			sParsed = parsed;
		}
		return sParsed;
	}

	/**
	 * キャッシュしているURL情報をすべて破棄する
	 */
	public static synchronized void clearAll() {
		sRaw = null;
		sParsed = null;
	}
}
