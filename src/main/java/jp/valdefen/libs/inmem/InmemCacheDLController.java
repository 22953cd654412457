/*
 * Fetches one cache entry from a URL and saves it to either the private file directory or the
 * external cache directory. A static map of URL flags stops the same URL from being fetched twice
 * at once. The blocking path runs InmemImageRetrieve and clears the flag itself. The async path
 * starts an InmemImageRetrieveTask with this object as the callback, passes each result on to the
 * caller's callback, and clears the flag then. Before any fetch, both paths rewrite
 * cacheVO.mCacheFile to its versioned name.
 */
package jp.valdefen.libs.inmem;

import android.content.Context;

import java.io.File;
import java.util.HashMap;

public class InmemCacheDLController implements InmemImageRetrieveTaskCallback {
    
    private static final String TAG = "InmemCacheDLController";

	/**
	 * Static, so every instance shares it: the key is the URL, and an entry means a fetch of that
	 * URL is in progress.
	 */
	private static HashMap<String, Boolean> DOWNLOAD_FLAG = new HashMap<String, Boolean>();
    private boolean mIsSaveToPrivate = false;
    
    private InmemImageRetrieveTaskCallback mCallback;
	private Context mContext;
    
    public InmemCacheDLController(Context context) {
		mContext = context;
	}

    /**
     * Claims the URL: returns false when it is already flagged, otherwise marks it and returns
     * true.
     */
    private synchronized boolean setDownloadFlag(String url) {
    	if (isSetDownloadFlag(url)) {
    		return false;
    	}
    	DOWNLOAD_FLAG.put(url, true);
    	return true;
    }
    
    private synchronized void clearDownloadFlag(String url) {
    	DOWNLOAD_FLAG.remove(url);
    }
    
    /**
     * 指定されたキーに対して、ダウンロードフラグが設定されているかを取得します
     * @return true: ダウンロードフラグが設定されている, false: ダウンロードフラグが設定されていない
     */
    public boolean isSetDownloadFlag(String url) {
        Boolean flag = DOWNLOAD_FLAG.get(url);
        return (flag == null ? false : flag);
    }
    
    public boolean isSaveToPrivate() {
        return mIsSaveToPrivate;
    }

    /**
     * Returns false without fetching when the URL is already flagged. Any Exception from parsing
     * or fetching also gives false, and the flag is cleared afterwards in both cases.
     */
    public boolean doRetrieveCacheData(String url, InmemCacheVO cacheVO, boolean isSaveToPrivate) {
        
		if (!setDownloadFlag(url)) {
			InmemCacheUtil.d(TAG, "Flag cannot set. url=" + url);
			return false;
		}

		boolean result = false;
        InmemImageRetrieve imageRetrieve = new InmemImageRetrieve(isSaveToPrivate);
        try {
        	// The version in cacheVO replaces any version in the name, e.g. mCacheFile "foo-1.png"
        	// with mVersion 3 becomes "foo-3.png".
        	InmemCacheDataController.FileInfo fi = InmemCacheAssetController.getFileInfo(cacheVO.mCacheFile);
        	fi.mVersion = cacheVO.mVersion;
        	cacheVO.mCacheFile = fi.getFilenameWithVersion();
        	result = imageRetrieve.retrieve(url,
						(isSaveToPrivate ? InmemCacheAssetController.getPrivateFileDir(mContext) : InmemCacheStorageController.getCacheDirectory(mContext)),
						cacheVO);
        } catch (Exception e) {
        	result = false;
        }
    
        clearDownloadFlag(url);
        return result;
    }

    /**
     * Returns true only when a task was started, and the real result arrives later through the
     * callbacks. The flag stays set until one of them runs. mCallback and mIsSaveToPrivate are
     * overwritten on each call, so one instance running two fetches at once passes both results to
     * the latest callback.
     */
    public boolean doRetrieveCacheDataAsync(String url, InmemCacheVO cacheVO, InmemImageRetrieveTaskCallback callback, boolean isSaveToPrivate) {
		if (!setDownloadFlag(url)) {
			return false;
		}

		mIsSaveToPrivate = isSaveToPrivate;
		
        mCallback = callback;
        InmemCacheDataController.FileInfo fi = InmemCacheDataController.getFileInfo(cacheVO.mCacheFile);
        fi.mVersion = cacheVO.mVersion;
        cacheVO.mCacheFile = fi.getFilenameWithVersion();
    	
        File targetDir = mIsSaveToPrivate ? InmemCacheAssetController.getPrivateFileDir(mContext) : InmemCacheStorageController.getCacheDirectory(mContext);
        InmemImageRetrieveTask task = new InmemImageRetrieveTask(mContext, url, targetDir, cacheVO, mIsSaveToPrivate);
        task.setCallback(this);
        task.execute();
        return true;
    }
    
    @Override
	public void onImageRetrieveSuccess(InmemImageRetrieveTask task) {
        // The caller's callback runs before the flag is cleared, so the URL still counts as in
        // progress while the callback runs.
        if (mCallback != null) {
            mCallback.onImageRetrieveSuccess(task);
        }
		clearDownloadFlag(task.mUrl);
    }

    @Override
	public void onImageRetrieveFailed(InmemImageRetrieveTask task) {
    	if (mCallback != null) {
    		mCallback.onImageRetrieveFailed(task);
    	}
		clearDownloadFlag(task.mUrl);
    }

}
