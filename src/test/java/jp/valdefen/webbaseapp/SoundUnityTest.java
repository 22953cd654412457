/*
 * Checks the sound effect slots, the routing of background music, the opening, sizing and
 * callbacks of the Unity view, and Unity's start-up cache cleaning, each driven the way the page
 * or Unity would drive it. launch brings up StartActivity against a fresh local server and
 * finishes the start page, so the JavaScript bridge is registered. js then calls bridge methods by
 * name through reflection. Results are read from AppHelper's static calls, the activity's
 * SoundPool and the messages UnityPlayer recorded for SceneManager. The main looper is idled after
 * each call, so work the app posted has run before the assertions.
 */
package jp.valdefen.webbaseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.util.List;

import javax.imageio.ImageIO;

import jp.valdefen.sangoku.BuildConfig;
import jp.valdefen.sangoku.R;
import jp.valdefen.start.StartApp;
import jp.valdefen.stubs.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** Sounds, BGM and the Unity view, from the start through StartActivity, AppHelper and the Unity stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SoundUnityTest {
	/**
	 * playSE returns this for an empty or out-of-range slot; a successful play returns a positive
	 * stream id.
	 */
	private static final int ERROR = -3; // StartActivity.PLAY_SE_RESULT_ERROR
	private GameServer server;
	private ActivityController<StartActivity> controller;
	private StartActivity activity;
	private WebView webView;
	/**
	 * The start page's URL, set in launch and written back into the shadow before each bridge
	 * call.
	 */
	private String page;
	private Object bridge;

	@Before
	public void setUp() throws Exception {
		File data = new File("target/sound-unity-data");
		data.mkdirs();
		// The data directory also serves a 4x4 PNG that the tests use as the Unity view's frame
		// image.
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", new File(data, "frame.png"));
		server = StartApp.startServer(data);
		StartApp.grantPermissions();
		// The message list is static, so messages from an earlier test would otherwise satisfy the
		// lookups here.
		UnityPlayer.sentMessages.clear();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Launches from the start and lets the browser start and finish the start page. */
	private void launch() {
		controller = StartApp.launch(null);
		activity = controller.get();
		webView = StartApp.webView(activity);
		page = StartApp.lastUrl(activity);
		assertEquals(server.getBase() + "/top", page);
		WebViewClient client = shadowOf(webView).getWebViewClient();
		client.onPageStarted(webView, page, null);
		client.onPageFinished(webView, page);
		bridge = shadowOf(webView).getJavascriptInterface("android");
		idle();
	}

	/** The page calls window.android.name(args). A real WebView keeps the page URL across javascript: loads. */
	private Object js(String name, Object... args) throws Exception {
		// Written back before every call, because the javascript: loads that earlier calls
		// triggered change the URL the shadow reports.
		ReflectionHelpers.setField(shadowOf(webView), "originalUrl", page);
		// Matches on name and argument count only, and the first declared method that fits is
		// used. invoke unboxes the boxed arguments into primitive parameters.
		for (Method m : bridge.getClass().getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				Object result = m.invoke(bridge, args);
				idle();
				return result;
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String lastMessage(String method) {
		List<UnityPlayer.Message> m = UnityPlayer.messagesTo("SceneManager", method);
		// Message text of the most recent call to that SceneManager method, or null if there was
		// none.
		return m.isEmpty() ? null : m.get(m.size() - 1).msg;
	}

	private SoundPool soundPool() {
		// Read through reflection; it becomes null once the pool has been released.
		return ReflectionHelpers.getField(activity, "mSoundPool");
	}

	@Test
	public void soundSlotsAndBgm() throws Exception {
		launch();
		// Slots 0..56 loaded at start from se000..se056.
		assertTrue(AppHelper.playSE(0, 0) > 0);
		assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.se000));
		// A loop count of -1 still plays.
		assertTrue(AppHelper.playSE(2, -1) > 0);
		assertTrue(AppHelper.playSE(56, 0) > 0);
		assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.se056));
		// 57 is one past the last loaded slot, 56.
		assertEquals(ERROR, AppHelper.playSE(57, 0));
		AppHelper.stopSE(AppHelper.playSE(1, 0));
		// Neither a real stream id nor the error value makes stopSE throw.
		AppHelper.stopSE(ERROR);

		// From the page: load another resource into a slot, refuse bad slots and names.
		assertEquals(true, js("loadSound", 3, "se001"));
		// Clears the record so the next check sees only what slot 3 played.
		shadowOf(soundPool()).clearPlayed();
		assertTrue(AppHelper.playSE(3, 0) > 0);
		assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.se001));
		// Refused: a slot out of range, an empty name, and a name with no raw resource.
		assertEquals(false, js("loadSound", 57, "se000"));
		assertEquals(false, js("loadSound", 4, ""));
		assertEquals(false, js("loadSound", 4, "se999"));
		js("unloadSound", 3);
		assertEquals(ERROR, AppHelper.playSE(3, 0));
		assertEquals(false, js("unloadSound", 57));
		// A second unload of the same slot returns false.
		assertEquals(false, js("unloadSound", 3));
		// Slot 70 is not played from the pool. It goes to Unity as PlaySE with the volume written
		// to six decimals.
		assertEquals(true, js("playSound", 70, 0.5f, 0));
		assertEquals("70,0.500000,0", lastMessage("PlaySE"));
		assertEquals(true, js("unloadAllSounds"));
		assertEquals(ERROR, AppHelper.playSE(0, 0));

		// BGM is played by Unity.
		assertEquals(true, js("playBgm", "bgm01", true, 100));
		// PlayBGM carries the name, a volume of 1.000000 whatever value was given, the loop flag
		// as 1 or 0, and the optional last flag as 1 or 0. The seek offset 1500 does not appear in
		// the message.
		assertEquals("bgm01,1.000000,1,0,", lastMessage("PlayBGM"));
		assertEquals(true, js("playBgm", "bgm02", false, 50, true));
		assertEquals("bgm02,1.000000,0,1,", lastMessage("PlayBGM"));
		assertEquals(true, js("playBgmWithSeek", "bgm03", true, 80, 1500, false));
		assertEquals("bgm03,1.000000,1,0,", lastMessage("PlayBGM"));
		AppHelper.playBGM("bgm04", 0, false);
		idle();
		assertEquals("bgm04,1.000000,0,0,", lastMessage("PlayBGM"));
		// The BGM player was never given a source: it reports the bad state as a device does.
		MediaPlayer player = ReflectionHelpers.getStaticField(StartActivity.class, "mmediaPlayer");
		shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		// seekBgm and stopBgm still report true with the player in that state.
		assertEquals(true, js("seekBgm", 1000));
		assertEquals(true, js("stopBgm"));
		AppHelper.stopBGM();
		idle();
		// Two StopBGM messages: one from the page's stopBgm and one from AppHelper.stopBGM.
		assertEquals(2, UnityPlayer.messagesTo("SceneManager", "StopBGM").size());

		// Leaving: SoundUnLoadTask unloads every slot, then its callback releases the pool.
		js("loadSound", 0, "se000");
		controller.pause();
		// Pausing alone already empties slot 0.
		assertEquals(ERROR, AppHelper.playSE(0, 0));
		controller.stop().destroy();
		assertTrue(StartApp.runUntil(() -> soundPool() == null, 5000));
	}

	@Test
	public void unityViewFromPageAndUnity() throws Exception {
		launch();
		// Frames run only as the test clock is moved, so the panel's fade does not move it past the 300 ms.
		ShadowChoreographer.setPaused(true);
		View panel = activity.findViewById(R.id.loadingPanel);
		ViewGroup unityView = (ViewGroup) activity.mUnityPlayer.getParent();
		FrameLayout unityLayout = (FrameLayout) unityView.getParent();
		// The JSON holds a non-ASCII character. param is the escaped form, prefixed with "0", that
		// Unity receives.
		String json = "{\"scene\":\"\u6226\"}";
		String param = StartActivity.convertToUnicode("0" + json);
		assertEquals(false, js("IsUnityViewOpened"));

		// Full-size view: the stand-in key verifies nothing, so Unity gets "0" + json.
		assertEquals(false, js("openUnityView", json, "c2ln"));
		assertEquals(param, lastMessage("OpenUnityView"));
		assertEquals(View.VISIBLE, panel.getVisibility());
		// Unity reports the view as opened. The panel hides, and the page callback receives the
		// JSON with its quotes escaped.
		AppHelper.openUnityViewComplete("{\"opened\":1}");
		idle();
		assertEquals(View.GONE, panel.getVisibility());
		assertTrue(StartApp.lastUrl(activity).contains("Sangoku.onOpenUnityView(\"{\\\"opened\\\":1}\")"));
		// The WebView stays visible until exactly 300 ms after the open completes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(299));
		assertEquals(View.VISIBLE, webView.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals(View.INVISIBLE, webView.getVisibility());
		assertEquals(true, js("IsUnityViewOpened"));

		// From Unity while open.
		AppHelper.unityViewCallback("{\"k\":1}");
		idle();
		assertTrue(StartApp.lastUrl(activity).contains("Sangoku.onUnityViewCallback(\"{\\\"k\\\":1}\")"));
		AppHelper.sendJsonDataToServer("{\"k\":2}");
		idle();
		assertTrue(StartApp.lastUrl(activity).contains("Sangoku.onReceiveJsonDataFromUnity(\"{\\\"k\\\":2}\")"));
		// Closing shows the WebView again and passes "done" to the page.
		AppHelper.closeUnityViewComplete("done", 0);
		idle();
		assertEquals(View.VISIBLE, webView.getVisibility());
		assertTrue(StartApp.lastUrl(activity).contains("Sangoku.onCloseUnityView(\"done\")"));
		assertEquals(false, js("IsUnityViewOpened"));

		// Back key handled by Unity (second form), full size with a frame image (third form).
		js("openUnityView", json, "c2ln", 1);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// PushedBackButton is sent with an empty message.
		assertEquals("", lastMessage("PushedBackButton"));
		js("openUnityView", json, "c2ln", server.getBase() + "/frame.png", 0);
		assertNotNull(unityLayout.getForeground());
		// Three openings so far: the full-size one, the back-key form and the frame form.
		assertEquals(3, UnityPlayer.messagesTo("SceneManager", "OpenUnityView").size());

		// Other sizes: the view is resized first and Unity is told once the new size is laid out.
		Object[][] forms = {
				{json, "c2ln", 10, 20, 100, 80},
				{json, "c2ln", null, 30, 40, 120, 90},
				{json, "c2ln", server.getBase() + "/frame.png", 5, 6, 110, 70, 130, 100}};
		int[][] sizes = {{10, 20, 100, 80, 100, 80}, {30, 40, 120, 90, 120, 90}, {5, 6, 110, 70, 130, 100}};
		for (int i = 0; i < forms.length; i++) {
			UnityPlayer.sentMessages.clear();
			assertEquals(false, js("openUnityView", forms[i]));
			// 50 ms lets the resized view be laid out before Unity gets OpenUnityView.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			assertEquals(param, lastMessage("OpenUnityView"));
			int[] s = sizes[i];
			assertEquals(s[2], unityView.getWidth());
			assertEquals(s[3], unityView.getHeight());
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) unityLayout.getLayoutParams();
			assertEquals(s[0], lp.leftMargin);
			assertEquals(s[1], lp.topMargin);
			assertEquals(s[4], lp.width);
			assertEquals(s[5], lp.height);
		}

		// Both calls return false here, and the JSON reaches Unity as ReceiveJsonDataFromServer.
		assertEquals(false, js("sendJsonDataToUnity", json, "c2ln"));
		assertEquals(param, lastMessage("ReceiveJsonDataFromServer"));
		assertEquals(false, js("verifySignature", json, "c2ln"));
		js("cleancache");
		assertEquals("", lastMessage("CleanCache"));
	}

	@Test
	public void unityInitCleansCacheThenStartPageLoadsAndHelpersAnswer() throws Exception {
		File cache = new File(RuntimeEnvironment.getApplication().getCacheDir(), UnityPlayer.CACHE_FOLDER);
		cache.mkdirs();
		long now = System.currentTimeMillis();
		// A file last accessed 8 days ago is deleted at Unity's start-up, while files 6 days old
		// and fresh ones are kept.
		File old = touched(cache, "old.bin", now - Duration.ofDays(8).toMillis());
		File recent = touched(cache, "recent.bin", now - Duration.ofDays(6).toMillis());
		File fresh = touched(cache, "fresh.bin", now);
		launch();
		assertFalse(old.exists());
		assertTrue(recent.exists());
		assertTrue(fresh.exists());
		assertTrue(activity.mUnityPlayer.initReported);

		// A later report, even for a missing folder, loads the start page again.
		AppHelper.unityViewCallback("x");
		idle();
		AppHelper.onUnityInitComplete(new File(cache, "missing").getPath());
		idle();
		// The later init report loads the start page again.
		assertEquals(page, StartApp.lastUrl(activity));

		assertEquals(243, AppHelper.getVersionCode());
		assertEquals(server.getBase() + "/", AppHelper.getBaseUrl());
		assertEquals(server.getBase() + "/img/", AppHelper.getImageBaseUrl());
		assertEquals(BuildConfig.DEBUGGABLE, AppHelper.isDebuggable());
		String enc = AppHelper.encrypt("secret \u6226");
		assertFalse(enc.isEmpty() || enc.equals("secret \u6226"));
		assertEquals("secret \u6226", AppHelper.decrypt(enc));
		// Input that is not Base64 decrypts to an empty string.
		assertEquals("", AppHelper.decrypt("not base64 %%"));

		// The session cookie the game sets is kept as the sid once a page has finished.
		CookieManager.getInstance().setCookie(activity.getConfig().getCookieDomain(), "sid=s123");
		shadowOf(webView).getWebViewClient().onPageFinished(webView, page);
		assertTrue(StartApp.runUntil(() -> "s123".equals(AppHelper.getSid()), 5000));
	}

	/**
	 * The access time is set explicitly, because the cache cleaning decides by last access time.
	 */
	private static File touched(File dir, String name, long accessMillis) throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), new byte[] {1});
		Files.setAttribute(f.toPath(), "lastAccessTime", FileTime.fromMillis(accessMillis));
		return f;
	}
}
