/*
 * Drives StartActivity end to end under Robolectric against a local game server started fresh for
 * each test. The tests cover how the app fetches its settings at launch, chooses its first page,
 * reacts to new intents, menu items and the back key, and watches page loads. Most tests launch
 * through StartApp, which idles the main looper until the WebView has loaded a URL or a dialog is
 * showing. They then assert on the shadow WebView's last loaded URL, the latest dialog, the
 * server's request counts and the messages UnityPlayer recorded. Between launches, the server's
 * settingsJson field is changed so that later fetches fail or return a different answer.
 */
package jp.valdefen.webbaseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Timer;
import java.util.TimerTask;

import jp.valdefen.config.Config;
import jp.valdefen.sangoku.R;
import jp.valdefen.start.StartApp;
import jp.valdefen.stubs.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** Splash paths, start page choice, new intents, menu, back key, page load watch. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
	/**
	 * Path whose request count on the server tells how many times the app fetched its settings.
	 */
	private static final String SETTINGS = "/ajax/settings";
	private GameServer server;
	private Application app;

	/**
	 * startServer also points Config.URL_SETTINGS at the new server. UnityPlayer's message list is
	 * static, so it is cleared here; otherwise it would carry messages over from earlier tests.
	 */
	@Before
	public void setUp() throws Exception {
		server = StartApp.startServer(new File("target/server-data"));
		StartApp.grantPermissions();
		app = RuntimeEnvironment.getApplication();
		UnityPlayer.sentMessages.clear();
	}

	@After
	public void tearDown() {
		// Stops this test's server so the next test's setUp can start its own.
		server.stop();
	}

	private Config config() {
		// The cast relies on the application under Robolectric being a ValdefenApplication, as the
		// manifest sets it up.
		return ((ValdefenApplication) app).getConfig();
	}

	private String base(String path) {
		return server.getBase() + path;
	}

	private static WebViewClient client(StartActivity a) {
		// The client the activity installed on its WebView, so tests can call its callbacks
		// directly instead of waiting for real page loads.
		return shadowOf(StartApp.webView(a)).getWebViewClient();
	}

	private static AlertDialog alert() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void click(int button) {
		// Idling after the click runs whatever the button posted, such as a retry or a finish,
		// before the caller asserts.
		alert().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void close(ActivityController<StartActivity> c) {
		// Takes the activity all the way down, so the next launch in the same test builds a new
		// instance.
		c.pause().stop().destroy();
	}

	@Test
	public void firstLaunchWaitsForSettingsLaterLaunchRefreshesThemInBackground() {
		// With nothing stored yet, the launch waits for exactly one settings fetch before opening
		// a page.
		ActivityController<StartActivity> first = StartApp.launch(null);
		assertEquals(1, server.count(SETTINGS));
		// After the first launch, the game domain's cookies carry the app version and the platform
		// type.
		String cookies = CookieManager.getInstance().getCookie("game.studio.example");
		assertTrue(cookies, cookies.contains("app_version=243") && cookies.contains("app_type=android"));
		close(first);

		// A later launch does not wait: with the server failing it still opens the stored start page.
		server.settingsJson = null;
		StartActivity later = StartApp.launch(null).get();
		assertEquals(base("/top"), StartApp.lastUrl(later));
		assertNull(ShadowDialog.getLatestDialog());
		// A count of 4 is the first launch's single fetch plus three on this launch. Those three
		// run in the background after the stored page has already opened.
		assertTrue(StartApp.runUntil(() -> server.count(SETTINGS) == 4, 5000));

		// ... and a second answer fetched in the background replaces the stored one.
		server.settingsJson = GameServer.DEFAULT_SETTINGS.replace("{base}/top", "{base}/home");
		StartApp.launch(null);
		// This polls the stored config rather than the loaded URL, because the new start URL only
		// arrives after this launch has opened its page.
		assertTrue(StartApp.runUntil(() -> config().getUrlOfStart().equals(base("/home")), 5000));
	}

	@Test
	public void noNetworkShowsNetworkErrorDialogWhoseRetryRunsTheChecksAgain() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network, the app shows the network error before it makes any request, so
		// the server counts 0 settings fetches.
		shadowOf(cm).setActiveNetworkInfo(null);
		// Another answer: this server requires a newer app than 243.
		server.settingsJson = GameServer.DEFAULT_SETTINGS.replace("\"required_version\": 1", "\"required_version\": 244");
		StartActivity a = StartApp.launch(null).get();
		assertEquals(app.getString(R.string.network_error) + " / " + app.getString(R.string.network_error_occurred),
				StartApp.describe(alert()));
		assertEquals(0, server.count(SETTINGS));

		// The network is restored before the retry, so the checks run again and pass.
		shadowOf(cm).setActiveNetworkInfo(network);
		// The retry fetches the settings once. The answer requires version 244, above the app's
		// 243, so the WebView goes to /upgrade instead of /top.
		click(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(StartApp.runUntil(() -> StartApp.lastUrl(a) != null, 10000));
		assertEquals(base("/upgrade"), StartApp.lastUrl(a));
		assertEquals(1, server.count(SETTINGS));
	}

	@Test
	public void threeFailedFetchesShowSettingsErrorDialogWhoseButtonEndsTheActivity() {
		// An answer without url_upgrade is refused like no answer at all.
		server.settingsJson = GameServer.DEFAULT_SETTINGS.replaceFirst(".*url_upgrade.*\n", "");
		StartActivity a = StartApp.launch(null).get();
		assertEquals(app.getString(R.string.settings_error) + " / " + app.getString(R.string.settings_error_occurred),
				StartApp.describe(alert()));
		// The refused answer was fetched three times before the dialog appeared. No page was
		// loaded, and no start URL was stored.
		assertEquals(3, server.count(SETTINGS));
		assertNull(StartApp.lastUrl(a));
		assertEquals("", config().getUrlOfStart());
		// The neutral button here finishes the activity instead of retrying.
		click(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(a.isFinishing());

		server.settingsJson = null;
		// The dialog left from the first launch is kept so that the wait below detects a new
		// dialog, not the leftover one.
		AlertDialog shown = alert();
		StartActivity b = StartApp.launch(null).get();
		assertTrue(StartApp.runUntil(() -> alert() != shown, 10000));
		// Three fetches from each launch. With nothing stored, the second launch also waits and
		// fails the same way.
		assertEquals(6, server.count(SETTINGS));
		click(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(b.isFinishing());
	}

	@Test
	public void startPageChoiceCampaignRedirectDeepLinksAndReferrer() {
		// as the Play Store sends it after the install
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
				.putExtra("referrer", "c=4500&m=x"));
		// Idling lets the broadcast be received and the referrer stored before the activity
		// starts.
		shadowOf(Looper.getMainLooper()).idle();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, StartActivity.class);
		// Built directly instead of through StartApp.launch, because this path neither loads a URL
		// nor shows a dialog; it starts another activity.
		ActivityController<StartActivity> c = Robolectric.buildActivity(StartActivity.class, launcher).setup();
		StartActivity a = c.get();
		// First access with campaign id 4000..4999: the conversion page instead of the start page.
		assertTrue(StartApp.runUntil(() -> shadowOf(a).peekNextStartedActivity() != null, 20000));
		Intent redirect = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, redirect.getAction());
		// The whole referrer is URL-encoded into one query value, with = becoming %3D and &
		// becoming %26.
		assertEquals("http://s.shortlink.example/ad/cnt_game.php?referrer=c%3D4500%26m%3Dx", redirect.getDataString());
		assertNull(StartApp.lastUrl(a));

		// Only once: an http deep link then opens as it is.
		c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(base("/event?id=1"))));
		assertEquals(base("/event?id=1"), StartApp.lastUrl(a));
		assertNull(shadowOf(a).getNextStartedActivity());

		NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
		// A notification posted under tag "news" and id 7, matching the notifytag and notifyid
		// extras sent below.
		nm.notify("news", 7, new Notification.Builder(app, app.getString(R.string.notification_channel_id))
				.setSmallIcon(R.drawable.ic_notification0).build());
		// The custom scheme on the configured host opens the same path over http. The notification
		// named by the extras is cancelled, so the manager holds 0 notifications.
		c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(base("/news?id=3").replace("http:", "coloplsangoku:")))
				.putExtra("notifyid", 7).putExtra("notifytag", "news"));
		assertEquals(base("/news?id=3"), StartApp.lastUrl(a));
		assertEquals(0, shadowOf(nm).size());

		// The scheme on a host other than the configured one: the start page with the install referrer.
		c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("coloplsangoku://stg.game.studio.example/news")));
		// The stored referrer c=4500&m=x is appended to the start URL as its query.
		assertEquals(base("/top?c=4500&m=x"), StartApp.lastUrl(a));
		// An http address outside the game's domain: the start page too.
		c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.org/news")));
		assertEquals(base("/top?c=4500&m=x"), StartApp.lastUrl(a));
	}

	@Test
	public void pageFinishedAndRelaunchFromLauncherAfterAnHour() throws Exception {
		ActivityController<StartActivity> c = StartApp.launch(null);
		StartActivity a = c.get();
		WebView web = StartApp.webView(a);
		View splash = a.findViewById(R.id.splash_view);
		CookieManager.getInstance().setCookie("game.studio.example", "sid=s123; path=/");
		// Finishing the local black page leaves the splash visible; only a real page hides it.
		client(a).onPageFinished(web, "file:///android_asset/black.html");
		assertEquals(View.VISIBLE, splash.getVisibility());
		client(a).onPageFinished(web, base("/top"));
		assertEquals(View.GONE, splash.getVisibility());
		// The sid cookie set before the finish reaches the session asynchronously, so the test
		// polls for it.
		assertTrue(StartApp.runUntil(() -> "s123".equals(config().getSession().getSid()), 5000));

		UnityPlayer unity = a.mUnityPlayer;
		// The wake lock is held while the activity runs. Pause and stop release it and pause
		// Unity.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		c.pause().stop();
		assertTrue(unity.paused && !ShadowPowerManager.getLatestWakeLock().isHeld());
		// The stop time (wall clock, which the looper clock does not move) is put back as if stopped earlier.
		Field stop = StartActivity.class.getDeclaredField("timeAtOnStop");
		stop.setAccessible(true);
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setFlags(0x10600000);
		// Moving the stop time 59 minutes back keeps it under the hour, so the launcher relaunch
		// leaves the current page (/top) in place.
		stop.set(a, (Long) stop.get(a) - Duration.ofMinutes(59).toMillis());
		c.newIntent(launcher);
		assertEquals(base("/top"), StartApp.lastUrl(a));
		// Two more minutes back takes it past the hour. The relaunch then starts over with the
		// black page and loads the start page once that page finishes.
		stop.set(a, (Long) stop.get(a) - Duration.ofMinutes(2).toMillis());
		c.newIntent(launcher);
		assertEquals("file:///android_asset/black.html", StartApp.lastUrl(a));
		client(a).onPageFinished(web, "file:///android_asset/black.html");
		assertEquals(base("/top"), StartApp.lastUrl(a));
		// Restart and resume take the wake lock again and unpause Unity.
		c.restart().resume();
		assertTrue(!unity.paused && ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void optionsMenuAndBackKey() throws Exception {
		ActivityController<StartActivity> c = StartApp.launch(null);
		StartActivity a = c.get();
		WebView web = StartApp.webView(a);
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		// The menu has three items. The first stays disabled until a page has finished.
		assertEquals(3, menu.size());
		assertFalse(menu.getItem(0).isEnabled());
		// Before the first page has finished the back key does nothing.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, null));
		assertFalse(a.isFinishing());

		client(a).onPageFinished(web, base("/top"));
		a.onPrepareOptionsMenu(menu);
		assertTrue(menu.getItem(0).isEnabled() && menu.getItem(1).isEnabled());
		// A link with a scheme that no app handles.
		shadowOf(app).checkActivities(true);
		try {
			assertTrue(client(a).shouldOverrideUrlLoading(web, "nohandler://x"));
		} finally {
			shadowOf(app).checkActivities(false);
		}
		// Loads another page so that the return to /top through item 9 can be seen.
		web.loadUrl(base("/other"));
		// Item 9 goes to the start page, item 8 reloads the WebView, and item 5 finishes the
		// activity and kills the process.
		a.onOptionsItemSelected(menu.findItem(9));
		assertEquals(base("/top"), StartApp.lastUrl(a));
		a.onOptionsItemSelected(menu.findItem(8));
		assertEquals(1, shadowOf(web).getReloadInvocations());
		a.onOptionsItemSelected(menu.findItem(5));
		assertTrue(a.isFinishing() && ShadowProcess.wasKilled(android.os.Process.myPid()));
		// Clears the recorded kill so the last assertion of the test checks a new one.
		ShadowProcess.clearKilledProcesses();

		// With history present, back goes back in the WebView instead of leaving.
		shadowOf(web).setCanGoBack(true);
		a.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals(1, shadowOf(web).getGoBackInvocations());

		// The page opens the Unity view and asks that Unity handle the back key.
		client(a).onPageStarted(web, base("/top"), null);
		Object js = shadowOf(web).getJavascriptInterface("android");
		// Called through reflection the way the page calls it through window.android. The final 1
		// is what routes the back key to Unity below.
		java.lang.reflect.Method open = js.getClass().getMethod("openUnityView", String.class, String.class, int.class);
		open.setAccessible(true);
		open.invoke(js, "{}", "sig", 1);
		a.openUnityViewComplete("{}");
		// 300 ms of looper time covers the delayed steps that follow the view opening.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		a.onPrepareOptionsMenu(menu);
		assertFalse(menu.getItem(0).isEnabled());
		a.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals(1, UnityPlayer.messagesTo("SceneManager", "PushedBackButton").size());

		// Closing and reopening through the activity alone, without the page asking, leaves Unity
		// not handling back. The key then shows the back_key_invalid toast, and the goBack count
		// stays at 1.
		a.closeUnityViewComplete("", 0);
		a.openUnityViewComplete("{}");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		a.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals(app.getString(R.string.back_key_invalid), ShadowToast.getTextOfLatestToast());
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		// A notification tapped while the Unity view is open is only cancelled.
		NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
		nm.notify("news", 8, new Notification.Builder(app, app.getString(R.string.notification_channel_id))
				.setSmallIcon(R.drawable.ic_notification0).build());
		// While the Unity view is open, the notification intent cancels the notification but loads
		// nothing, so the last URL stays the same.
		String shown = StartApp.lastUrl(a);
		c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(base("/news").replace("http:", "coloplsangoku:")))
				.putExtra("notifyid", 8).putExtra("notifytag", "news"));
		assertEquals(0, shadowOf(nm).size());
		assertEquals(shown, StartApp.lastUrl(a));

		a.closeUnityViewComplete("", 0);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(web).setCanGoBack(false);
		// With the Unity view closed and no history, back ends the app by killing its process.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void watchdogAndReceivedErrorShowTheErrorPage() throws Exception {
		StartActivity a = StartApp.launch(null).get();
		WebView web = StartApp.webView(a);
		// One-element arrays let the anonymous Timer record the task and the delay from inside its
		// override.
		long[] delay = {0};
		TimerTask[] task = {null};
		// schedule only records its arguments, so the watchdog fires when the test runs the task,
		// not after a real wait.
		Timer timer = new Timer(true) {
			@Override
			public void schedule(TimerTask t, long d) {
				task[0] = t;
				delay[0] = d;
			}
		};
		// The activity's watchdog timer is swapped for the recording one through reflection.
		Field wdt = StartActivity.class.getDeclaredField("webViewLoadingWDT");
		wdt.setAccessible(true);
		wdt.set(a, timer);
		client(a).onPageStarted(web, base("/slow"), null);
		// Starting a page arms the watchdog with a 30000 ms delay.
		assertEquals(30000, delay[0]);
		// The task runs on the test thread; idling then runs what it posted to the main looper.
		task[0].run();
		shadowOf(Looper.getMainLooper()).idle();
		assertErrorPage(web, base("/slow"));
		client(a).onPageFinished(web, base("/top"));
		// A finished page cancels the watchdog and sets the field to null.
		assertNull(wdt.get(a));

		// A not-found error loads no error page; the last loaded data is still the /slow page.
		client(a).onReceivedError(web, WebViewClient.ERROR_FILE_NOT_FOUND, "", base("/gone"));
		assertErrorPage(web, base("/slow"));
		// a $ in the URL is taken literally
		client(a).onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "", base("/shop?price=$5"));
		// The error page keeps $5 exactly as written when the URL is put into it.
		assertErrorPage(web, base("/shop?price=$5"));
	}

	private void assertErrorPage(WebView web, String failingUrl) {
		// The error page is loaded with loadDataWithBaseURL and must link both to the failing URL
		// and to the start page.
		String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("href=\"" + failingUrl + "\"") && html.contains("href=\"" + base("/top") + "\""));
	}
}
