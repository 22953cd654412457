/*
 * Runs on the IntentService worker thread to sync named bundles of files from a server into the
 * cache directory, and to delete them. The static start methods put a request code and a Bundle of
 * arguments into an Intent, and onHandleIntent dispatches on that code. A download first fetches a
 * JSON checksum list named by the URL's last segment, which must end in .txt, but only when its
 * key query parameter differs from the stored one. It then either unpacks a zip when the bundle
 * directory is missing, or fetches only the files whose stored SHA-1 differs. Every checksum lives
 * in one SharedPreferences file, under bundleName for the list and under "bundleName/fileName" for
 * each file.
 */
package jp.valdefen.libs.inmem;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.valdefen.util.LogUtil;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

public class InmemBundleDLService extends IntentService {
	private static final String TAG = "InmemBundleDLService";
	/**
	 * Values are in milliseconds: 10 s to connect and 120 s of read inactivity, applied to every
	 * request made by downloadResource.
	 */
	private static int CONNECT_TIMEOUT = 1000 * 10; // 接続のタイムアウト
	private static int READ_TIMEOUT = 1000 * 120; // 読み出しのタイムアウト

	public static final String INTENT_KEY_RESULT_RECEIVER = "resultreceiver";
	public static final String INTENT_KEY_REQUEST_CODE = "req";
	public static final String INTENT_KEY_BUNDLE = "bundle";

	public static final String BUNDLE_KEY_URL = "url";
	public static final String BUNDLE_KEY_REQUESTCODE = "requestcode";
	public static final String BUNDLE_KEY_CHECKSUM = "checksum";
	public static final String BUNDLE_KEY_CURRENT_CHECKSUM = "curchecksum";
	public static final String BUNDLE_KEY_DIR = "dir";
	public static final String BUNDLE_KEY_BUNDLENAME = "bundlename";

	/**
	 * onHandleIntent compares the Intent extra against these codes, and a missing extra reads as
	 * 0, so such an Intent does nothing.
	 */
	public static final int REQUEST_DL_BUNDLE = 1;
	public static final int REQUEST_DELETE_BUNDLE = 2;
	public static final int REQUEST_DELETEALL_BUNDLE = 3;

	public static final int RESULT_CANCELLED = 0;
	public static final int RESULT_OK = 1;

	private static final String PREF_NAME = "bundlechecksum";

	private String mUrl;
	List<String> mCookies = null;
	private File mDir;
	/**
	 * Cached for the whole process and shared by all instances; it is created lazily under the
	 * class lock in getSharedPreference(Context).
	 */
	private static SharedPreferences prefs;

	/**
	 * Forwards results to the Receiver set through setReceiver; when none is set, results are
	 * dropped.
	 */
	public static class BundleDLResultReceiver extends ResultReceiver {
	    private Receiver mReceiver;
	 
	    public BundleDLResultReceiver(Handler handler) {
	        super(handler);
	    }
	 
	    public interface Receiver {
	        public void onReceiveResult(int resultCode, Bundle resultData);
	    }
	 
	    public void setReceiver(Receiver receiver) {
	        mReceiver = receiver;
	    }
	 
	    @Override
	    protected void onReceiveResult(int resultCode, Bundle resultData) {
	        if (mReceiver != null) {
	            mReceiver.onReceiveResult(resultCode, resultData);
	        }
	    }
	}

	/**
	 * Rejects a URL with no last path segment before starting the service. The .txt suffix and the
	 * key parameter are checked only later, on the worker thread.
	 */
	public static void startBundleDL(final Context context,  final String url) {
		if (TextUtils.isEmpty(url)) {
			return;
		}

		Uri uri = Uri.parse(url);
		if (TextUtils.isEmpty(uri.getLastPathSegment())) {
			return;
		}

		Bundle bundle = new Bundle();
		bundle.putString(BUNDLE_KEY_URL, url);
		File dir = InmemBundleController.getCacheDirectory(context);
		bundle.putString(BUNDLE_KEY_DIR, dir.getAbsolutePath());

		Intent intent = new Intent(context, InmemBundleDLService.class);
		intent.putExtra(INTENT_KEY_REQUEST_CODE, REQUEST_DL_BUNDLE);
		intent.putExtra(INTENT_KEY_BUNDLE, bundle);
		context.startService(intent);
	}

	public static void startDeleteBundle(final Context context, final String bundleName) {
		if (TextUtils.isEmpty(bundleName)) {
			return;
		}

		Bundle bundle = new Bundle();
		bundle.putString(BUNDLE_KEY_BUNDLENAME, bundleName);
		Intent intent = new Intent(context, InmemBundleDLService.class);
		intent.putExtra(INTENT_KEY_REQUEST_CODE, REQUEST_DELETE_BUNDLE);
		intent.putExtra(INTENT_KEY_BUNDLE, bundle);
		context.startService(intent);
	}

	public static void startDeleteAllBundle(final Context context) {
		Intent intent = new Intent(context, InmemBundleDLService.class);
		intent.putExtra(INTENT_KEY_REQUEST_CODE, REQUEST_DELETEALL_BUNDLE);
		context.startService(intent);
	}

	/**
	 * The system creates an IntentService through the no-argument constructor; the name labels its
	 * worker thread.
	 */
	public InmemBundleDLService(final String name) {
		super(name);
	}

	public InmemBundleDLService() {
		super("InmemBundleDLService");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
			ResultReceiver receiver = (ResultReceiver) intent.getParcelableExtra(INTENT_KEY_RESULT_RECEIVER);
			int requestCode = intent.getIntExtra(INTENT_KEY_REQUEST_CODE, 0);
			// Each request runs serially on the single worker thread, so the mUrl and mDir fields
			// set by a download are never shared between two running requests.
			if (requestCode == REQUEST_DL_BUNDLE) {
				handleBundleDLRequest(intent, receiver);
			} else if (requestCode == REQUEST_DELETE_BUNDLE) {
				handleBundleDeleteRequest(intent, receiver);
			} else if (requestCode == REQUEST_DELETEALL_BUNDLE) {
				handleBundleDeleteAllRequest(intent, receiver);
			}
	}

	protected void handleBundleDLRequest(final Intent intent, final ResultReceiver receiver) {
		Bundle dataBundle = intent.getBundleExtra(INTENT_KEY_BUNDLE);
		if (dataBundle == null) {
			return;
		}
		mUrl = dataBundle.getString(BUNDLE_KEY_URL);
		if (mUrl == null) {
			LogUtil.e(TAG, "Error: mUrl = " + mUrl);
			return;
		}

		String dir = dataBundle.getString(BUNDLE_KEY_DIR);
		if (dir == null) {
			LogUtil.e(TAG, "Error: dir = " + dir);
			return;
		}

		mDir = new File(dir);
		if (!mDir.isDirectory()) {
			mDir.mkdirs();
		}

		Uri uri = Uri.parse(mUrl);
		if (uri == null) {
			LogUtil.e(TAG, "Uri.parse was failed. mUrl = " + mUrl);
			return;
		}
		// The download stops here unless InmemCacheUtil.isValidDomain accepts the URL's host.
		if (!InmemCacheUtil.isValidDomain(uri.getHost())) {
			LogUtil.e(TAG, "Host is invalid. mUrl = " + mUrl);
			return;
		}
		// The key is the expected SHA-1 of the checksum list. It is compared with the stored value
		// and also handed to downloadResource to verify the fetched body.
		String key = uri.getQueryParameter("key");
		if (key == null) {
			LogUtil.e(TAG, "key not found. mUrl = " + mUrl);
			return;
		}

		String fileToSave = uri.getLastPathSegment();
		if (TextUtils.isEmpty(fileToSave)) {
			LogUtil.e(TAG, "fileToSave is null.");
			return;
		}
		if (!fileToSave.endsWith(".txt")) {
			LogUtil.e(TAG, "fileToSave is not .txt.");
			return;
		}

		String bundleName = fileToSave.substring(0, fileToSave.length() - 4);

		File checksumListFile = new File(mDir, fileToSave);
		// Canonical paths stop a segment such as ".." from resolving to a file outside the cache
		// directory.
		if (!isInsideDirectory(mDir, checksumListFile)) {
			LogUtil.e(TAG, "fileToSave is out of directory. fileToSave = " + fileToSave);
			return;
		}
		// The stored key is updated only after a verified download. When the keys match, the list
		// already on disk is reused without any network access.
		if (!key.equals(getCurrentChecksum(bundleName))) {
			// チェックサム不一致のため再ダウンロード
			LogUtil.d(TAG, "Checksum is not the same. Download checksum list file.");
			boolean ret = downloadResource(checksumListFile, key, mUrl);
			if (!ret) {
				return;
			}
			updateChecksum(bundleName, key);
		}

		// A missing or malformed list leads to the file and its stored key being removed, so the
		// next request for this bundle downloads the list again.
		HashMap<String, String> checksumList = parseChecksumList(checksumListFile);
		if (checksumList == null) {
			// 解析に失敗したため、ファイルを削除しリトライ
			checksumListFile.delete();
			removeChecksum(bundleName);
			return;
		}

		String base = mUrl;
		int queryIndex = mUrl.indexOf("?");
		if (queryIndex != -1) {
			base = base.substring(0, queryIndex);
		}
		int lastSlashIndex = base.lastIndexOf('/');
		if (lastSlashIndex != -1) {
			base = base.substring(0, lastSlashIndex + 1);
		}

		// A missing directory means a first install, done with one zip download; otherwise only
		// the changed files are fetched.
		File bundleDir = new File(mDir, bundleName);
		if (!bundleDir.isDirectory()) {
			downloadZipResource(bundleName, base, checksumList, key);
		} else {
			downloadIfChecksumModified(bundleName, base, checksumList, bundleDir);
		}
	}

	/**
	 * ファイル名、 URLベース、チェクサムリストからzipファイルをダウンロード
	 */
	private boolean downloadZipResource(String bundleName, String urlBase, HashMap<String, String> checksumList, String checksumListChecksum) {
		String zipFileName = bundleName + ".zip";
		String zipURL = urlBase + zipFileName + "?key=" + checksumListChecksum;
		File zipFile = new File(mDir, zipFileName);
		if (!downloadResource(zipFile, null, zipURL)) {
			LogUtil.d(TAG, "");
			return false;
		}
		// The archive is unpacked into mDir, while the files are then looked up under
		// mDir/bundleName, so they are found only if the archive places them in that directory.
		inflateZip(zipFile);
		zipFile.delete();

		Set<String> fileToSaveSet = checksumList.keySet();
		File bundleDir = new File(mDir, bundleName);
		for (String fileName : fileToSaveSet) {
			String fileChecksum = checksumList.get(fileName);
			File file = new File(bundleDir, fileName);
			if (!isInsideDirectory(bundleDir, file)) {
				LogUtil.e(TAG, "fileName is out of bundle directory. bundle:" + bundleName + ", fileName:" + fileName);
				continue;
			}
			// A file that fails verification is deleted and loses its stored checksum. Because the
			// directory now exists, the next request fetches that file on its own through
			// downloadIfChecksumModified.
			String sha1Checksum = InmemCacheUtil.SHA1(file);
			if (sha1Checksum == null || !sha1Checksum.equals(fileChecksum)) {
				LogUtil.d(TAG, "Wrong checksum. delete. bundle:" + bundleName + ", fileName:" + fileName + ", sha1=" + sha1Checksum + ", fileChecksum=" + fileChecksum);
				file.delete();
				removeFileChecksum(bundleName, fileName);
			} else {
				updateFileChecksum(bundleName, fileName, fileChecksum);
			}
		}
		return true;
	}

	/**
	 * 消したいファイルを消し、ダウンロードしたいファイルだけダウンロードする
	 */
	private boolean downloadIfChecksumModified(String bundleName, String urlBase, HashMap<String, String> checksumList, File bundleDir) {
		// Works in two passes, first removing files the list no longer names and then downloading
		// new or changed ones; it always returns true.
		Set<String> fileToSaveSet = checksumList.keySet();

		// まず不要なファイルを消す
		File[] files = bundleDir.listFiles();
		for (File file : files) {
			// Only plain files are compared against the list; subdirectories inside the bundle
			// directory are left in place.
			if (file.isFile()) {
				String fileName = file.getName();
				if (!checksumList.containsKey(fileName)) {
					LogUtil.d(TAG, fileName + " is not needed any more. to be deleted.");
					file.delete();
					removeFileChecksum(bundleName, fileName);
				}
			}
		}

		// 不要なファイルを消した後、必要なファイルをダウンロード
		for (String fileName : fileToSaveSet) {
			String urlChecksum = checksumList.get(fileName);
			String currentChecksum = getCurrentFileChecksum(bundleName, fileName);
			// The file is downloaded again when no checksum is stored for it or the stored
			// checksum differs from the list's.
			if (currentChecksum == null || TextUtils.isEmpty(currentChecksum) || !currentChecksum.equals(urlChecksum)) {
				// 古いチェックサムと新しいチェックサムが違ったらダウンロードしなおす
				File fileToSave = new File(bundleDir, fileName);
				if (!isInsideDirectory(bundleDir, fileToSave)) {
					LogUtil.e(TAG, "fileName is out of bundle directory. bundle:" + bundleName + ", fileName:" + fileName);
					continue;
				}
				if (!downloadResource(fileToSave, urlChecksum, urlBase + bundleName + "/" + fileName + "?key=" + urlChecksum)) {
					removeFileChecksum(bundleName, fileName);
				} else {
					updateFileChecksum(bundleName, fileName, urlChecksum);
				}
			} else {
				LogUtil.d(TAG, "Same checksum. Not download. bundle:" + bundleName + ", fileName:" + fileName + ", checksum=" + urlChecksum + ", currentChecksum=" + currentChecksum);
			}
		}

		return true;
	}

	private void handleBundleDeleteRequest(final Intent intent, final ResultReceiver receiver) {
		Bundle dataBundle = intent.getBundleExtra(INTENT_KEY_BUNDLE);
		if (dataBundle == null) {
			return;
		}

		String bundleName = dataBundle.getString(BUNDLE_KEY_BUNDLENAME);
		if (TextUtils.isEmpty(bundleName)) {
			return;
		}

		deleteBundle(bundleName);
	}

	private void handleBundleDeleteAllRequest(final Intent intent, final ResultReceiver receiver) {
		deleteAllBundle();
	}

	private void deleteBundle(String bundleName) {
		deleteBundle(bundleName, null);
	}

	/**
	 * When a caller passes an editor, the caller is responsible for committing it. The shared keys
	 * are read from a getAll snapshot, so removals queued on the editor do not change the set
	 * being iterated.
	 */
	private void deleteBundle(String bundleName, SharedPreferences.Editor editor) {
		SharedPreferences prefs = getSharedPreference();
		boolean needCommit = false;
		if (editor == null) {
			editor = prefs.edit();
			needCommit = true;
		}
		deleteBundleFiles(bundleName);
		editor.remove(bundleName);
		Set<String> keys = prefs.getAll().keySet();
		// The trailing slash limits the match to this bundle's per-file keys: "foo/" does not
		// match "foobar/a.png".
		String prefix = bundleName + "/";
		for (String key : keys) {
			if (key.startsWith(prefix)) {
				editor.remove(key);
			}
		}
		if (needCommit) {
			editor.commit();
		}
	}

	private void deleteBundleFiles(String bundleName) {
		// Uses the controller's cache directory rather than mDir, so deletion works even if no
		// download has run in this service.
		File dir = InmemBundleController.getCacheDirectory(getApplicationContext());
		// まずバンドルファイル削除
		File bundleFile = new File(dir, bundleName + ".txt");
		bundleFile.delete();

		// そのあとディレクトリごと削除
		File bundleDir = new File(dir, bundleName);
		InmemCacheUtil.deleteRecursive(bundleDir);
	}

	/**
	 * Every stored key, including per-file keys such as "foo/a.png", is passed to deleteBundle;
	 * clear then removes whatever entries remain.
	 */
	public synchronized void deleteAllBundle() {
		SharedPreferences prefs = getSharedPreference();
		Map<String, ?> map = prefs.getAll();
		if (map == null) {
			return;
		}
		Set<String> keys = map.keySet();
		for (String key: keys) {
			deleteBundle(key, null);
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		editor.commit();
	}

	private static boolean isInsideDirectory(File dir, File file) {
		try {
			// The appended separator means "/c/foo" does not accept "/c/foobar/x", and the
			// directory itself does not count as inside. An IOException counts as outside.
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * For example, bundle "foo" and file "a.png" give the key "foo/a.png".
	 */
	private static String generatePrefKey(String bundleName, String fileName) {
		StringBuilder sb = new StringBuilder();
		sb.append(bundleName);
		sb.append("/");
		sb.append(fileName);
		return sb.toString();
	}

	/**
	 * Mode 0 is MODE_PRIVATE. After the first call, the context argument is ignored.
	 */
	public static synchronized SharedPreferences getSharedPreference(Context context) {
		if (prefs == null) {
			prefs = context.getSharedPreferences(PREF_NAME, 0);
		}
		return prefs;
	}

	/**
	 * Public static readers let other classes see the stored checksums without starting the
	 * service.
	 */
	public static Map<String, ?> getAllCurrentChecksum(Context context) {
		SharedPreferences prefs = getSharedPreference(context);
		return prefs.getAll();
	}

	public static String getCurrentChecksum(Context context, String bundleName) {
		SharedPreferences prefs = getSharedPreference(context);
		return prefs.getString(bundleName, null);
	}

	public static String getCurrentFileChecksum(Context context, String bundleName, String fileName) {
		SharedPreferences prefs = getSharedPreference(context);
		String key = generatePrefKey(bundleName, fileName);
		return prefs.getString(key, null);
	}

	private SharedPreferences getSharedPreference() {
		return getSharedPreference(getApplicationContext());
	}

	/**
	 * commit writes synchronously and returns whether the write succeeded. These writers lock on
	 * the service instance.
	 */
	private synchronized boolean updateChecksum(String bundleName, String checksum) {
		SharedPreferences prefs = getSharedPreference();
		return prefs.edit().putString(bundleName, checksum).commit();
	}

	private String getCurrentChecksum(String bundleName) {
		SharedPreferences prefs = getSharedPreference();
		return prefs.getString(bundleName, null);
	}

	private synchronized boolean removeChecksum(String bundleName) {
		SharedPreferences prefs = getSharedPreference();
		return prefs.edit().remove(bundleName).commit();
	}

	private synchronized boolean updateFileChecksum(String bundleName, String fileName, String checksum) {
		SharedPreferences prefs = getSharedPreference();
		String key = generatePrefKey(bundleName, fileName);
		return prefs.edit().putString(key, checksum).commit();
	}

	private synchronized boolean removeFileChecksum(String bundleName, String fileName) {
		SharedPreferences prefs = getSharedPreference();
		String key = generatePrefKey(bundleName, fileName);
		return prefs.edit().remove(key).commit();
	}

	private String getCurrentFileChecksum(String bundleName, String fileName) {
		SharedPreferences prefs = getSharedPreference();
		String key = generatePrefKey(bundleName, fileName);
		return prefs.getString(key, null);
	}

	/**
	 * Wraps InmemCacheUtil.inflateZip and unpacks into mDir, turning a failure to open or read the
	 * file into a false return.
	 */
	private boolean inflateZip(File fileToSave) {

		if (fileToSave == null) {
			LogUtil.e(TAG, "deflateZip: fileToSave is null.");
			return false;
		}
		try {
			InmemCacheUtil.inflateZip(mDir, new FileInputStream(fileToSave));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * ネットワークからリソースをダウンロード
	 * @param fileToSave 出力先のファイル。nullの場合はエラー
	 * @param checksum ダウンロードするファイルのチェックサムを比較する場合に指定(nullの場合チェックしない)
	 * @param url ダウンロードするURL
	 */
	private boolean downloadResource(File fileToSave, String checksum, String url) {
		// Streams the body to the file while feeding the same bytes to SHA-1. The result is true
		// only for status 200 with a body, and, when a checksum is given, only if the hex digest
		// equals it exactly under String.equals. On any other outcome the file is deleted.
		boolean result = false;

		if (fileToSave == null) {
			LogUtil.e(TAG, "downloadResource: fileToSave is null.");
			return result;
		}

		HttpGet httpGet = null;
		HttpClient httpClient = null;
		FileOutputStream fileOutputStream = null;
		try {
			httpClient = new DefaultHttpClient();
			// Redirects are followed, so a URL that redirects still yields the final body.
			httpClient.getParams().setBooleanParameter("http.protocol.handle-redirects", true);
			final HttpParams httpParams = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, CONNECT_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParams, READ_TIMEOUT);
			HttpProtocolParams.setUserAgent(httpParams, getUserAgent());

			httpGet = new HttpGet(url);

			// Each cookie is followed by ";", so ["a=1","b=2"] produces the header value
			// "a=1;b=2;".
			if (mCookies != null) {
				StringBuilder cookies = new StringBuilder();
				for(String cookie : mCookies) {
					cookies.append(cookie).append(";");
				}
				httpGet.addHeader("Cookie", cookies.toString());
			}

			HttpResponse httpResponse = httpClient.execute(httpGet);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				if (httpResponse == null) {
					return false;
				}
				HttpEntity entity = httpResponse.getEntity();
				if (entity != null) {
					MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
					byte[] tmp = new byte[4096];

					int size;
					fileOutputStream = new FileOutputStream(fileToSave);
					InputStream is = entity.getContent();
					while ((size = is.read(tmp)) != -1) {
						fileOutputStream.write(tmp, 0, size);
						// SHA1を更新
						if (messageDigest != null) {
							messageDigest.update(tmp, 0, size);
						}
					}
					String currentSHA1 = InmemCacheUtil.convertToHex(messageDigest.digest());
					if (checksum != null) {
						if (checksum.equals(currentSHA1)) {
							result = true;
						}
					} else {
						// チェックサムとの比較をしない場合
						result = true;
					}
				}
			}
		} catch (Exception e) {
			if (httpGet != null) {
				httpGet.abort();
			}
		} finally {
			if (fileOutputStream != null) {
				try{
					fileOutputStream.close();
				} catch (IOException e) {
				}
			}
			// Shutting the manager down closes the response stream and the connection.
			if (httpClient != null) {
				// A new client is created for each download, so shutting down its connection
				// manager frees that download's connection.
				httpClient.getConnectionManager().shutdown();
			}
		}
		// Runs for every failure, so a partial file or one that fails verification is removed
		// along with a failed request.
		if (result == false) {
			LogUtil.d(TAG, "Checksum is not the same. " + fileToSave.toString() + " is deleted.");
			fileToSave.delete();
		}
		return result;
	}

	/**
	 * JSONを読み取ってHashMapに変換する
	 */
	private HashMap<String, String> parseChecksumList(File checksumFile) {
		// Reads the whole file and parses it as a JSON object mapping a file name to its checksum,
		// for example {"a.png":"<sha1>"}. It returns null when the file cannot be opened, cannot
		// be read, or holds invalid JSON.
		StringBuffer sb = new StringBuffer();
		HashMap<String, String> checksumList;
		FileInputStream fis = null;

		try{
			fis = new FileInputStream(checksumFile);
		} catch(FileNotFoundException e1){
			e1.printStackTrace();
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
				}
			}
			return null;
		}

		try{

			final byte[] buff = new byte[1024];
			// Bytes are collected first and decoded as UTF-8 once, so no character is split.
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int len;
			while((len = fis.read(buff)) != -1) {
				bytes.write(buff, 0, len);
			}
			sb.append(new String(bytes.toByteArray(), "UTF-8"));
		} catch (IOException ex) {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
				}
			}
			return null;
		}
		if (fis != null) {
			try {
				fis.close();
			} catch (Exception e) {
			}
		}

		// A valid but empty object gives an empty map, which leads downloadIfChecksumModified to
		// delete every plain file in the bundle directory.
		checksumList = new HashMap<String, String>();
		try {
			JSONObject json = new JSONObject(sb.toString());
			Iterator<String> it = json.keys();
			while (it.hasNext()) {
				final String key = it.next();
				final String value = json.getString(key);
				checksumList.put(key, value);
			}
		} catch (JSONException e) {
			checksumList = null;
		}

		return checksumList;
	}

	/**
	 * Every request made by downloadResource sends the fixed user agent "Android".
	 */
	private static String getUserAgent() {
		final StringBuilder sb = new StringBuilder();
		sb.append("Android");
		return sb.toString();
	}

}
