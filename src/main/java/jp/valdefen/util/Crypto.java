/*
 * encrypt derives the IV from an HMAC of the plaintext, encrypts with AES-CBC and prepends the IV.
 * decrypt reverses this and recomputes the HMAC, rejecting any input whose IV does not match. Both
 * keys come from one SHA-256 digest of a fixed phrase, computed once and cached. The MD5 helpers
 * give lowercase hex digests, and the two seeds are returned as constants.
 */
package jp.valdefen.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 暗号化・ハッシュ関連のユーティリティ。
 *
 * encrypt / decrypt は対になっており、encrypt の結果を decrypt すると元の文字列に戻る。
 * 形式: URL-safe Base64 (改行・パディングなし) of [IV 16 bytes][AES-128-CBC/PKCS5 ciphertext]。
 * IV は平文の HMAC-SHA256 の先頭16バイト (synthetic IV) なので、同じ平文は常に同じ暗号文になり
 * (getUniqueId2 などが毎回同じ値を返す)、decrypt は復号した平文の HMAC と IV を照合して
 * 壊れた入力・別の鍵の入力を検出する。
 */
public class Crypto {

	private static final String CHARSET = "UTF-8";

	private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";
	private static final String MAC_ALGORITHM = "HmacSHA256";
	private static final int BLOCK_SIZE = 16;
	private static final int BASE64_FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

	/** 鍵の元になる文字列。鍵はこの文字列の SHA-256 から作る */
	private static final String KEY_PHRASE = "jp.valdefen.sangoku:9c1e5b27a4d3";

	/** ゲームサーバーと共有するハッシュ用シード */
	private static final String GAME_SEED = "b52f0d8e61ac";
	/** ゲスト会員用のハッシュ用シード */
	private static final String GUEST_SEED = "7d93ae40c2f1";

	/**
	 * The cached 32-byte digest. It is set once under the class lock in getKeyMaterial and shared
	 * by getAesKey and mac.
	 */
	private static byte[] sKeyMaterial = null;

	/**
	 * 文字列を暗号化する。null のときは "" を返す。
	 * @return URL-safe Base64 の暗号文
	 */
	public static String encrypt(String data) {
		if (data == null) {
			return "";
		}
		try {
			byte[] plain = data.getBytes(CHARSET);
			// Only the first 16 of the 32 MAC bytes are kept, because AES-CBC needs a 16-byte IV.
			byte[] iv = Arrays.copyOf(mac(plain), BLOCK_SIZE);

			Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(getAesKey(), "AES"), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(plain);

			// Worked layout: a 5-byte plaintext pads to one 16-byte block, so out is 32 bytes,
			// which unpadded Base64 writes as 43 characters.
			byte[] out = new byte[iv.length + encrypted.length];
			System.arraycopy(iv, 0, out, 0, iv.length);
			System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
			return Base64.encodeToString(out, BASE64_FLAGS);
		} catch (GeneralSecurityException e) {
			// Checked failures are rethrown unchecked, so encrypt reports them instead of hiding
			// them as an empty string the way decrypt does.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * encrypt で暗号化した文字列を復号する。
	 * @return 平文。null・空文字・壊れた入力のときは ""
	 */
	public static String decrypt(String data) {
		if (data == null || data.length() == 0) {
			return "";
		}
		try {
			byte[] in = Base64.decode(data, BASE64_FLAGS);
			// At least two blocks are needed: the IV plus one ciphertext block, since padding
			// makes even empty plaintext one block long. A length off a block boundary cannot be
			// valid.
			if (in.length < BLOCK_SIZE * 2 || in.length % BLOCK_SIZE != 0) {
				return "";
			}
			byte[] iv = Arrays.copyOfRange(in, 0, BLOCK_SIZE);

			Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(getAesKey(), "AES"), new IvParameterSpec(iv));
			byte[] plain = cipher.doFinal(in, BLOCK_SIZE, in.length - BLOCK_SIZE);

			// 改ざん・別の鍵で作られた入力は IV (平文の MAC) が一致しない
			if (!MessageDigest.isEqual(iv, Arrays.copyOf(mac(plain), BLOCK_SIZE))) {
				return "";
			}
			return new String(plain, CHARSET);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * @return 文字列 (UTF-8) の MD5 を小文字16進32桁で返す
	 */
	public static String encryptMD5(String data) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			return toHex(md.digest(data.getBytes(CHARSET)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return salt + value の MD5 (小文字16進32桁)
	 */
	public static String getMD5withSalt(String value, String salt) {
		// The salt goes first, so getMD5withSalt("v", "s") hashes the string "sv".
		return encryptMD5(salt + value);
	}

	public static String getGameSeed() {
		return GAME_SEED;
	}

	public static String getGuestSeed() {
		return GUEST_SEED;
	}

	// region private

	private static synchronized byte[] getKeyMaterial() throws GeneralSecurityException, UnsupportedEncodingException {
		if (sKeyMaterial == null) {
			// SHA-256 の前半を AES 鍵、後半を MAC 鍵に使う
			sKeyMaterial = MessageDigest.getInstance("SHA-256").digest(KEY_PHRASE.getBytes(CHARSET));
		}
		return sKeyMaterial;
	}

	private static byte[] getAesKey() throws GeneralSecurityException, UnsupportedEncodingException {
		return Arrays.copyOfRange(getKeyMaterial(), 0, 16);
	}

	private static byte[] mac(byte[] data) throws GeneralSecurityException, UnsupportedEncodingException {
		Mac mac = Mac.getInstance(MAC_ALGORITHM);
		mac.init(new SecretKeySpec(Arrays.copyOfRange(getKeyMaterial(), 16, 32), MAC_ALGORITHM));
		return mac.doFinal(data);
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Each byte gives two hex digits, high nibble first. Masking with 0x0f drops sign
			// extension, so byte -1 becomes ff.
			sb.append(Character.forDigit((b >> 4) & 0x0f, 16));
			sb.append(Character.forDigit(b & 0x0f, 16));
		}
		return sb.toString();
	}

	// endregion
}
