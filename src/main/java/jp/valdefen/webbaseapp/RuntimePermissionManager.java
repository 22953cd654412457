/*
 * Checks Android runtime permissions and routes the user's answer back to RuntimePermissionRequest
 * objects. checkPermission answers at once below Android M or when the permission is already
 * granted. Otherwise it stores a pending request, keyed by permission name, and asks the system.
 * The activity must forward its callback to onRequestPermissionsResult, which removes each
 * answered entry and finishes it. A single static instance holds the map, so pending requests live
 * as long as the process.
 */
package jp.valdefen.webbaseapp;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.HashMap;

/**
 * 端末の動的パーミッション制御に用いられるマネージャクラスです。
 * 主にパーミッションの取得状況の確認・パーミッションのリクエスト・パーミッション確認完了後の処理の実行を行います。
 */
public final class RuntimePermissionManager {
    /** 動的パーミッション取得後に許可・不許可に関わらず結果を受け取るActivityに配信するリクエストコード(任意） */
    private static final int REQUEST_ENABLE_PERMISSION = 13579;
    /** シングルトンインスタンス */
    private static RuntimePermissionManager instance = new RuntimePermissionManager();

    /** requestPermissionsを呼び出す際に生成される、result受信前の保留Request */
    private HashMap<String, RuntimePermissionRequest> requestHashMap = new HashMap<String, RuntimePermissionRequest>();

    /***********************************************
     * ユーザー使用時に使用するメソッド
     ***********************************************/
    /**
     * RuntimePermissionManagerのインスタンスを取得します。
     *
     * @return シングルトンインスタンス
     */
    public static RuntimePermissionManager getInstance() {
        return instance;
    }

    /**
     * インスタンスを生成します。
     * （外部からインスタンスを生成させないようprivateに変更しています。）
     */
    private RuntimePermissionManager() {
    }

    /**
     * 指定したパーミッションが取得済か調べ、未取得の場合リクエストダイアログを表示します。
     * @param activity
     * @param permission
     *            (ex.Manifest.permission.ACCESS_FINE_LOCATION)
     * @return リクエスト結果を受け取るためのRequestインスタンス。
     */
    public RuntimePermissionRequest checkPermission(Activity activity, String permission) {
        RuntimePermissionRequest request = new RuntimePermissionRequest();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            request.finish(true);
            return request;
        }

        int result = ContextCompat.checkSelfPermission(activity, permission);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // 既にパーミッションを取得済
            request.finish(true);
            return request;
        }

        // A second check of the same permission while one is pending returns the same request
        // object, and the system dialog is requested again. Because a request holds a single
        // listener, a listener set by the second caller replaces the first one.
        RuntimePermissionRequest pendingRequest = requestHashMap.get(permission);
        if (pendingRequest != null) {
            // 既にRequestが存在する場合は存在するRequestを使う
            request = pendingRequest;

        } else {
            // 新しいリクエストを保留中として登録
            requestHashMap.put(permission, request);
        }
        ActivityCompat.requestPermissions(activity, new String[] { permission }, REQUEST_ENABLE_PERMISSION);
        return request;
    }

    /**
     * 指定したパーミッションをリクエストします。
     *
     * @param activity
     * @param startPermissions
     * @param requestCode
     */
    public void requestRuntimePermission(StartActivity activity, String[] startPermissions, int requestCode) {
        // Bypasses the pending map entirely; the caller chooses the request code and handles the
        // result itself.
        ActivityCompat.requestPermissions(activity, startPermissions, requestCode);
    }

    /**
     * 指定したパーミッションが許可されているか確認します。
     *
     * @param context
     * @param permission
     * @return true:許可されている/false:未許可
     */
    public boolean checkRuntimePermission(Context context, String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        int result = ContextCompat.checkSelfPermission(context, permission);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;

        } else {
            return false;
        }
    }

    /**
     * ユーザーのパーミッション変更選択後のコールバックメソッドです。
     * リクエスト発行元であるActivityのonRequestPermissionsResultから呼び出すことで、RuntimePermissionRequestのonFinishedListenerの返信を行います。
     *
     * Activiy::onRequestPermissionsResult(int requestCode, String[] permissions,int[] grantResults)内で呼び出すことでお使いください。
     *
     * @param requestCode
     *            onRequestPermissionResult(grantResults)の第一引数
     * @param permission
     *            onRequestPermissionResult(grantResults)の第二引数
     * @param grantResults
     *            onRequestPermissionResult(grantResults)の第三引数
     */
    public void onRequestPermissionsResult(int requestCode, String permission[], int[] grantResults) {
        if (requestCode != REQUEST_ENABLE_PERMISSION) {
            return;
        }

        // permission and grantResults are read at the same index, so both must come from the same
        // callback. An empty result array leaves the pending entries in the map, and a later
        // checkPermission then reuses them.
        if (grantResults.length > 0) {
            for (int i = 0; i < grantResults.length; i++) {
                // remove both fetches the entry and clears it, so a later check of the same
                // permission starts a fresh request.
                RuntimePermissionRequest request = requestHashMap.remove(permission[i]);
                if (request != null) {
                    request.finish(grantResults[i] == PackageManager.PERMISSION_GRANTED);
                }
            }
        }
    }
}
