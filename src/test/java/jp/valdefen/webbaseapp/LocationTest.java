/*
 * Exercises location measurement, guest check-in, the preference screen and id reporting through
 * the "android" bridge under Robolectric. setUp starts the stub server, grants permissions and
 * launches StartActivity. open() then loads a page and returns the bridge object its client
 * installed, and js() calls the bridge's methods directly on the test thread. Fixes are fed
 * through the shadow LocationManager and read back from ValdefenApplication, which keeps one
 * location per provider; tests that depend on fixes wait for that map with runUntil.
 */
package jp.valdefen.webbaseapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.location.Location;
import android.location.LocationManager;
import android.preference.Preference;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.Settings;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import jp.valdefen.prefs.ValdefenDialogPreference;
import jp.valdefen.start.StartApp;
import jp.valdefen.stubs.GameServer;
import jp.valdefen.util.Crypto;
import jp.valdefen.util.StringUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

/** Location, guest check-in, the settings screen and the ids sent from the page. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
	private GameServer server;
	/**
	 * The application object holds the location state that both the bridge and the assertions
	 * read.
	 */
	private ValdefenApplication app;
	private ShadowLocationManager lm;
	private StartActivity activity;

	@Before
	public void setUp() throws Exception {
		server = StartApp.startServer(new File("target/server-data"));
		StartApp.grantPermissions();
		app = (ValdefenApplication) RuntimeEnvironment.getApplication();
		lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		activity = StartApp.launch(null).get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The browser opening url: loadUrl, then the client's callbacks; returns the page's "android" object. */
	private Object open(String url) {
		WebView wv = StartApp.webView(activity);
		wv.loadUrl(url);
		WebViewClient client = shadowOf(wv).getWebViewClient();
		client.onPageStarted(wv, url, null);
		client.onPageFinished(wv, url);
		return shadowOf(wv).getJavascriptInterface("android");
	}

	/** The page calling android.name(args). */
	private static Object js(Object android, String name, Object... args) throws Exception {
		// Takes the first declared method matching the name and argument count. When none matches,
		// NoSuchMethodException is thrown, and exceptions inside the method arrive wrapped in
		// InvocationTargetException.
		for (Method m : android.getClass().getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(android, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static Location location(String provider, double lat, double lng, float accuracy, long time) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(accuracy);
		l.setTime(time);
		return l;
	}

	/** Two fixes, gps (better accuracy) then network (newer). */
	private void twoFixes() {
		// The gps fix is accurate to 12 m at time t and the network fix to 80 m at t+5000 ms, so
		// the network fix is the newer one while gps has the better accuracy.
		lm.simulateLocation(location(LocationManager.GPS_PROVIDER, 35.681, 139.767, 12f, 1700000000000L));
		lm.simulateLocation(location(LocationManager.NETWORK_PROVIDER, 35.690, 139.700, 80f, 1700000005000L));
		// Waits up to 2000 ms for both fixes to be stored under their providers.
		StartApp.runUntil(() -> app.getLocations().size() == 2, 2000);
	}

	private String key(String host) {
		// The key the page must pass to getLocation is the MD5 of the configured check key, a dot
		// and the host; a key built for other.example is refused.
		return Crypto.encryptMD5(app.getConfig().getLocationCheckKey() + "." + host);
	}

	/** locateControl(true) after a stop; the dialog it showed, or null. */
	private AlertDialog locate(Object android) throws Exception {
		// Stopping first makes every call a fresh start. Comparing with the dialog shown before
		// tells a new dialog apart from none.
		js(android, "locateControl", false);
		Dialog before = ShadowDialog.getLatestDialog();
		js(android, "locateControl", true);
		StartApp.runUntil(() -> true, 0);
		Dialog d = ShadowDialog.getLatestDialog();
		return d == before ? null : (AlertDialog) d;
	}

	private static void ok(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StartApp.runUntil(() -> true, 0);
	}

	@Test
	public void pageLocatesAndReadsLocationWithKey() throws Exception {
		Object android = open(server.getBase() + "/top");
		// With both providers on and permission granted, starting shows no dialog and registers
		// one listener per provider. Without a fix, getLocation returns null even with the right
		// key.
		assertNull(locate(android));
		assertEquals(1, lm.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
		assertEquals(1, lm.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
		assertNull(js(android, "getLocation", key(GameServer.HOST)));

		twoFixes();
		Map<String, Location> byProvider = app.getLocations();
		assertEquals(12f, byProvider.get("gps").getAccuracy(), 0f);
		assertEquals(139.700, byProvider.get("network").getLongitude(), 0);
		// The latest location goes by time, so it is the network fix at ...5000, while the
		// accuracy reported is 12, the gps fix's value, not the newer fix's 80.
		assertEquals(1700000005000L, app.getLatestLocation().getTime());
		assertEquals(12f, app.getNowAccuracy(), 0f);

		// getLocation reports the newest fix's coordinates and time, and it refuses a wrong key or
		// a key made for another host.
		JSONObject json = new JSONObject((String) js(android, "getLocation", key(GameServer.HOST)));
		assertEquals(35.690, json.getDouble("latitude"), 0);
		assertEquals(139.700, json.getDouble("longitude"), 0);
		assertEquals(1700000005000L, json.getLong("time"));
		assertNull(js(android, "getLocation", "wrong"));
		assertNull(js(android, "getLocation", key("other.example")));

		// stop: no more listeners, later fixes are not taken, the fixes so far are kept
		js(android, "locateControl", false);
		assertTrue(lm.getLocationUpdateListeners().isEmpty());
		lm.simulateLocation(location(LocationManager.GPS_PROVIDER, 1, 1, 5f, 1700000009000L));
		StartApp.runUntil(() -> true, 0);
		assertEquals(1700000005000L, app.getLatestLocation().getTime());
		assertEquals(2, app.getLocations().size());
	}

	@Test
	public void measurementResultDialogs() throws Exception {
		Object android = open(server.getBase() + "/top");
		// -2: no permission, no dialog (the page asks for it)
		shadowOf((Application) app).denyPermissions("android.permission.ACCESS_FINE_LOCATION",
				"android.permission.ACCESS_COARSE_LOCATION");
		assertNull(locate(android));
		assertTrue(lm.getLocationUpdateListeners().isEmpty());
		StartApp.grantPermissions();

		// 2: GPS off -> measuring by network, the device's location settings offered
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// Each case below changes the providers and starts again; the dialog's title and message
		// show which case the app chose.
		AlertDialog d = locate(android);
		assertEquals("位置情報の設定 / " + app.getString(jp.valdefen.sangoku.R.string.cannot_access_location3), StartApp.describe(d));
		// With GPS disabled, only the network provider gets a listener.
		assertEquals(1, lm.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
		assertTrue(lm.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
		ok(d);
		// Confirming the dialog opens the system's location-source settings.
		assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());

		// 3: network off -> the app's settings screen offered
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		d = locate(android);
		assertEquals("位置情報の設定 / " + app.getString(jp.valdefen.sangoku.R.string.cannot_access_location4), StartApp.describe(d));
		assertTrue(lm.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());

		// -1: both off -> the settings' wording
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		d = locate(android);
		// This message is formatted with two wording strings taken from the server config.
		String[] wording = app.getConfig().getLocationSettingWording();
		assertEquals("位置情報エラー / " + app.getString(jp.valdefen.sangoku.R.string.cannot_access_location2, wording[0], wording[1]),
				StartApp.describe(d));
		assertTrue(lm.getLocationUpdateListeners().isEmpty());

		// -3: no network provider on the device
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Removing the network provider entirely gives a different error from only disabling it.
		lm.removeProvider(LocationManager.NETWORK_PROVIDER);
		d = locate(android);
		assertEquals("位置情報エラー / " + app.getString(jp.valdefen.sangoku.R.string.required_both_location_provider),
				StartApp.describe(d));
	}

	@Test
	public void guestCheckinPostsLocations() throws Exception {
		String page = server.getBase() + "/guest/checkin";
		Object android = open(page);
		assertEquals(1, lm.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
		twoFixes();

		// The first call returns 1 and starts the post. An identical call while that one is
		// running returns -1, and by then no location listeners remain.
		assertEquals(1, js(android, "doGuestCheckin", "app1", "guest1", "1700000010", "h1"));
		assertEquals(-1, js(android, "doGuestCheckin", "app1", "guest1", "1700000010", "h1"));
		assertTrue(lm.getLocationUpdateListeners().isEmpty());
		// Waits up to 10 s for the app to call back into the page through a URL containing
		// onGuestCheckin.
		assertTrue(StartApp.runUntil(() -> StartApp.lastUrl(activity).contains("onGuestCheckin"), 10000));
		Map<String, String> form = server.lastForm("/guest/checkin/post");
		assertEquals(1, server.count("/guest/checkin/post"));
		assertEquals("app1", form.get("appId"));
		assertEquals("guest1", form.get("guestUserId"));
		assertEquals("1700000010", form.get("time"));
		assertEquals("h1", form.get("hash"));
		// The form carries the provider names joined by commas, plus coordinates per provider in
		// the double's string form, so 139.700 becomes 139.7.
		assertEquals("gps,network", form.get("providers"));
		assertEquals("35.681", form.get("gps_lat"));
		assertEquals("139.7", form.get("network_lng"));
		String url = StartApp.lastUrl(activity);
		// Pulls the time that follows "ok:2" out of the callback URL. The hash given to the page
		// is generateHashByJoiningColon of the guest seed, "ok:2" and that time.
		String time = url.replaceAll("(?s).*\"ok:2\", \"(\\d+)\".*", "$1");
		String hash = StringUtil.generateHashByJoiningColon(Crypto.getGuestSeed(), new String[]{"ok:2", time});
		assertTrue(url, url.contains("Sangoku.onGuestCheckin(\"ok:2\", \"" + time + "\", \"" + hash + "\")"));

		// the page opened again: measuring anew, no fix yet
		android = open(page);
		// Opening the page again restarts measurement without a fix, so check-in returns -2 and
		// nothing more is posted.
		assertEquals(-2, js(android, "doGuestCheckin", "app1", "guest1", "1700000020", "h2"));
		assertEquals(1, server.count("/guest/checkin/post"));

		// the server fails: the check-in error dialog
		server.guestCheckinFail = true;
		android = open(page);
		twoFixes();
		assertEquals(1, js(android, "doGuestCheckin", "app1", "guest1", "1700000030", "h3"));
		assertTrue(StartApp.runUntil(() -> ShadowDialog.getLatestDialog() != null, 10000));
		assertEquals("チェックインエラー / " + app.getString(jp.valdefen.sangoku.R.string.checkin_error_message),
				StartApp.describe(ShadowDialog.getLatestDialog()));

		// the location confirm screen left with back: canceled, no data
		activity.onActivityResult(1, Activity.RESULT_CANCELED, null);
	}

	/**
	 * The network operator code is set before the preference activity is built, because the
	 * screen's entries depend on it: with 44020 the sp-mode entries are missing, and with 44010
	 * they are present.
	 */
	private static ValdefenPreferenceActivity settings(Intent intent, String operator) {
		Context c = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator(operator);
		return Robolectric.buildActivity(ValdefenPreferenceActivity.class, intent).setup().get();
	}

	@Test
	public void settingsScreen() throws Exception {
		// reached from the dialog of a measurement without network location
		Object android = open(server.getBase() + "/top");
		lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		// Confirming the dialog for disabled network location starts ValdefenPreferenceActivity,
		// and that intent is reused to build the screen.
		ok(locate(android));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ValdefenPreferenceActivity.class.getName(), intent.getComponent().getClassName());
		ValdefenPreferenceActivity prefs = settings(intent, "44020");
		// The summary reflects the provider states set above: network off, GPS on.
		assertEquals("ネットワークを使用：しない\nGPSを使用：する",
				prefs.findPreference("pref_key_location_service").getSummary().toString());
		assertNull(prefs.findPreference("prefs_category_docomospmode_category"));
		assertNull(prefs.findPreference("pref_key_docomospmode"));

		// create-shortcut dialog -> the launcher shortcut to StartActivity
		ValdefenDialogPreference shortcut = (ValdefenDialogPreference) prefs.findPreference("pref_key_create_shortcut");
		// showDialog is called by reflection with a null state Bundle. Confirming that dialog must
		// pin one launcher shortcut whose intent targets StartActivity.
		ReflectionHelpers.callInstanceMethod(shortcut, "showDialog", ReflectionHelpers.ClassParameter.from(android.os.Bundle.class, null));
		ok((AlertDialog) shortcut.getDialog());
		List<ShortcutInfo> pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts();
		assertEquals(1, pinned.size());
		assertEquals(StartActivity.class.getName(), pinned.get(0).getIntent().getComponent().getClassName());

		// docomo: the sp-mode entries, each opening its page
		prefs = settings(intent, "44010");
		Preference spmode = prefs.findPreference("pref_key_docomospmode");
		assertNotNull(prefs.findPreference("pref_key_docomospmode2"));
		assertTrue(spmode.isEnabled());
		// Clicking the entry starts a VIEW intent to the sp-mode site.
		spmode.getOnPreferenceClickListener().onPreferenceClick(spmode);
		Intent view = shadowOf(prefs).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertTrue(view.getDataString().startsWith("https://spmode.ne.jp/"));
	}

	@Test
	public void idsSentFromPage() throws Exception {
		Object android = open(server.getBase() + "/top");
		// publishedInstalls records each install publication; two calls must leave exactly one
		// entry.
		Settings.publishedInstalls.clear();
		js(android, "pushlishInstall");
		js(android, "pushlishInstall");
		assertEquals(List.of("jp.valdefen.sangoku:YOUR_FACEBOOK_APP_ID"), Settings.publishedInstalls);

		// Debug logging is forced on so that AdidHelper's log lines can be checked; the finally
		// block restores the flag for later tests.
		boolean debuggable = jp.valdefen.config.Config.debuggable;
		jp.valdefen.config.Config.debuggable = true;  // AdidHelper's DEBUG log
		try {
			js(android, "sendAdidWithUid", "u1", 1);
			// Waits up to 15 s for the result log of the post, which the test expects to report
			// false.
			assertTrue(StartApp.runUntil(() -> log("Post result: false"), 15000));
		} finally {
			jp.valdefen.config.Config.debuggable = debuggable;
		}
		// The advertising id stored in these shared preferences must appear in the log together
		// with the uid and the bundle id.
		String adid = app.getSharedPreferences("com.google.android.gms.ads.identifier", Context.MODE_PRIVATE).getString("adid", null);
		assertNotNull(adid);
		assertTrue(log("  adid : " + adid));
		assertTrue(log("  uid : u1"));
		assertTrue(log("  bundleid : jp.valdefen.sangoku"));
	}

	private static boolean log(String msg) {
		// Matches whole messages logged under the AdidHelper tag.
		return org.robolectric.shadows.ShadowLog.getLogsForTag("AdidHelper").stream().anyMatch(l -> l.msg.equals(msg));
	}
}
