package jp.valdefen.network;

public interface PostLocationAsyncTaskDelegate {
	/**
	 * 位置情報の投稿が終わったときに UI スレッドで呼ばれる。
	 * @param postResponse レスポンスの本文。通信に失敗したときは null
	 */
	void onPostLocation(String postResponse);
}
