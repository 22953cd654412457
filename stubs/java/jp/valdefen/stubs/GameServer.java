// Stand-in for the game's web server (game.studio.example), which is not part of this app.
// An HTTP server on the loopback interface answering the endpoints the app calls: the settings
// JSON, push device registration, guest check-in, payment prepare / deposit, and static files
// (pages, images, resource bundles) from a data folder. Every request is recorded for tests.
// Built on com.sun.net.httpserver; JSON strings are quoted with org.json.
package jp.valdefen.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONObject;

public class GameServer {
	public static final String HOST = "game.studio.example";
	/** Placeholder in settingsJson replaced by getBase() when served. */
	public static final String BASE_PLACEHOLDER = "{base}";
	/** SKUs the server sells: the app's item name prefix followed by an item name. */
	public static final String SKU_PREFIX = "jp.valdefen.sangoku.";
	public static final String SESSION_COOKIE = "sid";

	public static final String DEFAULT_SETTINGS = "{\n"
			+ " \"url_start\": \"{base}/top\",\n"
			+ " \"url_upgrade\": \"{base}/upgrade\",\n"
			+ " \"url_base\": \"{base}/\",\n"
			+ " \"url_image_base\": \"{base}/img/\",\n"
			+ " \"url_resource_bundle\": \"{base}/bundle/\",\n"
			+ " \"url_guest_checkin_page\": \"{base}/guest/checkin\",\n"
			+ " \"url_guest_checkin_post\": \"{base}/guest/checkin/post\",\n"
			+ " \"url_inapp_billing_success\": \"{base}/payment/success\",\n"
			+ " \"url_notification_device_post\": \"{base}/notification/device/post\",\n"
			+ " \"url_notification_device_delete\": \"{base}/notification/device/delete\",\n"
			+ " \"cookie_domain\": \"game.studio.example\",\n"
			+ " \"cookie_webbaseapp_domain\": \"studio.example\",\n"
			+ " \"cookie_session_name\": \"sid\",\n"
			+ " \"cookie_app_version\": \"app_version\",\n"
			+ " \"cookie_os_version\": \"os_version\",\n"
			+ " \"cookie_app_type\": \"app_type\",\n"
			+ " \"app_type_value\": \"android\",\n"
			+ " \"cookie_android_token\": \"android_token\",\n"
			+ " \"cookie_webbaseapp_android_token\": \"wba_android_token\",\n"
			+ " \"required_version\": 1,\n"
			+ " \"location_check_key\": \"sangoku-location\",\n"
			+ " \"location_setting_wording\": [\"位置情報の設定\", \"位置情報を利用するには端末の位置情報設定をONにしてください。\"]\n"
			+ "}\n";

	/** One recorded request. */
	public static final class Request {
		public final String method;
		public final String path;
		public final String query;
		public final String body;

		Request(String method, String path, String query, String body) {
			this.method = method;
			this.path = path;
			this.query = query;
			this.body = body;
		}

		@Override
		public String toString() {
			return method + " " + path + (query == null ? "" : "?" + query) + (body == null || body.isEmpty() ? "" : " " + body);
		}
	}

	// ---- answers tests may change ----
	/** Served at /ajax/settings ({base} replaced); null answers HTTP 500. */
	public volatile String settingsJson = DEFAULT_SETTINGS;
	/** "code" answered by /notification/device/post. */
	public volatile String notificationCode = "100";
	/** Body answered by /guest/checkin/post; null answers "ok:<number of locations>". */
	public volatile String guestCheckinResult = null;
	/** When set, /guest/checkin/post answers HTTP 500. */
	public volatile boolean guestCheckinFail = false;
	/** When set, /payment/deposit answers {"status":"cancelled"}. */
	public volatile boolean depositCancelled = false;
	/** When set, /payment/deposit answers HTTP 500 (checked before depositCancelled). */
	public volatile boolean depositFail = false;
	/** Session id set as cookie "sid" on the pages when the request has none. */
	public volatile String sessionId = randomHex(16);

	// ---- what the server saw ----
	public final List<Request> requests = new CopyOnWriteArrayList<Request>();
	/** Requests per path. */
	public final Map<String, Integer> counts = new ConcurrentHashMap<String, Integer>();
	/** Last form per path. */
	public final Map<String, Map<String, String>> lastForms = new ConcurrentHashMap<String, Map<String, String>>();
	/** Payload issued by /payment/prepare, per SKU (the latest). */
	public final Map<String, String> payloads = new ConcurrentHashMap<String, String>();

	private final File mDataDir;
	private HttpServer mServer;
	private ExecutorService mExecutor;

	public GameServer(File dataDir) {
		mDataDir = dataDir;
	}

	public synchronized void start() throws IOException {
		if (mServer != null) {
			return;
		}
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "GameServer");
				t.setDaemon(true);
				return t;
			}
		});
		mServer.setExecutor(mExecutor);
		mServer.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					GameServer.this.handle(exchange);
				} catch (RuntimeException e) {
					e.printStackTrace();
					send(exchange, 500, "text/plain", "server error");
				} finally {
					exchange.close();
				}
			}
		});
		mServer.start();
	}

	public synchronized void stop() {
		if (mServer != null) {
			mServer.stop(0);
			mServer = null;
		}
		if (mExecutor != null) {
			mExecutor.shutdownNow();
			mExecutor = null;
		}
	}

	public synchronized int getPort() {
		if (mServer == null) {
			throw new IllegalStateException("not started");
		}
		return mServer.getAddress().getPort();
	}

	public String getBase() {
		return "http://" + HOST + ":" + getPort();
	}

	public int count(String path) {
		Integer n = counts.get(path);
		return (n == null) ? 0 : n;
	}

	public Map<String, String> lastForm(String path) {
		return lastForms.get(path);
	}

	/** Forgets the recorded requests. */
	public void clearRecords() {
		requests.clear();
		counts.clear();
		lastForms.clear();
	}

	// ---- handling ----

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		String body = readBody(exchange.getRequestBody());

		Map<String, String> form = new LinkedHashMap<String, String>();
		parseForm(query, form);
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		if (!body.isEmpty() && (contentType == null || contentType.startsWith("application/x-www-form-urlencoded"))) {
			parseForm(body, form);
		}
		Map<String, String> recordedForm = Collections.unmodifiableMap(form);
		requests.add(new Request(method, path, query, body));
		counts.merge(path, 1, Integer::sum);
		lastForms.put(path, recordedForm);
		System.out.println("GameServer " + method + " " + path + (query == null ? "" : "?" + query));

		boolean post = method.equals("POST");
		boolean get = method.equals("GET") || method.equals("HEAD");
		if (get && path.equals("/ajax/settings")) {
			String json = settingsJson;
			if (json == null) {
				send(exchange, 500, "text/plain", "settings unavailable");
			} else {
				send(exchange, 200, "application/json; charset=utf-8", json.replace(BASE_PLACEHOLDER, getBase()));
			}
		} else if (post && path.equals("/notification/device/post")) {
			send(exchange, 200, "application/json; charset=utf-8", "{\"code\":" + JSONObject.quote(notificationCode) + "}");
		} else if (post && path.equals("/notification/device/delete")) {
			send(exchange, 200, "application/json; charset=utf-8", "{\"code\":\"100\"}");
		} else if (post && path.equals("/guest/checkin/post")) {
			guestCheckin(exchange, form);
		} else if (post && path.equals("/payment/prepare")) {
			preparePayment(exchange, form);
		} else if (post && path.equals("/payment/deposit")) {
			deposit(exchange);
		} else if (get) {
			serveFile(exchange, path, method.equals("HEAD"));
		} else {
			send(exchange, 404, "text/plain", "not found");
		}
	}

	private void guestCheckin(HttpExchange exchange, Map<String, String> form) throws IOException {
		if (guestCheckinFail) {
			send(exchange, 500, "text/plain", "check-in failed");
			return;
		}
		String result = guestCheckinResult;
		if (result == null) {
			// One "<provider>_lat" field per posted location.
			int locations = 0;
			for (String key : form.keySet()) {
				if (key.endsWith("_lat")) {
					locations++;
				}
			}
			result = "ok:" + locations;
		}
		send(exchange, 200, "text/plain; charset=utf-8", result);
	}

	private void preparePayment(HttpExchange exchange, Map<String, String> form) throws IOException {
		String sku = form.get("productId");
		if (sku == null || !sku.startsWith(SKU_PREFIX) || sku.length() == SKU_PREFIX.length()) {
			send(exchange, 200, "application/json; charset=utf-8",
					"{\"success\":false,\"error_title\":\"購入エラー\",\"error_message\":" + JSONObject.quote("この商品は購入できません。(" + sku + ")") + "}");
			return;
		}
		String payload = randomHex(16);
		payloads.put(sku, payload);
		send(exchange, 200, "application/json; charset=utf-8",
				"{\"success\":true,\"item_id\":" + JSONObject.quote(sku) + ",\"payload\":\"" + payload + "\"}");
	}

	private void deposit(HttpExchange exchange) throws IOException {
		if (depositFail) {
			send(exchange, 500, "text/plain", "deposit failed");
		} else if (depositCancelled) {
			send(exchange, 200, "application/json; charset=utf-8", "{\"status\":\"cancelled\"}");
		} else {
			send(exchange, 200, "application/json; charset=utf-8", "{\"status\":\"ok\"}");
		}
	}

	private void serveFile(HttpExchange exchange, String path, boolean head) throws IOException {
		File file = resolve(path);
		if (file != null && file.isFile()) {
			byte[] data = Files.readAllBytes(file.toPath());
			exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
			if (head) {
				exchange.sendResponseHeaders(200, -1);
			} else {
				exchange.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
				if (data.length > 0) {
					OutputStream os = exchange.getResponseBody();
					os.write(data);
					os.close();
				}
			}
			return;
		}
		String page = null;
		if (path.equals("/top")) {
			page = "トップ";
		} else if (path.equals("/upgrade")) {
			page = "アップデートのお知らせ";
		} else if (path.equals("/guest/checkin")) {
			page = "ゲストチェックイン";
		}
		if (page == null) {
			send(exchange, 404, "text/plain", "not found: " + path);
			return;
		}
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookie == null || !cookie.matches("(?:.*;\\s*)?" + SESSION_COOKIE + "=.*")) {
			exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + sessionId + "; Domain=" + HOST + "; Path=/");
		}
		String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + page + "</title></head>\n"
				+ "<body><h1>" + page + "</h1><p>" + path + "</p></body></html>\n";
		send(exchange, 200, "text/html; charset=utf-8", head ? null : html);
	}

	/** The file under the data folder for a request path, or null when outside it. */
	private File resolve(String path) throws IOException {
		if (mDataDir == null || path == null) {
			return null;
		}
		String rel = path.startsWith("/") ? path.substring(1) : path;
		if (rel.isEmpty()) {
			rel = "index.html";
		}
		File root = mDataDir.getCanonicalFile();
		File file = new File(root, rel).getCanonicalFile();
		if (!file.getPath().startsWith(root.getPath() + File.separator)) {
			return null;
		}
		return file;
	}

	private static String contentType(String name) {
		String lower = name.toLowerCase(Locale.ROOT);
		int dot = lower.lastIndexOf('.');
		String ext = (dot < 0) ? "" : lower.substring(dot + 1);
		switch (ext) {
			case "html":
			case "htm":
				return "text/html; charset=utf-8";
			case "css":
				return "text/css; charset=utf-8";
			case "js":
				return "application/javascript; charset=utf-8";
			case "json":
				return "application/json; charset=utf-8";
			case "txt":
				return "text/plain; charset=utf-8";
			case "png":
				return "image/png";
			case "jpg":
			case "jpeg":
				return "image/jpeg";
			case "gif":
				return "image/gif";
			case "webp":
				return "image/webp";
			case "mp3":
				return "audio/mpeg";
			case "ogg":
				return "audio/ogg";
			case "mp4":
				return "video/mp4";
			case "zip":
				return "application/zip";
			default:
				return "application/octet-stream";
		}
	}

	private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		Headers headers = exchange.getResponseHeaders();
		headers.set("Content-Type", contentType);
		byte[] data = (body == null) ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		if (data.length > 0) {
			OutputStream os = exchange.getResponseBody();
			os.write(data);
			os.close();
		}
	}

	private static String readBody(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static void parseForm(String encoded, Map<String, String> into) {
		if (encoded == null || encoded.isEmpty()) {
			return;
		}
		for (String pair : encoded.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = (eq < 0) ? pair : pair.substring(0, eq);
			String value = (eq < 0) ? "" : pair.substring(eq + 1);
			into.put(decode(name), decode(value));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return s;
		}
	}

	private static final SecureRandom RANDOM = new SecureRandom();

	private static String randomHex(int bytes) {
		byte[] b = new byte[bytes];
		RANDOM.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x & 0xff));
		}
		return sb.toString();
	}
}
