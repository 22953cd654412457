/*
 * Static bridge that lets static callers reach the single StartActivity without holding a
 * reference to it. init stores the activity in a shared static field, and most other methods
 * forward to it, so init must run before any of them or they throw NullPointerException. Besides
 * forwarding, it prunes stale files once the root path is reported, wraps Crypto so that failures
 * come back as empty strings, and runs runtime permission checks. Each check's result is pushed
 * back to Unity's NativeReceiver object as the string true or false.
 */
package jp.valdefen.webbaseapp;

import android.Manifest;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.unity3d.player.UnityPlayer;

import java.io.File;

import jp.valdefen.config.Config;
import jp.valdefen.util.Crypto;
import jp.valdefen.util.NativeFileAccess;

public class AppHelper {
    /**
     * Shared by every forwarding method and replaced by each init call, so the most recent
     * activity wins.
     */
    public static StartActivity mStartActivity;

    private static final String TAG = "AppHelper";

     // 初期化
    public static void init(StartActivity activity) {
        mStartActivity = activity;

    }

    // =============================================
    // StartActivity内のメソッド呼び出し
    // =============================================

    public static int getVersionCode() {
        return mStartActivity.getVersionCode();
    }

    public static String getBaseUrl() {
        return mStartActivity.getBaseUrl();
    }

    public static String getImageBaseUrl() {
        return mStartActivity.getImageBaseUrl();
    }

    public static int playSE(int seId, int progressId) {
        return mStartActivity.playSE(seId, progressId);
    }

    public static void stopSE(int soundId) {
        mStartActivity.stopSE(soundId);
    }

    public static void playBGM(String bgmName, int fadeTime, boolean isLoop) {
        // Same as the four-argument form, with reset set to false.
        mStartActivity.playBGM(bgmName, fadeTime, isLoop,false);
    }
    public static void playBGM(String bgmName, int fadeTime, boolean isLoop, boolean reset) {
        mStartActivity.playBGM(bgmName, fadeTime, isLoop,reset);
    }


    public static void stopBGM() {
        mStartActivity.stopBGM();
    }

    public static void sendJsonDataToServer(String jsonData) {
        mStartActivity.sendJsonDataToServer(jsonData);
    }

    public static void ProcessKillCommit() {
        // Finishes the activity and then kills the current process, so code after this call does
        // not run.
        mStartActivity.finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public static void onUnityInitComplete(final String rootPath) {

        {
            // 一週間以上アクセスされていないファイルを削除
            final long EXPIRE = 24 * 60 * 60 * 7 * 1000;
            File root = new File(rootPath);
            // listFiles returns null when rootPath is not a readable directory; in that case
            // pruning is skipped and the activity is still notified.
            File[] files = root.listFiles();
            if (files != null) {
                long now = System.currentTimeMillis();
                for (int i = 0; i < files.length; i++) {
                    String path = rootPath + "/" + files[i].getName();
                    // The native access time is multiplied by 1000, so it is taken as seconds
                    // since the epoch. For example, a file last read 8 days ago gives now - last
                    // of about 691,200,000, which is above EXPIRE, so it is deleted; a file read 6
                    // days ago is kept.
                    long last = NativeFileAccess.getAccessTime(path) * 1000L;
                    if (now - last > EXPIRE) {
                        // Only top-level entries are examined, the delete result is ignored, and
                        // File.delete does not remove a non-empty directory.
                        files[i].delete();
                    }
                }
            }
        }
        // Runs after pruning, so the activity hears that Unity is ready only once stale files have
        // been removed.
        mStartActivity.onUnityInitComplete();
    }

    public static void openUnityViewComplete(String message) {
        mStartActivity.openUnityViewComplete(message);
    }

    public static void closeUnityViewComplete(String message, int requestCode) {
        mStartActivity.closeUnityViewComplete(message, requestCode);
    }

    public static void unityViewCallback(String message) {
        mStartActivity.unityViewCallback(message);
    }

    public static void setNotificationAlarm(int notificationCount, int delayMinutes, String message, String title, String tag) {
        mStartActivity.setNotificationAlarm(notificationCount, delayMinutes, message, title, tag);
    }
    public static void cancelNotificationAlarm(int notificationCount) {
        mStartActivity.cancelNotificationAlarm(notificationCount);
    }

    public static void printDebugLog(String message) {
        Log.d(TAG, message);
    }

    public static String getSid() {
        // Reaches the sid through the activity's Config and its session, so init must have run.
        return mStartActivity.getConfig().getSession().getSid();
    }

    // =============================================
    // 暗号・復号
    // =============================================

    public static String encrypt(String data) {
        String enc = "";
        try {
            // Any exception from Crypto is swallowed, so callers get an empty string on failure
            // instead of an exception.
            enc = Crypto.encrypt(data);
        } catch (Exception ex) {
        }
        return enc;
    }

    public static String decrypt(String data) {
        String dec = "";
        try {
            // As with encrypt, a failure yields an empty string.
            dec = Crypto.decrypt(data);
        } catch (Exception ex) {
        }
        return dec;
    }

    // =============================================
    // 以下、汎用ヘルパーメソッド
    // =============================================

    public static boolean isDebuggable() {
        return Config.debuggable;
    }

    @JavascriptInterface
    public static void checkAccessFineLocationPermission() {
        // The permission result arrives later through the listener, so this returns at once; Unity
        // learns the outcome from the message sent in onFinished.
        RuntimePermissionManager.getInstance()
                .checkPermission(
                        mStartActivity,
                        Manifest.permission.ACCESS_FINE_LOCATION
                )
                .setOnFinishedListener(
                        new RuntimePermissionRequest.OnFinishedListener() {
                            @Override
                            public void onFinished(RuntimePermissionRequest request) {
                                UnityPlayer.UnitySendMessage("NativeReceiver", "OnCheckAccessFineLocationPermission", request.isGranted() ? "true" : "false");
                            }
                        }
                );
    }

    @JavascriptInterface
    public static void checkAccessCoarseLocationPermission() {
        RuntimePermissionManager.getInstance()
                .checkPermission(
                        mStartActivity,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                )
                .setOnFinishedListener(
                        new RuntimePermissionRequest.OnFinishedListener() {
                            @Override
                            public void onFinished(RuntimePermissionRequest request) {
                                UnityPlayer.UnitySendMessage("NativeReceiver", "OnCheckAccessCoarseLocationPermission", request.isGranted() ? "true" : "false");
                            }
                        }
                );
    }

    @JavascriptInterface
    public static void checkWriteExternalStoragePermission() {
        RuntimePermissionManager.getInstance()
                .checkPermission(
                        mStartActivity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                .setOnFinishedListener(
                        new RuntimePermissionRequest.OnFinishedListener() {
                            @Override
                            public void onFinished(RuntimePermissionRequest request) {
                                UnityPlayer.UnitySendMessage("NativeReceiver", "OnCheckWriteExternalStoragePermission", request.isGranted() ? "true" : "false");
                            }
                        }
                );
    }

    @JavascriptInterface
    public static void checkWriteReadPhoneStatePermission() {
        // Checks READ_PHONE_STATE and reports the result through
        // OnCheckWriteReadPhoneStatePermission, following the same asynchronous pattern as the
        // location checks.
        RuntimePermissionManager.getInstance()
                .checkPermission(
                        mStartActivity,
                        Manifest.permission.READ_PHONE_STATE
                )
                .setOnFinishedListener(
                        new RuntimePermissionRequest.OnFinishedListener() {
                            @Override
                            public void onFinished(RuntimePermissionRequest request) {
                                UnityPlayer.UnitySendMessage("NativeReceiver", "OnCheckWriteReadPhoneStatePermission", request.isGranted() ? "true" : "false");
                            }
                        }
                );
    }
}
