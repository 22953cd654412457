// Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessaging (no Firebase server here).
// Topic subscriptions are kept in topics (tests read it).
package com.google.firebase.messaging;

import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class FirebaseMessaging {
	private static final String TAG = "FirebaseMessaging";
	private static final Pattern TOPIC_NAME = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");
	private static final String TOPIC_PREFIX = "/topics/";

	private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

	/** Topics subscribed to now. */
	public final Set<String> topics = Collections.synchronizedSet(new LinkedHashSet<String>());

	public static FirebaseMessaging getInstance() {
		return INSTANCE;
	}

	public Task<Void> subscribeToTopic(String topic) {
		String name = checkTopic(topic);
		topics.add(name);
		Log.d(TAG, "subscribeToTopic " + name);
		// Completes at once and changes only the local topics set, whereas the real client
		// contacts Firebase and completes its task once the subscription is done.
		return Task.completed(null);
	}

	public Task<Void> unsubscribeFromTopic(String topic) {
		String name = checkTopic(topic);
		topics.remove(name);
		Log.d(TAG, "unsubscribeFromTopic " + name);
		return Task.completed(null);
	}

	private static String checkTopic(String topic) {
		String name = topic;
		if (name != null && name.startsWith(TOPIC_PREFIX)) {
			name = name.substring(TOPIC_PREFIX.length());
		}
		if (name == null || !TOPIC_NAME.matcher(name).matches()) {
			throw new IllegalArgumentException("Invalid topic name: " + topic);
		}
		return name;
	}
}
