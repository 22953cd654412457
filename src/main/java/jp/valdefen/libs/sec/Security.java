package jp.valdefen.libs.sec;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * 署名の検証。
 */
public class Security {
	private static final String KEY_FACTORY_ALGORITHM = "RSA";
	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

	/**
	 * data の署名 signature を公開鍵で検証する (SHA1withRSA)。
	 * @param base64PublicKey X.509 形式の RSA 公開鍵 (Base64)
	 * @param data 署名されたデータ (UTF-8)
	 * @param signature 署名 (Base64)
	 * @return 正しい署名なら true。引数が null・空・不正のときや検証に失敗したときは false (例外は投げない)
	 */
	public static boolean verifyData(String base64PublicKey, String data, String signature) {
		if (isEmpty(base64PublicKey) || isEmpty(data) || isEmpty(signature)) {
			return false;
		}
		try {
			byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
			PublicKey publicKey = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(new X509EncodedKeySpec(keyBytes));

			Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
			sig.initVerify(publicKey);
			sig.update(data.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			// 鍵・署名の Base64 や形式が不正 (IllegalArgumentException, GeneralSecurityException など)
			return false;
		}
	}

	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
