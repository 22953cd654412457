/*
 * Runs once per start intent on IntentService's worker thread: it reads the application's Config
 * and, if GCMUtil says registration is needed, starts GCM registration, whose result arrives
 * elsewhere. Without a Config it does nothing.
 */
package jp.valdefen.libs;

import android.app.IntentService;
import android.content.Intent;

import jp.valdefen.config.Config;
import jp.valdefen.util.LogUtil;
import jp.valdefen.util.gcmtest.GCMUtil;
import jp.valdefen.webbaseapp.ValdefenApplication;

/**
 * 通知用サービス。StartActivity の起動時に開始され、
 * GCM の登録が必要 (未登録・ID が変わった・登録から24時間以上) なら登録する。
 * 登録結果は GCMIntentService.onRegistered / onError に届く。
 */
public class NtcIntentService extends IntentService {
	private static final String TAG = "NtcIntentService";

	public NtcIntentService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Config config = ((ValdefenApplication) getApplication()).getConfig();
		if (config == null) {
			return;
		}
		// RuntimeException is caught so that a failed device or manifest check ends only this
		// intent, not the process.
		try {
			if (GCMUtil.isNeedToRegister(this, config)) {
				GCMUtil.register(this);
			}
		} catch (RuntimeException e) {
			// GCM に対応していない端末・マニフェスト (checkDevice / checkManifest が例外を投げる)
			LogUtil.e(TAG, "GCM registration failed: " + e);
		}
	}
}
