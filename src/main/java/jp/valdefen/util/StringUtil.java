/*
 * Stateless text helpers for three separate jobs. generateHashByJoiningColon builds one string and
 * hands it to Crypto.encryptMD5. getQueryParameter walks the query pairs and compares URL-decoded
 * names through the private decode. translateEscapedString escapes one character at a time.
 */
package jp.valdefen.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class StringUtil {

	/**
	 * seed と values をコロンで連結した文字列 (seed:value1:value2...) の MD5 を返す。
	 * null の値は空文字として連結する。
	 * @return 小文字16進32桁
	 */
	public static String generateHashByJoiningColon(String seed, String[] values) {
		StringBuilder sb = new StringBuilder();
		// Example: seed "s" with values {"a", null, "b"} joins to "s:a::b", and a null values
		// array gives just "s".
		sb.append(seed == null ? "" : seed);
		if (values != null) {
			for (String value : values) {
				sb.append(':');
				sb.append(value == null ? "" : value);
			}
		}
		return Crypto.encryptMD5(sb.toString());
	}

	/**
	 * URL のクエリ文字列からパラメータの値を取り出す (URL デコード済み)。
	 * 同名のパラメータが複数あるときは最初の値。"name" だけで "=" が無いときは ""。
	 * @return 値。URL が null・クエリ無し・パラメータ無しのときは null
	 */
	public static String getQueryParameter(String url, String name) {
		if (url == null || name == null) {
			return null;
		}
		// The fragment is cut first so that "p?x=1#y=2" cannot match y.
		int fragment = url.indexOf('#');
		if (fragment >= 0) {
			url = url.substring(0, fragment);
		}
		int question = url.indexOf('?');
		if (question < 0) {
			return null;
		}
		String query = url.substring(question + 1);
		// Empty pieces from "a=1&&b=2" or a leading "&" are skipped, so they never match a name.
		for (String pair : query.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = (eq < 0) ? pair : pair.substring(0, eq);
			// Names are compared after decoding, so "my%20key=v" matches the name "my key". The
			// loop returns on the first match, which is why a repeated name yields its first
			// value.
			if (name.equals(decode(key))) {
				return (eq < 0) ? "" : decode(pair.substring(eq + 1));
			}
		}
		return null;
	}

	/**
	 * ダブルクォートで囲んだ JavaScript の文字列リテラルに埋め込めるようにエスケープする。
	 * (javascript: URL として loadUrl されるので "%" も \\uXXXX 形式にしておく)
	 * @return エスケープ済みの文字列。null のときは ""
	 */
	public static String translateEscapedString(String str) {
		if (str == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(str.length() + 16);
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			switch (c) {
				case '\\':	sb.append("\\\\");	break;
				case '"':	sb.append("\\\"");	break;
				case '\'':	sb.append("\\'");	break;
				case '\n':	sb.append("\\n");	break;
				case '\r':	sb.append("\\r");	break;
				case '\t':	sb.append("\\t");	break;
				case '\b':	sb.append("\\b");	break;
				case '\f':	sb.append("\\f");	break;
				default:
					if (c < 0x20 || c == '%' || c == 0x2028 || c == 0x2029) {
						sb.append(String.format("\\u%04x", (int) c));
					} else {
						sb.append(c);
					}
					break;
			}
		}
		return sb.toString();
	}

	/**
	 * URLDecoder also turns '+' into a space, so "a+b" decodes to "a b". Input that cannot be
	 * decoded comes back unchanged instead of throwing.
	 */
	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		} catch (IllegalArgumentException e) {
			// 不正な %xx はそのまま
			return s;
		}
	}
}
