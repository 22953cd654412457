/*
 * Saves the "referrer" extra of the received broadcast through a new Config. A broadcast without
 * that extra stores nothing.
 */
package jp.valdefen.webbaseapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.valdefen.config.Config;

/**
 * インストール時のリファラ(Play ストアの INSTALL_REFERRER)を保存するReceiverです。
 */
public class InstallReferrerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		if (referrer != null) {
			new Config(context).setReferrerAtInstalled(referrer);
		}
	}
}
