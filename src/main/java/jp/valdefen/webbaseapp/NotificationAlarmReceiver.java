/*
 * Turns a broadcast into a status bar notification. onReceive reads the SUBJECT, MESSAGE and URL
 * extras and drops the broadcast if any is missing; sendNotification builds the notification, and
 * createPendingIntent makes the tap open the URL. Every notification is posted under the same tag
 * and id, so each new one replaces the one before.
 */
package jp.valdefen.webbaseapp;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import jp.valdefen.config.Config;
import jp.valdefen.sangoku.R;
import jp.valdefen.util.LogUtil;

/**
 * ステータスバーに通知を表示するReceiverです。
 */
public class NotificationAlarmReceiver extends BroadcastReceiver {
	private static final String TAG = "NotificationAlarmReceiver";

	// NOTE NotificationManagerのnotifyで使用するタグとID。Intentのextrasで受け取る時に使用する。
	private static final String NOTIFICATION_ALARM_TAG = "NotificationAlarm";

	/*
	 * (non-Javadoc)
	 * @see
	 * android.content.BroadcastReceiver#onReceive(android.content.Context,
	 * android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

		String subject;
		String message;
		String url;

		/*
		 * intentのエキストラで渡された内容でステータスバーに表示する
		 */
		subject = intent.getStringExtra("SUBJECT");
		message = intent.getStringExtra("MESSAGE");
		url = intent.getStringExtra("URL");

		/*
		 * 必須項目が無ければ何もしない
		 */
		if (subject == null || message == null || url == null) {
			// An empty string still passes this check; createPendingIntent then opens the
			// configured start URL instead.
			return;
		}

		/*
		 * 通知を送る
		 */
		sendNotification(context, subject, message, url);
	}

	/**
	 * 通知を送る
	 * @param context
	 *            Context
	 */
	private void sendNotification(Context context, String subject, String message, String url) {

		LogUtil.d(TAG, "sendNotification: subject = " + subject + ", message = " + message + ", url = " + url);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(R.drawable.ic_notification0)
				.setTicker(subject)
				.setWhen(System.currentTimeMillis())
				.setContentTitle(context.getString(R.string.notification_title))
				.setContentText(message)
				.setContentIntent(createPendingIntent(context, url));

		// Android 8.0以上の場合をチャンネルIDを設定する(必須）
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder.setChannelId(context.getString(R.string.notification_channel_id));
		}

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancelling with the same tag and id first removes any earlier alarm notification before
		// the new one is posted.
		nm.cancel(NOTIFICATION_ALARM_TAG, R.string.app_name);
		nm.notify(NOTIFICATION_ALARM_TAG, R.string.app_name, builder.build());
	}

	/**
	 * PeddingIntentを生成する。
	 * @param context
	 * @param url
	 * @return PeddingIntent
	 */
	private PendingIntent createPendingIntent(Context context, String url) {
		String targetUrl;

		// An empty URL falls back to the start URL from Config, without the rt parameter.
		if (url.isEmpty()) {
			// URLが空の場合は起動URLを開く
			targetUrl = (new Config(context)).getUrlOfStart();
		} else {
			long time = System.currentTimeMillis();
			targetUrl = url;
			// Adds the current time as an rt query parameter, choosing & or ? by whether a query
			// exists: page?b=1 becomes page?b=1&rt=<millis>, and page becomes page?rt=<millis>.
			targetUrl = targetUrl + (targetUrl.contains("?") ? "&" : "?");
			targetUrl = targetUrl + "rt=" + time;
		}

		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
		i.putExtra("notifyid", R.string.app_name);
		i.putExtra("notifytag", NOTIFICATION_ALARM_TAG);

		// Request code 0 is shared by all alarm notifications; FLAG_UPDATE_CURRENT refreshes the
		// extras of any existing PendingIntent that matches this intent.
		return PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
