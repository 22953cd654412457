/*
 * Turns GCM push messages into status-bar notifications and reports device registration changes to
 * the game server. onRegistered and onUnregistered post the session id, with cookies from
 * createCookies, and a registration is stored only when the server answers code "100". onMessage
 * decodes the URL-encoded JSON payload and rebroadcasts it inside the app. It then calls
 * sendNotificationV2 on Jelly Bean and later, or sendNotification below it. Both read the optional
 * "option" JSON and use createPendingIntent, and each notification is keyed by the app_name string
 * id plus its tag.
 */
package jp.valdefen.sangoku;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RemoteViews;

import com.google.android.gcm.GCMBaseIntentService;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.valdefen.config.Config;
import jp.valdefen.util.Crypto;
import jp.valdefen.util.HTTP;
import jp.valdefen.util.gcmtest.GCMUtil;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GCM通知受信
 */
public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService( ){
		super("YOUR_GCM_SENDER_ID");
	}

	/**
	 * Any failure (a null HTTP result, a body that is not JSON, or a code other than "100") calls
	 * GCMUtil.unregister, so the GCM registration is undone whenever the server did not confirm
	 * it. On success the id is saved with the current time in milliseconds.
	 */
	@Override
	public void onRegistered(Context context, String registrationId) {
		Log.d("onRegistered:",registrationId);
		Config config = new Config(context);
		List<NameValuePair> postData = new ArrayList<NameValuePair>( );
		postData.add(new BasicNameValuePair("mainToken", config.getSession().getSid()));
		postData.add(new BasicNameValuePair("deviceToken", registrationId));
		postData.add(new BasicNameValuePair("clientVer", String.valueOf(config.getVersionCode())));
		List<String> cookies = createCookies(config);
		String urlOfNotificationDevicePost = config.getUrlOfNotificationDevicePost();
		String result = HTTP.post(urlOfNotificationDevicePost, postData, cookies);
		Log.d("GCMBaseIntentService", "onRegistered: registrationid = " + registrationId + ", response = " + result);
		if (result != null) {
			try {
				JSONObject json = new JSONObject(result);
				// getString throws JSONException when "code" is absent, which leads to the same
				// unregister path.
				String code = json.getString("code");
				if (code.equals("100") == true) {
					// Valid
					config.setC2DMRegistrationIdAndTime(registrationId, System.currentTimeMillis( ));
				} else {
					// Invalid response value
					GCMUtil.unregister(context);
				}
			} catch (JSONException e) {
				// Invalid(Not json format)
				GCMUtil.unregister(context);
			}
		} else {
			// Error
			GCMUtil.unregister(context);
		}
	}

	/**
	 * The response is only logged on success; a failed or malformed reply is ignored and no local
	 * state is changed here.
	 */
	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.d("onUnregistered:",registrationId);
		Config config = new Config(context);
		List<NameValuePair> postData = new ArrayList<NameValuePair>();
		postData.add(new BasicNameValuePair("mainToken", config.getSession().getSid( )));
		List<String> cookies = createCookies(config);
		String urlOfNotificationDeviceDelete = config.getUrlOfNotificationDeviceDelete();
		String result = HTTP.post(urlOfNotificationDeviceDelete, postData, cookies);
		if (result != null) {
			try {
				JSONObject json = new JSONObject(result);
				String code = json.getString("code");
				if (code.equals("100") == true) {
					Log.d("C2DMReceiver#onUnregistered", "削除成功");
				}
			} catch (JSONException e) {
				// Invalid(Not json format)
			}
		}
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.d("onError:",errorId);
	}

	@Override
	protected void onMessage(final Context context, Intent intent) {
		// message stays null only if the UTF-8 decode throws, and in that case no broadcast or
		// notification happens.
		String message = null;
		try {
			message = URLDecoder.decode(intent.getStringExtra("message"), "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace( );
		}
		Log.d("GCMBaseIntentService", "onMessage: message = " + message);
		if (message != null) {
			try {
				final JSONObject json = new JSONObject(message);
				// subject and body default to empty strings when their keys are absent. url uses
				// optString, which yields "" when missing, so createPendingIntent always receives
				// a non-null string.
				String subject = "";
				if (json.has("subject") == true) {
					subject = json.optString("subject");
				}
				String body = "";
				if (json.has("message") == true) {
					body = json.optString("message");
				}
				String url = json.optString("url");
				// The broadcast carries the whole decoded JSON text and is sent before the option
				// extra is parsed or any notification is built.
				Intent broadcastIntent = new Intent("jp.valdefen.sangoku.RECEIVED_NOTIFICATION");
				broadcastIntent.putExtra("extra_jsonstr", message);
				sendBroadcast(broadcastIntent);
				Log.d("GCMBaseIntentService", "onMessage: sendBroadcat done.");
				// option is a separate URL-encoded extra; if decoding fails it is dropped and the
				// default notification settings apply.
				String option = intent.getStringExtra("option");
				if (option != null) {
					try {
						option = URLDecoder.decode(option, "utf-8");
					} catch (UnsupportedEncodingException e) {
						option = null;
					}
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					sendNotificationV2(context, subject, body, url, option);
				} else {
					sendNotification(context, subject, body, url, option);
				}
			} catch (JSONException e) {
				// JSONデータとしてエラー
			}
		}
	}
	
	/**
	 * Each cookie is a "name=value" string. In debuggable builds an MD5 of a fixed prefix joined
	 * with the timestamp is sent next to that same timestamp, so both must come from the single
	 * time read. If hashing throws, only the timestamp cookie is added.
	 */
	private List<String> createCookies(Config config) {
		List<String> cookies = new ArrayList<String>( );
		cookies.add(config.getAndroidTokenCookieName( )  + "=" + config.generateToken( ));
		cookies.add(config.getAppVersionCookieName( ) + "=" + config.getVersionCode( ));
		cookies.add(config.getOSVersionCookieName( ) + "=" + config.getOSVersion( ));
		cookies.add(config.getAppTypeCookieName( ) + "=" + config.getAppTypeCookieValue( ));
		if (Config.debuggable == true) {
			long time = System.currentTimeMillis( );
			try {
				String value = Crypto.encryptMD5("lhmovdkjedd," + String.valueOf(time));
				cookies.add("_dyhsiuj=" + value);
			} catch (Exception e) {
				e.printStackTrace();
			}
			cookies.add("_yomr=" + String.valueOf(time));
		}
		if (Config.isAuApk == true) {
			cookies.add("auapk=1");
		}
		if (Config.isAppDebug == true) {
			cookies.add("apdebug=1");
		}
		return cookies;
	}

	/**
	 * Without a parsable option the notification uses the ic_notification0 icon, an empty tag and
	 * the standard layout.
	 */
	private void sendNotification(final Context context, final String subject, final String message, final String url, final String option) {
		Log.d("GCMBaseIntentService", "sendNotification: subject = " + subject + ", message = " + message + ", url = " + url + ", option = " + option);
		String tag = "";
		int iconId = R.drawable.ic_notification0;
		RemoteViews contentView = null;
		if (option != null) {
			JSONObject optionJson = null;
			try {
				optionJson = new JSONObject(option);
			} catch (JSONException e) {
				
			}
			if (optionJson != null) {
				contentView = getContentView(context, optionJson);
				tag = optionJson.optString("tag", "");
				// The icon name comes from the "icon" number: for example, 3 gives
				// "ic_notification3" and a missing key gives "ic_notification-1". Any name with no
				// matching drawable resolves to 0 and falls back to ic_notification0.
				iconId = getIdentifier(context, "ic_notification" + optionJson.optInt("icon", -1), "drawable");
				if (iconId == 0) {
					iconId = R.drawable.ic_notification0;
				}
			}
		}
		Notification n = new Notification(iconId, subject, System.currentTimeMillis( ));
		// setLatestEventInfo fills the default layout first, and a custom view from getContentView
		// replaces it afterwards.
		n.setLatestEventInfo(this, getString(R.string.notification_title), message, createPendingIntent(url, tag));
		if (contentView != null) {
			n.contentView = contentView;
		}
		NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancelling first removes any earlier notification with the same tag and id before the
		// new one is posted.
		manager.cancel(tag, R.string.app_name);
		manager.notify(tag, R.string.app_name, n);
	}

	/**
	 * Resolves "notification_type<layout>" as a layout resource and returns null when none exists.
	 * The layout is also inflated locally, only to learn which of the views img, title, message,
	 * time and root it contains. Only those views are filled in the RemoteViews.
	 */
	private RemoteViews getContentView(final Context context, final JSONObject optionJson) {
		final int layoutId = getIdentifier(context, "notification_type" + optionJson.optInt("layout", -1), "layout");
		RemoteViews contentView = null;
		View baseView = null;
		if (layoutId != 0) {
			contentView = new RemoteViews(getPackageName(), layoutId);
			LayoutInflater linf = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			baseView = linf.inflate(layoutId, null);
			if (baseView.findViewById(R.id.img) != null) {
				String imgurl = optionJson.optString("img", "");
				// A layout with an img view needs an image. An empty "img" or a failed download
				// returns null, so the caller keeps the default layout.
				if (imgurl.equals("")) {
					return null;
				}
				Bitmap bmp = null;
				try {
					URL url = new URL(imgurl);
					HttpURLConnection con = (HttpURLConnection)url.openConnection();
					con.setDoInput(true);
					con.connect( );
					InputStream is = con.getInputStream( );
					bmp = BitmapFactory.decodeStream(is);
					is.close( );
					con.disconnect( );
				} catch (IOException e) {
					e.printStackTrace( );
				}
				if (bmp == null) {
					return null;
				} else {
					contentView.setImageViewBitmap(R.id.img, bmp);
				}
			}
			if (baseView.findViewById(R.id.title) != null) {
				contentView.setTextViewText(R.id.title, Html.fromHtml(optionJson.optString("title", "")));
			}
			if (baseView.findViewById(R.id.message) != null) {
				contentView.setTextViewText(R.id.message, Html.fromHtml(optionJson.optString("message", "")));
			}
			if (baseView.findViewById(R.id.time) != null) {
				// "time" defaults to true. The kk pattern counts hours from 1 to 24, so just after
				// midnight reads 24:05 rather than 00:05.
				if (optionJson.optBoolean("time", true) == true) {
					Date date = new Date( );
					contentView.setTextViewText(R.id.time, new SimpleDateFormat("kk':'mm").format(date));
				} else {
					contentView.setViewVisibility(R.id.time, View.GONE);
				}
			}
			if (baseView.findViewById(R.id.root) != null && optionJson.has("bgcolor") == true) {
				// bgcolor is given without the hash: "ff0000" becomes "#ff0000" before parsing.
				contentView.setInt(R.id.root, "setBackgroundColor", Color.parseColor("#" + optionJson.optString("bgcolor")));
			}
		}
		return contentView;
	}

	/**
	 * layout picks the content. Values 1 and 2 use the option's title and message with the
	 * downloaded img as the large icon. Value 3 does the same text swap but shows img as a big
	 * picture. Values 4 and 5 keep the GCM subject and body and add img as a big picture. Any
	 * other value, including 0 when option is absent, shows plain text with the app icon.
	 */
	private void sendNotificationV2(final Context context, final String subject, final String message, final String url, final String option) {
		Log.d("GCMBaseIntentService", "sendNotificationV2: subject = " + subject + ", message = " + message + ", url = " + url + ", option = " + option);
		int layout = 0;
		String tag = "";
		int iconId = R.drawable.ic_notification0;
		String title = getString(R.string.notification_title);
		String content = message;
		String tickerText = subject;
		JSONObject optionJson = null;
		Bitmap largeIcon = null;
		Bitmap picture = null;
		if (option != null) {
			try {
				optionJson = new JSONObject(option);
			} catch (JSONException e) {
				
			}
			if (optionJson != null) {
				layout = optionJson.optInt("layout", 0);
				tag = optionJson.optString("tag", "");
				iconId = getIdentifier(context, "ic_notification" + optionJson.optInt("icon", -1), "drawable");
				if (iconId == 0) {
					iconId = R.drawable.ic_notification0;
				}
			}
		}
		// optionJson is non-null whenever layout is nonzero, because layout is only assigned
		// inside the optionJson block.
		if (layout == 1 || layout == 2) {
			title = optionJson.optString("title", "");
			content = optionJson.optString("message", "");
			String imgurl = optionJson.optString("img", "");
			if (imgurl.equals("") == false) {
				largeIcon = getImage(imgurl);
			}
			// A missing or failed download leaves largeIcon null, so the app icon is used instead.
			if (largeIcon == null) {
				largeIcon = BitmapFactory.decodeResource(getResources( ), R.drawable.icon);
			}
		} else if (layout == 3) {
			title = optionJson.optString("title", "");
			content = optionJson.optString("message", "");
			largeIcon = BitmapFactory.decodeResource(getResources( ), R.drawable.icon);
			String imgurl = optionJson.optString("img", "");
			if (imgurl.equals("") == false) {
				// convertBigPicture passes null through, so a failed download yields no big
				// picture and createNotification builds the plain style.
				picture = convertBigPicture(getImage(imgurl));
			}
		} else if (layout == 4 || layout == 5) {
			largeIcon = BitmapFactory.decodeResource(getResources( ), R.drawable.icon);
			String imgurl = optionJson.optString("img", "");
			if (imgurl.equals("") == false) {
				picture = convertBigPicture(getImage(imgurl));
			}
		} else {
			largeIcon = BitmapFactory.decodeResource(getResources( ), R.drawable.icon);
		}
		int large_w = getResources( ).getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
		int large_h = getResources( ).getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
		// Only oversized icons are scaled, to exactly the system large-icon size without keeping
		// the aspect ratio; smaller icons are left unchanged.
		if (largeIcon.getWidth( ) > large_w || largeIcon.getHeight( ) > large_h) {
			largeIcon = Bitmap.createScaledBitmap(largeIcon, large_w, large_h, true);
		}
		Notification n = createNotification(title, content, tickerText, iconId, largeIcon, picture, createPendingIntent(url, tag));
		NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(tag, R.string.app_name);
		manager.notify(tag, R.string.app_name, n);
	}
	
	/**
	 * Returns null on any IOException or when the stream does not decode as an image; callers
	 * treat null as no image.
	 */
	private Bitmap getImage(String imgurl) {
		Bitmap bmp = null;
		try {
			URL url = new URL(imgurl);
			HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
			urlConnection.setDoInput(true);
			urlConnection.connect( );
			InputStream inputStream = urlConnection.getInputStream( );
			bmp = BitmapFactory.decodeStream(inputStream);
			inputStream.close( );
			urlConnection.disconnect( );
		} catch (IOException e) {
			e.printStackTrace( );
		}
		return bmp;
	}
	
	// Pads the image to a 1.8:1 aspect ratio, centering the original
	private Bitmap convertBigPicture(Bitmap bmp) {
		if (bmp == null) {
			return null;
		}
		int h = bmp.getHeight( );
		int w = bmp.getWidth( );
		Bitmap.Config config = bmp.getConfig( );
		int[] pixels = new int[w * h];
		bmp.getPixels(pixels, 0, w, 0, 0, w, h);
		Bitmap temp;
		// For a 400x100 image, 400 > 180, so the canvas is 400x222 and the original is drawn at y
		// = (222-100)/2 = 61. For 100x100 the canvas is 180x100, drawn at x = 40. Uncovered pixels
		// keep the new bitmap's initial content.
		if (w > h * 1.8f) {
		    temp = Bitmap.createBitmap(w, (int)(w / 1.8f), config);
		    temp.setPixels(pixels, 0, w, 0, (temp.getHeight( ) - h) / 2, w, h);
		} else {
		    temp = Bitmap.createBitmap((int)(h * 1.8f), h, config);
		    temp.setPixels(pixels, 0, w, (temp.getWidth( ) - w) / 2, 0, w, h);
		}
		return temp;
	}
	
	private Notification createNotification(final String title, final String content, final String tickerText, int smallIconId, Bitmap large, Bitmap picture, PendingIntent contentIntent) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setContentTitle(Html.fromHtml(title));
		builder.setContentText(Html.fromHtml(content));
		builder.setTicker(Html.fromHtml(tickerText));
		builder.setSmallIcon(smallIconId);
		builder.setLargeIcon(large);
		builder.setContentIntent(contentIntent);
		Notification notification;
		// With a picture, BigPictureStyle repeats the content as the summary line of the expanded
		// view.
		if (picture == null) {
			notification = builder.build( );
		} else {
			NotificationCompat.BigPictureStyle picStyle = new NotificationCompat.BigPictureStyle(builder);
			picStyle.bigPicture(picture);
			picStyle.setSummaryText(Html.fromHtml(content));
			notification = picStyle.build( );
		}
		return notification;
	}
	
	private PendingIntent createPendingIntent(final String url, final String tag) {
		String newUrl = url.replaceFirst("http://", "coloplsangoku://");
		long rt = System.currentTimeMillis( );
		newUrl += ((newUrl.contains("?") == true) ? "&" : "?") + "rt=" + rt;
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(newUrl));
		i.putExtra("notifyid", R.string.app_name);
		i.putExtra("notifytag", tag);
		return PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	/**
	 * Returns 0 when the app package has no resource of that name and type, and callers treat 0 as
	 * not found.
	 */
	private int getIdentifier(final Context context, final String name, final String defType) {
		Resources resources = context.getResources( );
		String packageName = context.getPackageName( );
		return resources.getIdentifier(name, defType, packageName);
	}
}
