/*
 * Concrete cache controller that keeps files in an "inmem2" folder under the app's external cache
 * directory. It resolves that folder once and keeps it in a static field, keeps its own static
 * version map, and prefixes every download-flag key with "storage_" so its keys stay apart from
 * other users of the shared flag map.
 */
package jp.valdefen.libs.inmem;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

public class InmemCacheStorageController extends InmemCacheDataController {

    private static final String TAG = "InmemCacheStorageController";

    /**
     * Added in front of every flag key this class passes to the shared map.
     */
    private static final String DOWNLOADFLAG_PREFIX = "storage_";
    /**
     * Static, so all instances share one name-to-version table.
     */
    private static HashMap<String, Integer> VERSION_MAP = new HashMap<String, Integer>();

    /**
     * Set on the first call and returned after that, so later calls ignore their context.
     */
    private static File CACHE_DIR;

    public InmemCacheStorageController(Context context) {
        super(context);
    }
    
    /**
     * キャッシュディレクトリを取得します。ディレクトリが存在しない場合は作成します。
     */
    public static File getCacheDirectory(Context context) {
    	if (CACHE_DIR == null) {
    		// getExternalCacheDir() が使える場合はそれを使う
    		Object externalCacheDir = null;
    		try {
    		    // Calls getExternalCacheDir by reflection; any failure leaves null, and Android
    		    // also returns null when external storage is not available, and both cases fall
    		    // back to a built path.
    		    externalCacheDir = context.getClass().getMethod("getExternalCacheDir").invoke(context);
    		} catch (SecurityException e) {
    		    e.printStackTrace();
    		} catch (NoSuchMethodException e) {
    		    e.printStackTrace();
    		} catch (IllegalArgumentException e) {
    		    e.printStackTrace();
    		} catch (IllegalAccessException e) {
    		    e.printStackTrace();
    		} catch (InvocationTargetException e) {
    		    e.printStackTrace();
    		}
    		
    		String cacheDirPath;
    		if (externalCacheDir != null) {
                File file = (File) externalCacheDir;
                cacheDirPath = file.getAbsolutePath();
            } else {
                // Adds a slash only when the root lacks one, e.g. "/sdcard" gives
                // "/sdcard/Android/data/<package>/cache".
                String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        		cacheDirPath = path +
        		(path.endsWith("/") ? "" : "/") + "Android/data/" + context.getPackageName() + "/cache";
            }

            // Both branches end in the same "inmem2" subfolder.
            cacheDirPath += "/inmem2";
    		File f = new File(cacheDirPath);
    		if (!f.isDirectory()) {
    			// mkdirs also creates any missing parent folders.
    			f.mkdirs();
    		}
    		CACHE_DIR = new File(cacheDirPath);
    	}
        return CACHE_DIR;
    }
    
    @Override
    protected File getFilesDir() {
        return getCacheDirectory(mContext);
    }
    
    @Override
    HashMap<String, Integer> getVersionMap() {
        return VERSION_MAP;
    }
    
    @Override
    protected synchronized boolean setDownloadFlag(String key) {
    	return super.setDownloadFlag(DOWNLOADFLAG_PREFIX + key);
    }

    @Override
    protected synchronized void clearDownloadFlag(String key) {
    	super.clearDownloadFlag(DOWNLOADFLAG_PREFIX + key);
    }
    
    /**
     * 指定されたキーに対して、ダウンロードフラグが設定されているかを取得します
     * @return true: ダウンロードフラグが設定されている, false: ダウンロードフラグが設定されていない
     */
    @Override
    public boolean isSetDownloadFlag(String key) {
    	return super.isSetDownloadFlag(DOWNLOADFLAG_PREFIX + key); 
    }
    
    /**
     * キャッシュフォルダを整理します（各ファイルのバージョン管理）
     */
    public void setupVersionMap() {
        File storageDir = getCacheDirectory(mContext);
        setupVersionMap(storageDir);
    }
}
