package jp.valdefen.network;

public interface PostLocationAsGuestAsyncTaskDelegate {
	/**
	 * ゲストの位置情報の投稿 (チェックイン) が終わったときに UI スレッドで呼ばれる。
	 * @param postResult レスポンスの本文。通信に失敗したときは null
	 */
	void onPostLocationAsGuest(String postResult);
}
