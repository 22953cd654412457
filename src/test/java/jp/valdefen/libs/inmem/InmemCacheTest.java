package jp.valdefen.libs.inmem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.valdefen.start.StartApp;
import jp.valdefen.stubs.GameServer;
import jp.valdefen.webbaseapp.StartActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Offline cache (private folder, storage) and resource bundles, through StartActivity. */
@RunWith(RobolectricTestRunner.class)
public class InmemCacheTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private GameServer server;
	private File data;
	private StartActivity activity;
	private WebView webView;
	private Object js;

	@Before
	public void setUp() throws Exception {
		// The inmem classes keep their folders and preferences in statics; a new test has new folders.
		for (String f : new String[] {"InmemCacheAssetController.PRIVATE_CACHE_DIR", "InmemCacheStorageController.CACHE_DIR",
				"InmemBundleController.CACHE_DIR", "InmemBundleDLService.prefs"}) {
			String[] p = f.split("\\.");
			Field field = Class.forName("jp.valdefen.libs.inmem." + p[0]).getDeclaredField(p[1]);
			field.setAccessible(true);
			field.set(null, null);
		}
		new InmemCacheStorageController(RuntimeEnvironment.getApplication()).clearVersionMap();
		new InmemCacheAssetController(RuntimeEnvironment.getApplication()).clearVersionMap();
		data = tmp.newFolder("data");
		server = StartApp.startServer(data);
		StartApp.grantPermissions();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void launch() throws Exception {
		activity = StartApp.launch(null).get();
		webView = StartApp.webView(activity);
		String top = server.getBase() + "/top";
		assertEquals(top, StartApp.lastUrl(activity));
		shadowOf(webView).getWebViewClient().onPageStarted(webView, top, null);
		js = shadowOf(webView).getJavascriptInterface("android");
	}

	private Object call(String name, Object... args) throws Exception {
		for (Method m : js.getClass().getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(js, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	private WebResourceResponse intercept(String url) {
		WebViewClient client = shadowOf(webView).getWebViewClient();
		return client.shouldInterceptRequest(webView, url);
	}

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[1024];
		for (int n; (n = in.read(b)) != -1;) {
			out.write(b, 0, n);
		}
		// not closed: closing a ParcelFileDescriptor stream needs java.io opened to Robolectric
		return out.toString("UTF-8");
	}

	/** "mime encoding body" of a served resource. */
	private static String served(WebResourceResponse r) throws Exception {
		return r.getMimeType() + " " + r.getEncoding() + " " + read(r.getData());
	}

	private static String sha1(String s) throws Exception {
		return InmemCacheUtil.convertToHex(MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)));
	}

	private void put(String path, String content) throws Exception {
		File f = new File(data, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Puts bundle/name.txt (checksums, bad.png listed with a wrong one), bundle/name.zip and the single
	 * files under bundle/name/; returns the list's key.
	 */
	private String putBundle(String name, Map<String, String> files) throws Exception {
		StringBuilder list = new StringBuilder("{\"bad.png\":\"" + sha1("other") + "\"");
		files.put("bad.png", "bad");
		new File(data, "bundle").mkdirs();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(data, "bundle/" + name + ".zip")));
		for (Map.Entry<String, String> e : files.entrySet()) {
			put("bundle/" + name + "/" + e.getKey(), e.getValue());
			zip.putNextEntry(new ZipEntry(name + "/" + e.getKey()));
			zip.write(e.getValue().getBytes(StandardCharsets.UTF_8));
			if (!e.getKey().equals("bad.png")) {
				list.append(",\"" + e.getKey() + "\":\"" + sha1(e.getValue()) + "\"");
			}
		}
		zip.putNextEntry(new ZipEntry("../evil.css"));
		zip.close();
		put("bundle/" + name + ".txt", list + "}");
		return sha1(list + "}");
	}

	private static Map<String, String> files(String... kv) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put(kv[i], kv[i + 1]);
		}
		return m;
	}

	/** Runs the bundle service for each start the app asked for, as the system would. */
	private void runServices() throws Exception {
		StartApp.runUntil(() -> true, 0);
		Application app = RuntimeEnvironment.getApplication();
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			if (i.getComponent().getClassName().equals(InmemBundleDLService.class.getName())) {
				Robolectric.buildService(InmemBundleDLService.class, i).create().get().onHandleIntent(i);
			}
		}
	}

	@Test
	public void privateAndStorageFilesServedToTheWebView() throws Exception {
		put("img/chara.png", "chara v2");
		launch();
		File inmem = new File(activity.getFilesDir(), "inmem");
		assertEquals("243", new String(Files.readAllBytes(new File(inmem, "ver.txt").toPath())));
		assertTrue(new File(inmem, "btn_start-1.png").isFile() && new File(inmem, "title_logo-3.png").isFile());

		// once per version code: a deleted copy comes back only when ver.txt holds an older code
		new File(inmem, "btn_start-1.png").delete();
		InmemCacheController cache = new InmemCacheController(activity);
		cache.copyAssetFileToPrivate(false);
		assertFalse(new File(inmem, "btn_start-1.png").exists());
		Files.write(new File(inmem, "ver.txt").toPath(), "242".getBytes());
		cache.copyAssetFileToPrivate(false);
		assertTrue(new File(inmem, "btn_start-1.png").isFile());
		// an empty ver.txt (a write cut short) counts as never copied
		new File(inmem, "btn_start-1.png").delete();
		Files.write(new File(inmem, "ver.txt").toPath(), new byte[0]);
		cache.copyAssetFileToPrivate(false);
		assertTrue(new File(inmem, "btn_start-1.png").isFile());

		// negative imv: the private folder, with the MIME type and encoding of the extension
		String img = "http://img.studio.example:" + server.getPort() + "/img/";
		assertEquals("text/css UTF-8 body { margin: 0; background: #000; color: #fff; }", served(intercept(img + "common.css?imv=-1")).trim());
		assertTrue(served(intercept(img + "btn_start.png?imv=-1")).startsWith("image/png null "));
		assertNull(intercept(img + "btn_start.png?imv=-2"));

		// not cacheable: no version or bundle, unknown extension, host outside the domains
		put("img/a.js", "js");
		for (String url : new String[] {img + "chara.png", img + "a.js?imv=1", "http://localhost:" + server.getPort() + "/img/chara.png?imv=2",
				"http://img.studio.example.evil.example:" + server.getPort() + "/img/chara.png?imv=2"}) {
			assertNull(url, intercept(url));
		}

		// storage: missing, downloaded in the background, served on the next request
		InmemCacheStorageController storage = new InmemCacheStorageController(activity);
		File dir = InmemCacheStorageController.getCacheDirectory(activity);
		assertNull(intercept(img + "chara.png?imv=2"));
		assertTrue(StartApp.runUntil(() -> storage.getVersion("chara") == 2, 5000));
		assertEquals("image/png null chara v2", served(intercept(img + "chara.png?imv=2")));
		// a new version replaces the old file
		put("img/chara.png", "chara v3");
		assertNull(intercept(img + "chara.png?imv=3"));
		assertTrue(StartApp.runUntil(() -> storage.getVersion("chara") == 3, 5000));
		assertEquals("image/png null chara v3", served(intercept(img + "chara.png?imv=3")));
		assertFalse(new File(dir, "chara-2.png").exists());
		assertEquals(2, server.count("/img/chara.png"));
		assertEquals(0, server.count("/img/a.js"));
		// a file missing under the registered version is fetched again and kept
		String v3 = img + "chara.png?imv=3";
		new File(dir, "chara-3.png").delete();
		assertNull(intercept(v3));
		assertTrue(StartApp.runUntil(() -> !new InmemCacheDLController(activity).isSetDownloadFlag(v3), 5000));
		assertEquals("image/png null chara v3", served(intercept(v3)));
		// an error answer is not kept
		String none = img + "none.png?imv=2";
		assertNull(intercept(none));
		assertTrue(StartApp.runUntil(() -> !new InmemCacheDLController(activity).isSetDownloadFlag(none), 5000));
		assertFalse(new File(dir, "none-2.png").exists());
		// names with a hyphen but no version stay apart
		put("img/chara-a.png", "A");
		put("img/chara-b.png", "B");
		for (String n : new String[] {"chara-a", "chara-b"}) {
			assertNull(intercept(img + n + ".png?imv=2"));
			assertTrue(n, StartApp.runUntil(() -> storage.getVersion(n) == 2, 5000));
		}
		assertEquals("image/png null A", served(intercept(img + "chara-a.png?imv=2")));
		assertEquals("image/png null B", served(intercept(img + "chara-b.png?imv=2")));

		// deleteAllInmem2: storage emptied, assets copied back, the page told
		assertEquals(true, call("deleteAllInmem2"));
		assertTrue(StartApp.runUntil(() -> StartApp.lastUrl(activity).contains("Sangoku.onDeleteAllInmem2(true)"), 5000));
		assertFalse(new File(dir, "chara-3.png").exists());
		assertTrue(new File(inmem, "btn_start-1.png").isFile());
	}

	@Test
	public void bundlesDownloadedCheckedServedAndDeleted() throws Exception {
		String base = "http://res.studio.example:" + server.getPort() + "/bundle/";
		String key1 = putBundle("default", files("common.css", "p{color:red}", "logo.png", "logo"));
		server.settingsJson = GameServer.DEFAULT_SETTINGS.replace("{base}/bundle/", base + "default.txt?key=" + key1);
		launch();
		// before any bundle: the asset
		assertEquals("body { margin: 0; background: #000; color: #fff; }", call("loadCssFromAsset", "img_css/common-1"));
		assertNull(call("loadCssFromDlResource", "default", "common"));

		// end of the splash: list and whole zip; the file with a wrong checksum is refused
		runServices();
		assertEquals("[GET /bundle/default.txt?key=" + key1 + ", GET /bundle/default.zip?key=" + key1 + "]", fetched());
		File dir = InmemBundleController.getCacheDirectory(activity);
		assertFalse(new File(dir, "default/bad.png").exists());
		// the files checked after the zip are closed again
		for (File fd : new File("/proc/self/fd").listFiles()) {
			assertFalse(fd.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator));
		}
		String css = base + "x/common.css?bundle=default";
		assertEquals("text/css UTF-8 p{color:red}", served(intercept(css)));
		assertEquals("p{color:red}", call("loadCssFromAsset", "common"));
		assertEquals("p{color:red}", call("loadCssFromDlResource", "default", "common"));

		// from the page: a changed list fetches only the changed file and the refused one again
		String key2 = putBundle("default", files("common.css", "p{color:blue}", "logo.png", "logo"));
		put("bundle/default/common.css", "p{color:green}");
		call("downloadBundleResource", base + "default.txt?key=" + key2);
		runServices();
		assertEquals("[GET /bundle/default.txt?key=" + key2 + ", GET /bundle/default/bad.png?key=" + sha1("other")
				+ ", GET /bundle/default/common.css?key=" + sha1("p{color:blue}") + "]", fetched());
		// the changed file did not match its checksum: refused, the old copy gone
		assertNull(intercept(css));
		put("bundle/default/common.css", "p{color:blue}");
		call("downloadBundleResource", base + "default.txt?key=" + key2);
		runServices();
		assertEquals("[GET /bundle/default/bad.png?key=" + sha1("other") + ", GET /bundle/default/common.css?key=" + sha1("p{color:blue}") + "]", fetched());
		assertEquals("text/css UTF-8 p{color:blue}", served(intercept(css)));

		// a second bundle; a host outside the domains is not asked
		String key3 = putBundle("ui", files("ui.css", "a{}"));
		call("downloadBundleResource", "http://localhost:" + server.getPort() + "/bundle/ui.txt?key=" + key3);
		runServices();
		assertEquals("[]", fetched());
		call("downloadBundleResource", base + "ui.txt?key=" + key3);
		runServices();
		assertEquals("[GET /bundle/ui.txt?key=" + key3 + ", GET /bundle/ui.zip?key=" + key3 + "]", fetched());
		assertFalse(new File(dir.getParentFile(), "evil.css").exists());
		JSONObject list = new JSONObject((String) call("getDlResourceList"));
		assertEquals(key3, list.getJSONObject("checksum").getString("ui"));
		assertEquals(sha1("p{color:blue}"), list.getJSONObject("checksum").getString("default/common.css"));
		assertEquals("[{\"ui.css\":3}]", list.getJSONObject("bundle").getJSONArray("ui").toString());
		assertEquals(2, list.getJSONObject("bundle").getJSONArray("default").length());

		// a list over 1024 bytes with names in Japanese: each name keeps its checksum
		Map<String, String> names = files();
		for (int i = 0; i < 4; i++) {
			names.put(i + "画像".repeat(40) + ".css", "b" + i);
		}
		String key4 = putBundle("jp", names);
		call("downloadBundleResource", base + "jp.txt?key=" + key4);
		runServices();
		fetched();
		list = new JSONObject((String) call("getDlResourceList"));
		for (int i = 0; i < 4; i++) {
			assertEquals(sha1("b" + i), list.getJSONObject("checksum").getString("jp/" + i + "画像".repeat(40) + ".css"));
		}

		// a list that is not JSON is dropped with its key, so the next request fetches it again
		put("bundle/broken.txt", "not json");
		for (int i = 0; i < 2; i++) {
			call("downloadBundleResource", base + "broken.txt?key=" + sha1("not json"));
			runServices();
			assertEquals("[GET /bundle/broken.txt?key=" + sha1("not json") + "]", fetched());
		}

		call("deleteBundleResources", "ui");
		runServices();
		assertFalse(new File(dir, "ui").exists() || new File(dir, "ui.txt").exists());
		list = new JSONObject((String) call("getDlResourceList"));
		assertFalse(list.getJSONObject("bundle").has("ui") || list.getJSONObject("checksum").has("ui/ui.css"));
		assertEquals(key2, list.getJSONObject("checksum").getString("default"));
		call("deleteAllBundleResources");
		runServices();
		assertNull(intercept(css));
		assertEquals("{\"checksum\":{},\"bundle\":{}}", call("getDlResourceList"));
		// the cache folder gone (storage removed or cleared): nothing listed
		InmemCacheUtil.deleteRecursive(dir);
		assertEquals("{\"checksum\":{},\"bundle\":{}}", call("getDlResourceList"));
	}

	/** The bundle requests the server saw since the last call. */
	private String fetched() {
		String s = server.requests.stream().filter(r -> r.path.startsWith("/bundle")).map(String::valueOf).sorted().collect(java.util.stream.Collectors.toList()).toString();
		server.clearRecords();
		return s;
	}
}
