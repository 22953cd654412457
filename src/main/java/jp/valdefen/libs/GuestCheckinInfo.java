/*
 * Holds, unchanged, the four strings given for a guest check-in. Nothing checks them, so any of
 * them may be null, and each getter returns exactly what was passed to the constructor.
 */
package jp.valdefen.libs;

/**
 * ゲスト会員のチェックイン情報 (ページから渡される値をまとめたもの)。
 * time はハッシュ生成時刻 (UNIX 時間の秒) の文字列。
 */
public class GuestCheckinInfo {
	private final String mAppId;
	private final String mGuestUserId;
	private final String mTime;
	private final String mHash;

	public GuestCheckinInfo(String appId, String guestUserId, String time, String hash) {
		mAppId = appId;
		mGuestUserId = guestUserId;
		mTime = time;
		mHash = hash;
	}

	public String getAppId() {
		return mAppId;
	}

	public String getGuestUserId() {
		return mGuestUserId;
	}

	public String getTime() {
		return mTime;
	}

	public String getHash() {
		return mHash;
	}
}
