/*
 * Receives FCM pushes and token changes for the app and turns them into Unity callbacks through
 * ValdefenFCMHelper and into system notifications. onMessageReceived takes the title and body from
 * the notification part, falls back to the subject and message fields of a JSON string under the
 * data key "message", and then to the app name. It adds sent time, message id and sender to the
 * data map, passes the map on, and posts a notification that reopens StartActivity.
 * sendNotificationV2 and its helpers build a richer notification from a settings JSON: a numbered
 * small icon, a downloaded image, a widened big picture and a deep link carrying a timestamp.
 */
package jp.valdefen.libs.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import jp.valdefen.sangoku.R;
import jp.valdefen.webbaseapp.StartActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives FCM messages, forwards them to ValdefenFCMHelper and shows a notification.
 */
public class ValdefenFirebaseMessagingService extends FirebaseMessagingService
{

	private static final String TAG = "ValdefenFbMsgService";
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {

		dLog("From: " + remoteMessage.getFrom());
		Map<String, String> data = remoteMessage.getData();
        if (data == null) {
			return;
        }

		// Empty defaults let a message with no notification part take its text from the JSON
		// below.
		String title = "";
		String body = "";
		RemoteMessage.Notification notification = remoteMessage.getNotification();
		if(notification != null){
			title = notification.getTitle();
			body = notification.getBody();
		}

		try {
			// Any failure here, such as a missing or malformed "message" entry or a missing
			// subject or message key, is caught, and title and body keep the values they had.
			// Example: no notification part and message {"subject":"Event","message":"Starts now"}
			// gives title "Event" and body "Starts now".
			JSONObject json = new JSONObject(data.get("message"));
			if (title == null || title.isEmpty())
				title = json.getString("subject");
			if (body == null || body.isEmpty())
				body = json.getString("message");

		} catch (Exception e) {
			e.printStackTrace();
		}
        // Only the title falls back to the app name; the body may still be empty or null.
        if (title == null || title.isEmpty())
			title = getString(R.string.app_name);

		if (data != null)
		{
			// String.valueOf turns a null message id or sender into the text "null".
			data.put("google.sent_time", String.valueOf(remoteMessage.getSentTime()));
			data.put("google.message_id", String.valueOf(remoteMessage.getMessageId()));
			data.put("from", String.valueOf(remoteMessage.getFrom()));
			ValdefenFCMHelper.onMessageReceived(title, body, data);
			// The notification is posted after Unity has been told, using the same title and body.
			sendNotification(title, body);
		}
	}

	/**
	 * Notification id 0 and request code 0 are fixed, so each new message replaces the previous
	 * notification; FLAG_ONE_SHOT lets the tap intent fire once.
	 */
	private void sendNotification(String subject, String message)
	{
		Intent intent = new Intent(this, StartActivity.class);
		// CLEAR_TOP brings back an existing StartActivity and closes the activities above it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
				PendingIntent.FLAG_ONE_SHOT);

		Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationCompat.Builder notificationBuilder = createNotificationBuilder(this);

		if (null != notificationBuilder) {
			notificationBuilder.setSmallIcon(R.drawable.ic_notification0)
					.setContentTitle(subject)
					.setContentText(message)
					.setAutoCancel(true)
					.setSound(defaultSoundUri)
					.setContentIntent(pendingIntent);

			NotificationManager notificationManager =
					(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
		}
	}

	/**
	 * The layout value picks the content: 1 or 2 take title and text from the settings and use the
	 * image as the large icon; 3 takes title and text from the settings and shows the image as a
	 * big picture; 4 or 5 keep the given message and show a big picture; any other value uses the
	 * default icon only.
	 */
	private void sendNotificationV2(Context context, String subject, String message, String url, String iconSettings)
	{
		dLog("sendNotification: subject = " + subject + ", message = " + message + ", url = " + url + ", option = " + iconSettings);
		Bitmap icon = null;
		Bitmap bigPicture = null;
		int layout = 0;
		String tag = "";
		String ticker = getString(R.string.notification_title);
		JSONObject settingsJson = null;
		int smallIcon = R.drawable.ic_notification0;


		if (iconSettings != null)
		{

			try
			{
				settingsJson = new JSONObject(iconSettings);
			}
			catch (JSONException e)
			{
				e.printStackTrace();

			}

			if (settingsJson != null)
			{
				// layout and tag keep their defaults unless iconSettings parses, so the branches
				// below that read settingsJson run only when settingsJson was parsed.
				layout = settingsJson.optInt("layout", 0);
				tag = settingsJson.optString("tag", "");
				// The number becomes a drawable name, so icon 3 looks up ic_notification3; a
				// missing key gives -1, which usually finds nothing and falls back to
				// ic_notification0.
				smallIcon = settingsJson.optInt("icon", -1);
				smallIcon = getIdentifier(context, "ic_notification" + smallIcon, "drawable"); // 小アイコンの変更
				if (smallIcon == 0)
				{
					smallIcon = R.drawable.ic_notification0;
				}
			}
		}

		if (layout == 1 || layout == 2)
		{
			ticker = settingsJson.optString("title", "");
			message = settingsJson.optString("message", "");

			String imageUri = settingsJson.optString("img", "");
			if (!imageUri.equals(""))
			{
				icon = getImage(imageUri);
			}
			// A failed or skipped download still leaves a large icon to show.
			if (null == icon)
			{
				icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification0);
			}

		}
		else if (layout == 3)
		{
			ticker = settingsJson.optString("title", "");
			message = settingsJson.optString("message", "");
			icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification0);
			String imageUri = settingsJson.optString("img", "");
			if (!imageUri.equals(""))
			{
				bigPicture = getImage(imageUri);
				bigPicture = convertBigPicture(bigPicture);
			}
		}
		else if (layout == 4 || layout == 5)
		{
			// These layouts keep the notification_title ticker and the message that was passed in.
			icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification0);
			String imageUri = settingsJson.optString("img", "");
			if (!imageUri.equals(""))
			{
				bigPicture = getImage(imageUri);
				bigPicture = convertBigPicture(bigPicture);
			}
		}
		else
		{
			icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification0);
		}

		NotificationCompat.Builder builder = createNotificationBuilder(context);

		if (builder != null)
		{
			builder
					.setTicker(ticker)
					.setContentTitle(ticker)
					.setContentText(message)
					.setContentIntent(createPendingIntent(context, url, tag))
					.setDefaults(Notification.DEFAULT_SOUND)
					.setAutoCancel(true);

			if (bigPicture != null)
			{
				NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle().bigPicture(bigPicture);
				builder.setStyle(style);
			}

			// バージョン21未満では大きなアイコンも設定する
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			{
				builder.setSmallIcon(smallIcon)
						.setLargeIcon(icon);
			}
			else
			{
				builder.setSmallIcon(smallIcon);
			}

			final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// The app_name resource id serves as the notification id, and the settings tag
			// separates notifications; cancelling that pair first removes the old one before the
			// new one is posted.
			int appNameId = context.getResources().getIdentifier("app_name", "string", context.getPackageName());
			manager.cancel(tag, appNameId);
			manager.notify(tag, appNameId, builder.build());
		}
	}

	/**
	 * From API 26 the builder uses the channel id that ValdefenFCMHelper.createNotificationChannel
	 * registers; this method never returns null.
	 */
	private NotificationCompat.Builder createNotificationBuilder(Context context)
	{
		NotificationCompat.Builder builder;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
		{
			String channelId = getString(R.string.notification_channel_id);
			builder = new NotificationCompat.Builder(context, channelId);
		} else
		{
			builder = new NotificationCompat.Builder(context);
		}
		return builder;
	}

	/**
	 * Resources.getIdentifier returns 0 when no resource has that name and type.
	 */
	private int getIdentifier(Context context, String name, String defType)
	{
		return context.getResources().getIdentifier(name, defType, context.getPackageName());
	}

	private PendingIntent createPendingIntent(Context context, String url, String tag)
	{
		final String scheme = getString(R.string.valdefen_app_scheme);
		String uriOfAction = url.replaceFirst("http://", scheme + "://");

		long regTimestamp = System.currentTimeMillis();

		if (uriOfAction.contains("?"))
		{
			uriOfAction += '&';
		}
		else
		{
			uriOfAction += '?';
		}

		uriOfAction += "rt=" + regTimestamp;

		final int appNameId = getResources().getIdentifier("app_name", "string", context.getPackageName());
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriOfAction));
		intent.putExtra("notifyid", appNameId);
		intent.putExtra("notifytag", tag);
		// notifyid and notifytag carry this notification's id and tag to the activity that opens.
		return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Downloads on the calling thread and returns null when the connection fails or the data
	 * cannot be decoded.
	 */
	private Bitmap getImage(String uri)
	{
		Bitmap image = null;

		try
		{
			URL imageUrl = new URL(uri);
			HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
			conn.setDoInput(true);
			conn.connect();

			InputStream is = conn.getInputStream();
			image = BitmapFactory.decodeStream(is);

		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return image;
	}

	/**
	 * Pads the image to a 1.8:1 frame and centres it. Example: 400×100 is wider than 180, so the
	 * height becomes (int)(400/1.8)=222 and the image starts at y=(222−100)/2=61; 100×100 instead
	 * gets width 180 and starts at x=40.
	 */
	private Bitmap convertBigPicture(Bitmap bitmap)
	{
		if (bitmap == null)
			return null;

		int imageHeight = bitmap.getHeight();
		int imageWidth = bitmap.getWidth();
		Bitmap.Config config = bitmap.getConfig();
		int[] origColors = new int[imageWidth * imageHeight];

		bitmap.getPixels(origColors, 0, imageWidth, 0, 0, imageWidth, imageHeight);
		Bitmap bitmapBigPicture;

		if (imageWidth > imageHeight * 1.8f)
		{
			bitmapBigPicture = Bitmap.createBitmap(imageWidth, (int) (imageWidth / 1.8f), config);
			bitmapBigPicture.setPixels(origColors, 0, imageWidth, 0, (bitmapBigPicture.getHeight() - imageHeight) / 2, imageWidth, imageHeight);

		}
		else
		{
			bitmapBigPicture = Bitmap.createBitmap((int) (imageHeight * 1.8f), imageHeight, config);
			bitmapBigPicture.setPixels(origColors, 0, imageWidth, (bitmapBigPicture.getWidth() - imageWidth) / 2, 0, imageWidth, imageHeight);
		}

		return bitmapBigPicture;

	}

	/**
	 * Each new or rotated token goes to the helper, which posts it to the server and passes it to
	 * Unity.
	 */
	@Override
	public void onNewToken(final String token)
	{
		dLog("Refreshed token: " + token);
		ValdefenFCMHelper.onTokenRefresh(token);
	}

	private static void dLog(final String message)
	{
		Log.d(TAG, message);
	}
}
