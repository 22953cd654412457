/*
 * Exercises push notifications end to end under Robolectric. It covers local alarms scheduled from
 * the page's JavaScript bridge and from Unity, FCM messages and tokens handed to the Firebase
 * messaging service, and GCM registration and messages handled by the intent services. Each test
 * gets a stub game server and a launched StartActivity from setUp, then drives services through
 * run(), which starts a service once and waits until it stops itself. Results are read from the
 * shadow NotificationManager, the server's recorded forms and counts, the Unity message list and
 * the WebView's last loaded URL.
 */
package jp.valdefen.libs.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gcm.GCMRegistrar;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import jp.valdefen.config.Config;
import jp.valdefen.libs.NtcIntentService;
import jp.valdefen.sangoku.GCMIntentService;
import jp.valdefen.sangoku.R;
import jp.valdefen.start.StartApp;
import jp.valdefen.stubs.GameServer;
import jp.valdefen.webbaseapp.AppHelper;
import jp.valdefen.webbaseapp.NotificationAlarmReceiver;
import jp.valdefen.webbaseapp.StartActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * Path the stub server records token registrations under; it is the key into both
	 * server.counts and server.lastForms.
	 */
	private static final String POST = "/notification/device/post";
	private GameServer server;
	private Application app;
	private ActivityController<StartActivity> controller;
	private StartActivity activity;
	private WebView webView;
	private NotificationManager nm;

	@Before
	public void setUp() throws Exception {
		server = StartApp.startServer(new File("target/server-data"));
		StartApp.grantPermissions();
		app = RuntimeEnvironment.getApplication();
		nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
		// The Unity message list is static and outlives a test, so it is emptied here for
		// lastUnity to see only this test's messages.
		UnityPlayer.sentMessages.clear();
		controller = StartApp.launch(null);
		activity = controller.get();
		webView = StartApp.webView(activity);
		// Tells the client that the launched URL has started loading, as a real WebView would,
		// before any bridge call is made against the page.
		client().onPageStarted(webView, StartApp.lastUrl(activity), null);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void alarmFromPageAndUnityPostsNotificationWhoseTapOpensDeepLink() throws Exception {
		// The shadow lists every alarm still scheduled and can fire one on demand, which stands in
		// for waiting out the delay.
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE));
		long now = System.currentTimeMillis();
		// Arguments are id, delay in seconds, subject, message and the URL to open on tap; this
		// one goes through the page's bridge rather than AppHelper.
		js("setNotificationAlarm", 1, 60, "Troops ready", "Your army is back", server.getBase() + "/event?e=1");
		AppHelper.setNotificationAlarm(2, 30, "Stamina", "Full", "");
		AppHelper.setNotificationAlarm(3, 90, "gone", "gone", "");
		js("setNotificationAlarm", 4, 90, "gone", "gone", "");
		// Id 3 was set through AppHelper and is cancelled from the page with a comma list that
		// also holds a non-number and a zero; id 4 goes the other way round, so only ids 1 and 2
		// remain.
		js("cancelNotificationAlarm", "3,x,0");
		AppHelper.cancelNotificationAlarm(4);
		List<ShadowAlarmManager.ScheduledAlarm> list = alarms.getScheduledAlarms();
		assertEquals(2, list.size());
		ShadowAlarmManager.ScheduledAlarm unity = list.get(0), page = list.get(1);
		// The request code shows that the first scheduled alarm is id 2, the one from AppHelper.
		assertEquals(2, shadowOf(unity.operation).getRequestCode());
		// A 30 s delay puts the trigger near now + 30000 ms; the 5000 ms margin allows for time
		// spent since now was read.
		assertTrue(Math.abs(unity.getTriggerAtMs() - now - 30000) < 5000);
		assertTrue(Math.abs(page.getTriggerAtMs() - now - 60000) < 5000);

		// a broadcast missing an extra posts nothing
		app.sendBroadcast(new Intent(app, NotificationAlarmReceiver.class).putExtra("SUBJECT", "s").putExtra("MESSAGE", "m"));
		// The condition is never true, so this only runs the loopers for 200 ms to let the
		// broadcast be handled.
		StartApp.runUntil(() -> false, 200);
		assertEquals(0, shadowOf(nm).size());

		// no URL: the start page
		alarms.fireAlarm(unity);
		assertTrue(StartApp.runUntil(() -> shadowOf(nm).size() > 0, 3000));
		Notification n = shadowOf(nm).getNotification("NotificationAlarm", R.string.app_name);
		// An alarm with an empty URL opens the server's /top page.
		assertEquals(server.getBase() + "/top", shadowOf(n.contentIntent).getSavedIntent().getDataString());
		alarms.fireAlarm(page);
		StartApp.runUntil(() -> false, 200);
		// Both alarms post under tag "NotificationAlarm" and id app_name, so the second replaces
		// the first and the count stays 1.
		n = shadowOf(nm).getNotification("NotificationAlarm", R.string.app_name);
		assertEquals(1, shadowOf(nm).size());
		assertEquals("Your army is back", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(app.getString(R.string.notification_channel_id), n.getChannelId());
		assertNotNull(nm.getNotificationChannel(n.getChannelId()));

		tap(n);
		// The deep link gains an rt= parameter; the URL itself is the failure message.
		assertTrue(StartApp.lastUrl(activity), StartApp.lastUrl(activity).startsWith(server.getBase() + "/event?e=1&rt="));
	}

	@Test
	public void fcmMessagesReachUnityAndNotification() throws Exception {
		// A topic message whose JSON payload uses subject and message keys, plus a key extra.
		fcm(new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("from", "/topics/android.oshirase")
				.putExtra("message", "{\"subject\":\"Event\",\"message\":\"Starts now\"}").putExtra("key", "k1"));
		assertEquals("Event", text(nm, Notification.EXTRA_TITLE));
		assertEquals(app.getString(R.string.notification_channel_id), shadowOf(nm).getNotification(0).getChannelId());
		// Unity gets the payload rewritten with title and body keys and the key extra carried
		// along.
		assertEquals("{\"title\":\"Event\",\"body\":\"Starts now\",\"key\":\"k1\"}", lastUnity("OnFcmMessageReceived"));
		// no title anywhere: the app's name
		fcm(new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("gcm.notification.body", "Body only"));
		assertEquals(app.getString(R.string.app_name), text(nm, Notification.EXTRA_TITLE));
		assertEquals("Body only", text(nm, Notification.EXTRA_TEXT));
		assertEquals("{\"title\":\"" + app.getString(R.string.app_name) + "\",\"body\":\"Body only\"}", lastUnity("OnFcmMessageReceived"));

		// tapped while the game runs: the game comes to the front as it was
		String shown = StartApp.lastUrl(activity);
		tap(shadowOf(nm).getNotification(0));
		// The URL is unchanged, so the tap did not load a new page.
		assertEquals(shown, StartApp.lastUrl(activity));
	}

	@Test
	public void fcmTokenPostedWithSessionAndStoredOnlyOnCode100() throws Exception {
		// Any code other than "100" must leave the token unstored.
		server.notificationCode = "200";
		// The session id set as a cookie is what the post sends as mainToken.
		CookieManager.getInstance().setCookie(server.getBase(), "sid=" + server.sessionId);
		// A finished page load is what triggers the token post here.
		client().onPageFinished(webView, StartApp.lastUrl(activity));
		assertTrue(StartApp.runUntil(() -> server.counts.containsKey(POST), 5000));
		Map<String, String> form = server.lastForms.get(POST);
		assertEquals(server.sessionId, form.get("mainToken"));
		assertEquals("1", form.get("isFirebase"));
		assertTrue(FirebaseMessaging.getInstance().topics.contains("android.oshirase"));
		// Gives any storing work 300 ms to run, so the null check below is not passing only
		// because it ran too early.
		StartApp.runUntil(() -> false, 300);
		assertNull(storedToken());

		server.notificationCode = "100";
		// A new-token event posts again; with code 100 the token is stored and passed to Unity.
		fcm(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "fcm-new"));
		assertTrue(StartApp.runUntil(() -> "fcm-new".equals(storedToken()), 5000));
		assertEquals("fcm-new", lastUnity("OnReceivedFirebaseToken"));
		// Two posts: one from the page load under code 200 and one from the new token.
		assertEquals(2, (int) server.counts.get(POST));
		// a fresh stored token is not fetched again
		client().onPageFinished(webView, StartApp.lastUrl(activity));
		StartApp.runUntil(() -> false, 500);
		assertEquals(2, (int) server.counts.get(POST));
	}

	@Test
	public void gcmRegistrationFromNtcIntentService() throws Exception {
		activity.getConfig().getSession().setSid("s1");
		server.notificationCode = "300";
		// Finds the NtcIntentService intent the app started at launch; the same intent is reused
		// later.
		Intent ntc = nextService(NtcIntentService.class);
		run(NtcIntentService.class, ntc);
		// The registration run started the GCM service; handling it posts the registration under
		// code 300.
		run(GCMIntentService.class, nextService(GCMIntentService.class));
		assertEquals("s1", server.lastForms.get(POST).get("mainToken"));
		// not 100: unregistered, the delete posted, nothing kept
		run(GCMIntentService.class, nextService(GCMIntentService.class));
		assertEquals("s1", server.lastForms.get("/notification/device/delete").get("mainToken"));
		assertEquals("", new Config(app).getC2DMRegistrationId());

		// the next start registers again; 100 keeps the id
		server.notificationCode = "100";
		run(NtcIntentService.class, ntc);
		run(GCMIntentService.class, nextService(GCMIntentService.class));
		// The registration id the server received, which the stub gives a "gcm-" prefix.
		String regId = server.lastForms.get(POST).get("deviceToken");
		assertTrue(regId.startsWith("gcm-"));
		assertEquals(regId, new Config(app).getC2DMRegistrationId());
		// One registration post for each of the two registration runs.
		assertEquals(2, (int) server.counts.get(POST));
	}

	@Test
	public void gcmMessageReachesPageAndNotificationOpensDeepLink() throws Exception {
		String url = server.getBase() + "/news?id=7";
		String json = "{\"subject\":\"News\",\"message\":\"New castle\",\"url\":\"" + url + "\"}";
		// The message extra is the JSON URL-encoded, as the service expects it.
		Intent msg = new Intent(GCMRegistrar.INTENT_FROM_GCM_MESSAGE).putExtra("message", URLEncoder.encode(json, "utf-8"));
		run(GCMIntentService.class, msg);
		assertTrue(StartApp.runUntil(() -> StartApp.lastUrl(activity).contains("onNotificationReceived"), 3000));
		// The JSON reaches the page as a quoted string literal, so each double quote is
		// backslash-escaped.
		assertTrue(StartApp.lastUrl(activity).contains("Sangoku.onNotificationReceived(\"" + json.replace("\"", "\\\"") + "\");"));
		// GCM notifications are posted with an empty tag and id app_name.
		Notification n = shadowOf(nm).getNotification("", R.string.app_name);
		assertEquals("New castle", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		tap(n);
		assertTrue(StartApp.lastUrl(activity).startsWith(url + "&rt="));
		// Opening the notification also removes it.
		assertEquals(0, shadowOf(nm).size());

		// stopped: no answer to the page; started again: checkNotifications
		controller.pause().stop();
		run(GCMIntentService.class, msg);
		StartApp.runUntil(() -> false, 300);
		// While stopped, the page gets no javascript: call; the last URL is still the deep link.
		assertTrue(StartApp.lastUrl(activity).startsWith(url));
		controller.restart().resume();
		// On coming back, the page is asked to check for notifications.
		assertTrue(StartApp.lastUrl(activity).contains("Sangoku.checkNotification()"));
	}

	// ---- helpers ----

	private WebViewClient client() {
		return shadowOf(webView).getWebViewClient();
	}

	/**
	 * Calls the first declared method of the "android" bridge object that matches the name and
	 * argument count, through reflection; an unknown name fails the test.
	 */
	private Object js(String name, Object... args) throws Exception {
		Object o = shadowOf(webView).getJavascriptInterface("android");
		for (Method m : o.getClass().getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(o, args);
			}
		}
		throw new AssertionError(name);
	}

	/** Taps the notification: its content intent goes to the activity it resolves to. */
	private void tap(Notification n) throws Exception {
		// Sends the content intent; Robolectric records the activity it starts instead of
		// launching it.
		n.contentIntent.send();
		Intent started = shadowOf(app).getNextStartedActivity();
		ResolveInfo ri = app.getPackageManager().resolveActivity(started, 0);
		assertEquals(StartActivity.class.getName(), ri.activityInfo.name);
		// Delivers the started intent to the running activity, as when it is brought to the front.
		controller.newIntent(started);
		// Waits until the last URL is no longer a javascript: call, so a page load is what the
		// test reads.
		StartApp.runUntil(() -> !StartApp.lastUrl(activity).startsWith("javascript:"), 2000);
	}

	private void fcm(Intent intent) {
		run(ValdefenFirebaseMessagingService.class, intent);
	}

	private Intent nextService(Class<?> cls) {
		Intent i;
		// Takes started services in order and drops those of other classes, so each call consumes
		// them and a later call sees only newer starts.
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
				return i;
			}
		}
		throw new AssertionError("not started: " + cls);
	}

	/** Starts the service as the system would and waits until it has handled the intent. */
	private void run(Class<? extends Service> cls, Intent intent) {
		// Creates the service and sends one start command with flags 0 and start id 1.
		Service service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
		// The service stopping itself marks the intent as handled; 5000 ms is the limit.
		assertTrue(StartApp.runUntil(() -> shadowOf(service).isStoppedBySelf(), 5000));
		// Lets work posted during handling run for another 100 ms.
		StartApp.runUntil(() -> false, 100);
	}

	private String storedToken() {
		// The FCM token kept in default preferences, or null if none is stored.
		return PreferenceManager.getDefaultSharedPreferences(app).getString("PREF_KEY_FIREBASE_TOKEN", null);
	}

	private static String text(NotificationManager nm, String key) {
		// Reads the first notification in the shadow's list.
		Notification n = shadowOf(nm).getNotification(0);
		return n.extras.getCharSequence(key).toString();
	}

	private static String lastUnity(String method) {
		String last = null;
		// Reads under the list's own monitor and keeps the msg of the last entry for the method,
		// or null if there is none.
		synchronized (UnityPlayer.sentMessages) {
			for (UnityPlayer.Message m : UnityPlayer.sentMessages) {
				if (m.method.equals(method)) {
					last = m.msg;
				}
			}
		}
		return last;
	}
}
