/*
 * Drives the app's JavaScript bridge under Robolectric the way a page would. Each test starts a
 * stub game server, launches StartActivity and walks the WebView through a link to the server's
 * /top page, so that the client's onPageStarted installs the "android" interface. It then calls
 * the interface's methods by reflection on a separate thread and checks what they leave behind:
 * intents, cookies, dialogs, views and Unity messages. page() must run before js(), because js()
 * looks the interface up on the shadow WebView. The last test moves to pages outside the allowed
 * domains and expects the calls it makes to return empty values and change nothing.
 */
package jp.valdefen.webbaseapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.os.*;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.*;
import android.webkit.*;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Method;
import java.security.*;
import java.util.*;
import java.util.concurrent.FutureTask;

import jp.valdefen.libs.sec.Security;
import jp.valdefen.sangoku.R;
import jp.valdefen.start.StartApp;
import jp.valdefen.stubs.GameServer;
import jp.valdefen.util.*;
import jp.valdefen.view.DetectableKeyboardEventLayout;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

/** The page's utility calls on the JavaScript interface "android". */
@RunWith(RobolectricTestRunner.class)
public class JavascriptInterfaceTest {
	/**
	 * Stub server, started fresh in setUp and stopped in tearDown; getBase() gives the origin the
	 * tests' pages load from.
	 */
	private GameServer server;
	private StartActivity activity;
	private WebView web;

	@Before
	public void setUp() throws Exception {
		// Permissions are granted and external storage is marked mounted before any test launches
		// the activity.
		server = StartApp.startServer(new File("target/server-data"));
		StartApp.grantPermissions();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() { server.stop(); }

	/**
	 * Tests that fake device state, such as ids and accounts, do so before calling this.
	 */
	private void launch() {
		activity = StartApp.launch(null).get();
		web = StartApp.webView(activity);
		// Following a link to /top puts the bridge on a page of the stub server's domain.
		page(server.getBase() + "/top");
	}

	/** The browser following a link to url; onPageStarted adds the interface. */
	private void page(String url) {
		WebViewClient client = shadowOf(web).getWebViewClient();
		// False means the WebView loads the URL itself rather than the app diverting it. The
		// history entry is pushed before onPageStarted because the bridge's domain check reads the
		// current entry.
		assertFalse(client.shouldOverrideUrlLoading(web, url));
		shadowOf(web).pushEntryToHistory(url);
		client.onPageStarted(web, url, null);
		client.onPageFinished(web, url);
		// Drains the main looper, so UI work posted by the callbacks has run before the test goes
		// on.
		idle();
	}

	/** As the page calls it: on a thread of its own (the WebView's JavaBridge). */
	private Object js(String name, Object... args) throws Exception {
		Object bridge = shadowOf(web).getJavascriptInterface("android");
		// Takes the first declared method with a matching name and argument count; get() throws
		// NoSuchElementException when none matches.
		Method method = Arrays.stream(bridge.getClass().getDeclaredMethods())
				.filter(m -> m.getName().equals(name) && m.getParameterCount() == args.length).findFirst().get();
		method.setAccessible(true);
		// The call runs on its own thread named like the WebView's bridge thread, so the code that
		// hands work to the UI thread is exercised. call.get() blocks until the call returns and
		// rethrows any failure wrapped in ExecutionException.
		FutureTask<Object> call = new FutureTask<>(() -> method.invoke(bridge, args));
		new Thread(call, "JavaBridge").start();
		Object result = call.get();
		// Idling afterwards lets anything the bridge posted to the main looper finish before the
		// caller asserts.
		idle();
		return result;
	}

	private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
	private String lastUrl() { return StartApp.lastUrl(activity); }
	private ViewGroup root() { return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0); }
	private float ratio() { return activity.getConfig().getDevicePixcelRatio(); }
	/**
	 * The auth-token cookie for the stub domain, held in the encrypted form that Crypto.decrypt
	 * reads.
	 */
	private String token() { return activity.getCookie("studio.example", "wba_android_token"); }

	@Test
	public void clipboardShareBrowserAndPageState() throws Exception {
		launch();
		// The copied text must come back unchanged through getTextFromClipboard.
		assertEquals(true, js("copyToClipboard", "code ABC-123"));
		assertEquals("code ABC-123", js("getTextFromClipboard"));
		js("shareString", "play with me");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND + " play with me", intent.getAction() + " " + intent.getStringExtra(Intent.EXTRA_TEXT));
		js("openWithBrowser", "https://www.example.org/help");
		intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " https://www.example.org/help", intent.getAction() + " " + intent.getDataString());
		assertEquals(true, js("isAppInstalled", "jp.valdefen.sangoku"));
		assertEquals(Build.BRAND, js("getBrand"));
		assertEquals(2, js("getNetworkState"));

		View panel = activity.findViewById(R.id.loadingPanel);
		js("showLoadingPanel");
		assertEquals(View.VISIBLE, panel.getVisibility());
		js("dismissLoadingPanel");
		assertEquals(View.GONE, panel.getVisibility());
		js("setDevicePixcelRatio", 2.5f);
		assertEquals(2.5f, ratio(), 0f);
		// The error page is rendered from asset-based HTML, and its link points back to the URL
		// that failed.
		js("loadErrorPage", server.getBase() + "/broken");
		ShadowWebView.LoadDataWithBaseURL error = shadowOf(web).getLastLoadDataWithBaseURL();
		assertEquals("file:///android_asset/", error.baseUrl);
		assertTrue(error.data.contains("href=\"" + server.getBase() + "/broken\""));
		js("cacheClear");
		assertTrue(shadowOf(web).didClearCacheIncludeDiskFiles());
		js("clearWebViewHistory");
		assertTrue(shadowOf(web).wasClearHistoryCalled());

		// Back key off for 1 s, then on again by itself.
		shadowOf(web).setCanGoBack(true);
		// Disables the back key for 1 second, so the first press must not call goBack. runUntil
		// then retries the press for up to 3000 ms until one goes through, which shows the lock
		// lifts by itself.
		js("setEnableHWHistoryBack", false, 1);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(0, shadowOf(web).getGoBackInvocations());
		assertTrue(StartApp.runUntil(() -> activity.onKeyDown(KeyEvent.KEYCODE_BACK, back) && shadowOf(web).getGoBackInvocations() == 1, 3000));

		// The page's alert / confirm, answered from the app's dialog.
		List<Boolean> answers = new ArrayList<>();
		// Each receiver stores the result it is given; only the alert's OK is expected to reach
		// one.
		JsResult confirm = new JsResult(r -> answers.add(r.getResult()));
		WebChromeClient chrome = shadowOf(web).getWebChromeClient();
		chrome.onJsAlert(web, lastUrl(), "Saved", new JsResult(r -> answers.add(r.getResult())));
		// The dialog's title is the app name and its message is the page's text.
		assertEquals(activity.getString(R.string.app_name) + " / Saved", StartApp.describe(ShadowDialog.getLatestDialog()));
		// -1 is DialogInterface.BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE: the alert is confirmed
		// and the confirm is cancelled.
		ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick();
		chrome.onJsConfirm(web, lastUrl(), "Delete?", confirm);
		ShadowAlertDialog.getLatestAlertDialog().getButton(-2).performClick();
		idle();
		// Only the alert's confirmation reached a receiver; the cancelled confirm is checked on
		// its shadow below.
		assertEquals("[true]", answers.toString());
		assertTrue(shadowOf(confirm).wasCancelled()); // Robolectric's cancel only records it

		// The layout's root tells its listener of the soft keyboard.
		DetectableKeyboardEventLayout root = (DetectableKeyboardEventLayout) root();
		List<String> keyboard = new ArrayList<>();
		root.setKeyboardListener(new DetectableKeyboardEventLayout.KeyboardListener() {
			public void onKeyboardShown() { keyboard.add("shown"); }
			public void onKeyboardHidden() { keyboard.add("hidden"); }
		});
		// The first layout sets the height. The 40 and 20 pixel changes must be ignored, the drop
		// of 660 to 900 reports shown, and the return to 1600 reports hidden, which gives exactly
		// the two events asserted.
		for (int height : new int[]{1600, 1560, 900, 880, 1600}) root.layout(0, 0, 720, height);
		assertEquals("[shown, hidden]", keyboard.toString());
	}

	@Test
	public void cryptoHashesEscapesAndSignatures() throws Exception {
		String plain = "1:\u30b2:\"x\"";
		// Encryption must round-trip non-ASCII text, colons and quotes.
		String sealed = Crypto.encrypt(plain);
		assertEquals(plain, Crypto.decrypt(sealed));
		// Altering the last three characters of the sealed text makes decrypt return an empty
		// string instead of throwing.
		assertEquals("", Crypto.decrypt(sealed.substring(0, sealed.length() - 3) + "AAA"));
		// encryptMD5 gives the lowercase hex MD5 digest; this is the standard digest of "abc".
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Crypto.encryptMD5("abc"));
		// The named parameter is taken from the query and URL-decoded, while the same name in the
		// fragment is ignored.
		assertEquals("http://x/y?a=1", StringUtil.getQueryParameter("http://h/p?q&_done=http%3A%2F%2Fx%2Fy%3Fa%3D1#_done=2", "_done"));
		assertEquals("a\\\"b\\\\c\\'d\\ne\\u0025f", StringUtil.translateEscapedString("a\"b\\c'd\ne%f"));

		// A fresh RSA key pair is made on each run. The data is signed with SHA1withRSA, and both
		// the signature and the X.509-encoded public key are passed to verifyData as Base64 text.
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		String data = "{\"a\":1}";
		signer.update(data.getBytes("UTF-8"));
		Base64.Encoder base64 = Base64.getEncoder();
		String sig = base64.encodeToString(signer.sign()), key = base64.encodeToString(keys.getPublic().getEncoded());
		assertTrue(Security.verifyData(key, data, sig));
		// For changed data, a null signature or a key that does not parse, verifyData must return
		// false, not throw.
		assertFalse(Security.verifyData(key, "{\"a\":2}", sig));
		assertFalse(Security.verifyData(key, data, null));
		assertFalse(Security.verifyData("bm8ga2V5", data, sig));
	}

	@Test
	public void idsHashesAndCookies() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Device id, Android id and an account are faked before launch, so the bridge builds its
		// ids from known values.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("35824005");
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d");
		shadowOf(AccountManager.get(app)).addAccount(new Account("p@example.com", "com.google"));
		launch();

		String id = (String) js("getUniqueId", "e87e03526ab");
		// getUniqueId returns the encryption of "1:" plus the MD5 of deviceId:argument. It accepts
		// this argument, and any other value gives an empty string.
		assertEquals("1:" + Crypto.encryptMD5("35824005:e87e03526ab"), Crypto.decrypt(id));
		assertEquals("", js("getUniqueId", "other"));
		// getUniqueId2 wraps the getUniqueId value in one more layer of encryption.
		assertEquals(id, Crypto.decrypt((String) js("getUniqueId2", "e87e03526ab")));
		JSONObject another = new JSONObject((String) js("getAnotherString", "v1"));
		// getAnotherString returns JSON holding a time and a hash, where the hash is the MD5 of
		// gameSeed:argument:time.
		assertEquals(Crypto.encryptMD5(Crypto.getGameSeed() + ":v1:" + another.getString("time")), another.getString("hash"));
		JSONObject account = new JSONArray((String) js("getGoogleAccounts")).getJSONObject(0);
		assertEquals("p@example.com", account.getString("name"));
		// Each account entry carries its name and an encrypted key of the form 1:<digits>:<name>.
		assertTrue(Crypto.decrypt(account.getString("key")).matches("1:\\d+:p@example\\.com"));

		String uuid = (String) js("getTrackingUUID");
		assertTrue(uuid, uuid.matches("[0-9a-f]{32}"));
		// The tracking UUID is 32 lowercase hex digits and stays the same across calls. Opting out
		// makes it null until deleteOptOutTrackingUUID, after which the same value comes back.
		assertEquals(uuid, js("getTrackingUUID"));
		assertEquals(true, js("optOutTrackingUUID"));
		assertNull(js("getTrackingUUID"));
		js("deleteOptOutTrackingUUID");
		assertEquals(uuid, js("getTrackingUUID"));

		// Auth-token cookies, renewed only for the right hash.
		String token = token();
		assertTrue(Crypto.decrypt(token).startsWith("1:"));
		// A wrong hash leaves the cookie as it was. The accepted hash is the MD5 of
		// guestSeed:currentToken:argument, so with argument 7 the hashed string ends in ":7".
		js("updateAuthenticationCookie", "bad", 7);
		assertEquals(token, token());
		js("updateAuthenticationCookie", Crypto.encryptMD5(Crypto.getGuestSeed() + ":" + token + ":7"), 7);
		assertNotEquals(token, token());
		// After renewal, the dot-prefixed domain holds the same new token.
		assertEquals(token(), activity.getCookie(".studio.example", "wba_android_token"));
	}

	@Test
	public void runtimePermissionsAndUnityChecks() throws Exception {
		launch();
		String fine = Manifest.permission.ACCESS_FINE_LOCATION, coarse = Manifest.permission.ACCESS_COARSE_LOCATION;
		// With both location permissions denied, category 1 still reports true, while 2 and 0
		// report false. Requesting 2 asks for the two location permissions, and requesting 0 asks
		// for the whole listed set, in exactly that order.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(fine, coarse);
		assertEquals(true, js("checkRuntimePermission", 1));
		assertEquals(false, js("checkRuntimePermission", 2));
		assertEquals(false, js("checkRuntimePermission", 0));
		js("requestRuntimePermission", 2);
		assertRequested(2, coarse, fine);
		js("requestRuntimePermission", 0);
		assertRequested(0, coarse, fine, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS);

		// Unity asks through AppHelper, answered to NativeReceiver.
		UnityPlayer.sentMessages.clear();
		// Storage permission is already granted, so it is answered at once with true. The location
		// checks instead request code 13579 and answer only once onRequestPermissionsResult
		// arrives.
		AppHelper.checkWriteExternalStoragePermission();
		AppHelper.checkAccessFineLocationPermission();
		assertRequested(13579, fine);
		AppHelper.checkAccessCoarseLocationPermission();
		assertRequested(13579, coarse);
		assertEquals("[WriteExternalStorage(true)]", unity());
		// Each result for code 13579 is passed on to Unity as true or false, in the order the
		// results arrive.
		activity.onRequestPermissionsResult(13579, new String[]{fine}, new int[]{PackageManager.PERMISSION_GRANTED});
		activity.onRequestPermissionsResult(13579, new String[]{coarse}, new int[]{PackageManager.PERMISSION_DENIED});
		assertEquals("[WriteExternalStorage(true), AccessFineLocation(true), AccessCoarseLocation(false)]", unity());
	}

	private static String unity() {
		// Strips the receiver and method wording:
		// NativeReceiver.OnCheckAccessFineLocationPermission(true) becomes
		// AccessFineLocation(true).
		return UnityPlayer.sentMessages.toString().replace("NativeReceiver.OnCheck", "").replace("Permission(", "(");
	}

	private void assertRequested(int code, String... permissions) {
		// Both the request code and the order of the permissions must match the last request
		// exactly.
		assertEquals(code, shadowOf(activity).getLastRequestedPermission().requestCode);
		assertArrayEquals(permissions, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
	}

	@Test
	public void loginUsingSiwaEndsInCallbackUrl() throws Exception {
		launch();
		String callback = server.getBase() + "/siwa/callback";
		// The overlay WebView is added as one extra child of the layout root and must be removed
		// again when the login ends.
		int children = root().getChildCount();
		WebView overlay = siwa(children, callback);
		// The overlay first loads the login path for this package and user, with a t query
		// parameter.
		assertTrue(shadowOf(overlay).getLastLoadedUrl().startsWith("https://siwa.studio.example/app/v1/jp.valdefen.sangoku/login/user-1?t="));
		// Once the sign-in page finishes loading, the overlay is shown.
		shadowOf(overlay).getWebViewClient().onPageFinished(overlay, "https://appleid.apple.com/auth/authorize");
		idle();
		assertEquals(View.VISIBLE, overlay.getVisibility());
		// An image on the Apple ID page fails to load: the login goes on.
		WebResourceRequest image = (WebResourceRequest) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("isForMainFrame") ? false : null);
		shadowOf(overlay).getWebViewClient().onReceivedError(overlay, image, null);
		idle();
		assertEquals(children + 1, root().getChildCount());
		Object page = shadowOf(overlay).getJavascriptInterface("siwainterface");
		// The overlay's page posts the token; the main WebView then loads the callback with r=0,
		// the token and the device argument, and the overlay is removed.
		page.getClass().getMethod("postMessage", String.class).invoke(page, "eyJ.token");
		ended(callback + "?r=0&t=eyJ.token&d=dev-9", children);

		overlay = siwa(children, callback);
		// A main-frame host lookup error ends the login with r=3.
		shadowOf(overlay).getWebViewClient().onReceivedError(overlay, WebViewClient.ERROR_HOST_LOOKUP, "lookup", "https://siwa.studio.example/");
		ended(callback + "?r=3", children);

		overlay = siwa(children, callback);
		// The back key is consumed by the overlay and ends the login with r=1.
		assertTrue(shadowOf(overlay).getWebViewClient().shouldOverrideKeyEvent(overlay, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		ended(callback + "?r=1", children);

		// A domain argument that is not a host ends the login at once with r=2, and no overlay is
		// added.
		js("loginUsingSiwa", "not a domain", "user-1", callback, "dev-9");
		ended(callback + "?r=2", children);
	}

	private void ended(String url, int children) {
		// Idles, then checks the main WebView's last URL and that the root is back to its earlier
		// child count.
		idle();
		assertEquals(url, lastUrl());
		assertEquals(children, root().getChildCount());
	}

	private WebView siwa(int children, String callback) throws Exception {
		// The overlay is appended after the existing children, so it sits at index children.
		js("loginUsingSiwa", "siwa.studio.example", "user-1", callback, "dev-9");
		assertEquals(children + 1, root().getChildCount());
		return (WebView) root().getChildAt(children);
	}

	@Test
	public void pagesOutsideTheDomainsAreIgnored() throws Exception {
		launch();
		// loaded by the app, not by following a link: the check reads this page, not the one before
		web.loadUrl("http://www.example.org/news");
		shadowOf(web).getWebViewClient().onPageStarted(web, "http://www.example.org/news", null);
		// An empty brand marks a refused call.
		assertEquals("", js("getBrand"));
		// Each host without "evil" in it is accepted. The refused hosts include one that starts
		// with an allowed name and one that ends with it without a dot.
		for (String url : new String[]{"https://shortlink.example/s", "http://www.studio-corp.example/", "http://studio.example/",
				"http://studio.example.evil.example/", "http://evilstudio.example/", "http://evil.example/"}) {
			page(url);
			assertEquals(url, url.contains("evil") ? "" : Build.BRAND, js("getBrand"));
		}
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText("secret");
		// State that each refused call below must leave unchanged; the loop left the WebView on an
		// outside page.
		String token = token(), lastUrl = lastUrl();
		int children = root().getChildCount();
		float ratio = ratio();

		// Every call from here is made from the outside page. Each must return empty, false or
		// null and leave the clipboard, intents, panel, ratio, WebView, cookie, permission
		// requests and root as they were.
		assertEquals(false, js("copyToClipboard", "x"));
		assertEquals("", js("getTextFromClipboard"));
		assertEquals("secret", clipboard.getText().toString());
		js("shareString", "x");
		js("openWithBrowser", "https://www.example.org/");
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("", js("getUniqueId", "e87e03526ab"));
		assertNull(js("getAnotherString", "v1"));
		js("showLoadingPanel");
		assertEquals(View.GONE, activity.findViewById(R.id.loadingPanel).getVisibility());
		js("setDevicePixcelRatio", ratio + 1);
		assertEquals(ratio, ratio(), 0f);
		js("loadErrorPage", "http://evil.example/");
		assertNull(shadowOf(web).getLastLoadDataWithBaseURL());
		js("cacheClear");
		assertFalse(shadowOf(web).wasClearCacheCalled());
		// Even a correctly formed hash is ignored when it comes from an outside page.
		js("updateAuthenticationCookie", Crypto.encryptMD5(Crypto.getGuestSeed() + ":" + token + ":5"), 5);
		assertEquals(token, token());
		assertEquals(false, js("checkRuntimePermission", 1));
		js("requestRuntimePermission", 2);
		assertNull(shadowOf(activity).getLastRequestedPermission());
		js("loginUsingSiwa", "siwa.studio.example", "user-1", "http://evil.example/cb", "dev-9");
		assertEquals(children, root().getChildCount());
		assertEquals(lastUrl, lastUrl());
	}
}
