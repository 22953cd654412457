/*
 * Holds the one-time outcome of a permission check and passes it to a single listener, whether
 * that listener is set before or after the result arrives.
 */
package jp.valdefen.webbaseapp;

public class RuntimePermissionRequest {
    /** true:リクエスト応答済/false:応答前 */
    private boolean isFinished = false;
    private boolean isGranted = false;
    private OnFinishedListener onFinishedListener;

    public boolean isFinished() {
        return isFinished;
    }

    public boolean isGranted() {
        return isGranted;
    }

    public void setOnFinishedListener(OnFinishedListener onFinishedListener) {
        this.onFinishedListener = onFinishedListener;
        if (isFinished) {
            // 応答済の場合、すぐにコールバック
            this.onFinishedListener.onFinished(this);
        }
    }

    void finish(final boolean isGranted) {
        // Only the first finish counts; later results, granted or not, change nothing and do not
        // call the listener again.
        if (isFinished) {
            // 既に応答済の場合なにもしない
            return;
        }
        isFinished = true;
        this.isGranted = isGranted;

        if (onFinishedListener != null) {
            onFinishedListener.onFinished(this);
        }
    }

    /**
     * パーミッションリクエスト完了時に呼び出されるコールバックです。
     */
    public interface OnFinishedListener {
        public void onFinished(RuntimePermissionRequest request);
    }
}
