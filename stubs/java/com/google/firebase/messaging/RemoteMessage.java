// Stand-in for Firebase's com.google.firebase.messaging.RemoteMessage (not rebuilt here).
// Built from the message's key/value bundle as delivered to the app: "from", "google.message_id",
// "google.sent_time", notification fields "gcm.notification.title" / "gcm.notification.body";
// every other key is a data entry.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
	public static final String KEY_FROM = "from";
	public static final String KEY_MESSAGE_ID = "google.message_id";
	public static final String KEY_SENT_TIME = "google.sent_time";
	public static final String KEY_NOTIFICATION_PREFIX = "gcm.notification.";
	public static final String KEY_NOTIFICATION_TITLE = KEY_NOTIFICATION_PREFIX + "title";
	public static final String KEY_NOTIFICATION_BODY = KEY_NOTIFICATION_PREFIX + "body";

	public static class Notification {
		private final String mTitle;
		private final String mBody;

		Notification(String title, String body) {
			mTitle = title;
			mBody = body;
		}

		public String getTitle() {
			return mTitle;
		}

		public String getBody() {
			return mBody;
		}
	}

	private final Bundle mBundle;
	private Map<String, String> mData;

	public RemoteMessage(Bundle bundle) {
		mBundle = (bundle == null) ? new Bundle() : new Bundle(bundle);
	}

	/** The data entries (the reserved keys left out); the map may be changed by the caller. */
	public synchronized Map<String, String> getData() {
		if (mData == null) {
			mData = new HashMap<String, String>();
			for (String key : mBundle.keySet()) {
				if (key.startsWith("google.") || key.startsWith("gcm.") || key.equals(KEY_FROM)
						|| key.equals("message_type") || key.equals("collapse_key")) {
					continue;
				}
				String value = string(key);
				if (value != null) {
					mData.put(key, value);
				}
			}
		}
		return mData;
	}

	public String getFrom() {
		return string(KEY_FROM);
	}

	public String getMessageId() {
		String id = string(KEY_MESSAGE_ID);
		return (id != null) ? id : string("message_id");
	}

	public long getSentTime() {
		String value = string(KEY_SENT_TIME);
		if (value == null) {
			return 0;
		}
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** null when the message carries no notification part. */
	public Notification getNotification() {
		boolean has = false;
		for (String key : mBundle.keySet()) {
			if (key.startsWith(KEY_NOTIFICATION_PREFIX)) {
				has = true;
				break;
			}
		}
		if (!has) {
			return null;
		}
		return new Notification(string(KEY_NOTIFICATION_TITLE), string(KEY_NOTIFICATION_BODY));
	}

	private String string(String key) {
		Object value = mBundle.get(key);
		return (value == null) ? null : value.toString();
	}
}
