/*
 * Decides whether a web request URL can be answered from a local cache and returns the cached
 * resource or null. A URL qualifies only with an http-prefixed scheme, a known extension and an
 * accepted domain, plus a nonzero "imv" version or a "bundle" query parameter. Bundle requests go
 * to the bundle controller, negative versions to the asset-copied private files, and positive
 * versions to storage, where a miss starts an asynchronous download whose success callback updates
 * the matching controller. It also forwards asset copying, listing and full deletion, including a
 * background deletion task.
 */
package jp.valdefen.libs.inmem;

import android.content.Context;
import android.net.Uri;

import com.github.droidfu.concurrent.BetterAsyncTask;

import java.io.InputStream;

import jp.valdefen.util.LogUtil;

/**
 * キャッシュデータの管理・取得・整理を行う
 *
 */
public class InmemCacheController implements InmemImageRetrieveTaskCallback {
	private static final String TAG = "InmemCacheController";
	private InmemCacheStorageController mStorageController;
	private InmemCacheAssetController mAssetController;
	private InmemCacheDLController mDLController;
	private InmemBundleController mBundleController;
	
	/**
	 * Each controller is built from the same Context; the asset controller keeps its version map
	 * and directory in static fields.
	 */
	public InmemCacheController(Context context) {
		mStorageController = new InmemCacheStorageController(context);
		mAssetController = new InmemCacheAssetController(context);
		mDLController = new InmemCacheDLController(context);
		mBundleController = new InmemBundleController(context);
	}
	
	/**
	 * キャッシュの対象となる URL であるか否かを URL のみから判断する
	 * @param uri
	 */
	private boolean isValidUrlForCache(Uri uri) {
		// check null
		if (uri == null) {
			return false;
		}
		// check scheme
		String scheme = uri.getScheme();
		// startsWith accepts both http and https.
		if (scheme == null || !scheme.startsWith("http")) {
			return false;
		}
		// check extension
		String ext = InmemCacheUtil.getExtension(uri.getLastPathSegment());
		if (!isSupportedExtension(ext)) {
			return false;
		}

		if (!InmemCacheUtil.isValidDomain(uri.getHost())) {
			return false;
		}
		
		return true;
	}
	
	public String getBundleResourceList() {
		return mBundleController.getBundleResourceList();
	}
	
	public InputStream getBundleInputStream(String bundleName, String resourceName) {
		return mBundleController.getInputStream(bundleName, resourceName);
	}

	/**
	 * 設定から
	 * WebkitResponse の作成
	 * @param urlStr
	 */
	public InmemWebResourceData getCacheData(String urlStr) {
		Uri uri = Uri.parse(urlStr);
		
		// 対応 URL チェック
		if (!isValidUrlForCache(uri)) {
			return null;
		}
		
		// キャッシュ情報の生成
		InmemCacheVO vo = convertUrlToCacheVo(urlStr);
		if (vo == null) {
			// URL 不正のため
			return null;
		}
		
		String lastSegment = uri.getLastPathSegment();
		
		InmemWebResourceData wrd = null;
		// キャッシュデータ
		if (vo.mBundleName != null) {
			// A bundle parameter wins over any imv value.
			wrd = getCacheDataFromBundle(urlStr, vo);
		} else {
			// Public なファイルであるか否かを判断
			if (vo.mVersion < 0) {
				// Public ----
				vo.mCacheFile = lastSegment;
				// Example: imv=-3 makes the request look up the last path segment at version 3 in
				// the private directory.
				vo.mVersion *= -1;
				wrd = getCacheDataFromPrivate(urlStr, vo);
			} else {
				wrd = getCacheDataFromStorage(urlStr, vo);
			}
		}
		InmemCacheUtil.d(TAG, "WebResourceResponse = " + wrd);
		return wrd;
	}
	
	private InmemWebResourceData getCacheDataFromBundle(String url, InmemCacheVO cacheVO) {
		InmemCacheUtil.d(TAG, "getCacheDataFromBundle url=" + url);
		return mBundleController.getCacheData(cacheVO.mBundleName, cacheVO.mCacheFile);
	}
	
	private InmemWebResourceData getCacheDataFromPrivate(String url, InmemCacheVO cacheVO) {
		InmemCacheUtil.d(TAG, "getCacheDataFromPrivate url=" + url);
		return mAssetController.getCacheData(cacheVO, null);
	}
	
	private InmemWebResourceData getCacheDataFromStorage(String url, InmemCacheVO cacheVO) {
		// ストレージから
		InmemCacheUtil.d(TAG, "getCacheDataFromStorage url=" + url);
		InmemWebResourceData cacheData = mStorageController.getCacheData(cacheVO, null);
		// A miss returns null at once; the download runs in the background, and only a later
		// request for the same URL can be served from storage after onImageRetrieveSuccess has
		// recorded it.
		if (cacheData == null) {
			// ダウンロードする
			mDLController.doRetrieveCacheDataAsync(url, cacheVO, this, false);

			// ストレージに存在しない場合は null を返す
			return null;
		}
		
		return cacheData;
	}


	/********************************************************************/
	/* Delegate Methods for Asynch Task Result                          */
	/********************************************************************/
	@Override
	public void onImageRetrieveSuccess(InmemImageRetrieveTask task) {
		InmemCacheUtil.d(TAG, "onImageRetrieveSuccess: task = " + task.toString());
		// The task's flag decides whether the asset-side or storage-side controller records the
		// downloaded file.
		if (task.isSaveToPrivate()) {
			mAssetController.update(task.getTargetVO());
		} else {
			mStorageController.update(task.getTargetVO());
		}
	}

	@Override
	public void onImageRetrieveFailed(InmemImageRetrieveTask task) {
		InmemCacheUtil.d(TAG, "onImageRetrieveFailed: task=" + task.toString());
	}
	
	/**
	 * URL 文字列 から キャッシュ ID 生成
	 * @param urlStr
	 */
	private InmemCacheVO convertUrlToCacheVo(String urlStr) {
		Uri uri = Uri.parse(urlStr);
		
		int imVersion = 0;
		try {
			// A missing imv makes getQueryParameter return null, and Integer.valueOf(null) throws
			// NumberFormatException, leaving 0.
			imVersion = Integer.valueOf(uri.getQueryParameter("imv"));
		} catch (NumberFormatException e) {
		}
		
		String bundleName = null;
		try {
			bundleName = uri.getQueryParameter("bundle");
		} catch (Exception e) {
		}
		
		// Example: ?imv=5 yields version 5, ?bundle=b yields version 0 with bundle b, and imv=0 or
		// absent with no bundle yields null.
		if (imVersion == 0 && bundleName == null) {
			return null;
		}
		
		// ファイル名の抽出
		String filename = uri.getLastPathSegment();
		return new InmemCacheVO(filename, imVersion, null, bundleName);
	}
	
	private boolean isSupportedExtension(String extension) {
		return (extension != null && InmemCacheDataController.FILE_TYPE_MAP.containsKey(extension));
	}
	
	public void copyAssetFileToPrivate(boolean force) {
		mAssetController.copyAssetToPrivate(force);
		// Called after the copy so the storage side rebuilds its version map once the asset pass
		// has finished.
		mStorageController.setupVersionMap();
	}
	
	public void listInmemFiles() {
		mAssetController.listInmemFiles();
		mStorageController.listInmemFiles();
	}
		
	public void deleteAll() {
		LogUtil.d(TAG, "======= InmemCacheController: deleteAll =======");
		// Storage is cleared before the asset side, whose deleteAll then runs its unforced copy
		// from assets.
		mStorageController.deleteAll();
		mAssetController.deleteAll();
	}
	
	public void deleteAllAsync(Context context, InmemDeleteAllAsyncCallback callback) {
		InmemDeleteAllTask task = new InmemDeleteAllTask(context, this);
		task.setCallback(callback);
		task.execute((Void[]) null);
	}
	
	/**
	 * Runs deleteAll off the calling thread; the callback, if set, receives success from after or
	 * the thrown exception from handleError.
	 */
	public static class InmemDeleteAllTask extends BetterAsyncTask<Void, Void, Void> {
		InmemDeleteAllAsyncCallback mCallback = null;
		InmemCacheController mCacheController = null;
		
		public InmemDeleteAllTask(Context context, InmemCacheController cacheController) {
			super(context);
			mCacheController = cacheController;
		}

		public void setCallback(InmemDeleteAllAsyncCallback callback) {
			mCallback = callback;
		}
		
		@Override
		protected Void doCheckedInBackground(Context context, Void... params) throws Exception {
			mCacheController.deleteAll();
			return null;
		}

		@Override
		protected void after(Context context, Void result) {
			if (mCallback != null) {
				mCallback.onDeleteAllAsyncSuccess(this);
			}
		}

		@Override
		protected void handleError(Context context, Exception e) {
			if (mCallback != null) {
				mCallback.onDeleteAllAsyncFailed(this, e);
			}
		}
	}
	
	public interface InmemDeleteAllAsyncCallback {
		void onDeleteAllAsyncSuccess(InmemDeleteAllTask task);
		void onDeleteAllAsyncFailed(InmemDeleteAllTask task, Exception e);
	}
}
