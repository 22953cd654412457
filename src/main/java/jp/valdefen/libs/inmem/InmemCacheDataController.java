/*
 * Abstract base for a cache directory of versioned files named "name-version.ext". A subclass
 * supplies the directory and a version map, and this class parses names, records one version per
 * name, deletes superseded files, and opens cached files as streams tagged with a MIME type and
 * encoding chosen by extension. setupVersionMap builds the map from the files already on disk, and
 * update records a newly written version. A static flag map shared by all subclasses stops the
 * same file from being opened twice at once.
 */
package jp.valdefen.libs.inmem;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Set;

import jp.valdefen.util.LogUtil;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public abstract class InmemCacheDataController {

    /**
     * MIME type and character encoding for one extension; the no-argument form gives
     * "application/octet-stream" with a null encoding.
     */
    public static class FileType {
        public String mEncoding = DEFAULT_ENCODING;
        public String mMimeType = DEFAULT_MIMETYPE;

        public FileType() {
        }

        public FileType(String encoding, String mimeType) {
            mEncoding = encoding;
            mMimeType = mimeType;
        }
    };

    /**
     * The three parts of a versioned name; getFilenameWithVersion joins them, e.g. ("foo", 3,
     * ".png") gives "foo-3.png" and an empty extension gives "foo-3".
     */
    public static class FileInfo {
        String mFilenameWithoutVer = null;
        String mExt = null;
        int mVersion = 1;

        public FileInfo(String filenameWithoutVer, int version, String ext) {
            mFilenameWithoutVer = filenameWithoutVer;
            mVersion = version;
            mExt = ext;
        }

        /**
         * Lets a caller build the name of another version of the same file without changing the
         * original.
         */
        public FileInfo(FileInfo fileinfo) {
            mFilenameWithoutVer = fileinfo.mFilenameWithoutVer;
            mVersion = fileinfo.mVersion;
            mExt = fileinfo.mExt;
        }

        @Override
        public String toString() {
            return "[" + mFilenameWithoutVer + ", " + mExt + ", " + mVersion + "]";
        }

        public String getFilenameWithVersion() {
            return mFilenameWithoutVer + "-" + mVersion + mExt;
        }
    }

    private static final String TAG = "InmemCacheDataController";

    protected static final String DEFAULT_ENCODING = null;
    protected static final String DEFAULT_MIMETYPE = "application/octet-stream";

    /**
     * Keys carry the leading dot to match getExtension output, and lookup is case-sensitive, so
     * ".PNG" gets the default type.
     */
    public static HashMap<String, FileType> FILE_TYPE_MAP = new HashMap<String, FileType>() {
        {
            put(".png", new FileType(null, "image/png"));
            put(".jpg", new FileType(null, "image/jpeg"));
            put(".gif", new FileType(null, "image/gif"));
            put(".css", new FileType("UTF-8", "text/css"));
        }
    };
    
    /**
     * Key present means a file with that key is being opened; subclasses may prefix keys to keep
     * theirs apart.
     */
    private static HashMap<String, Boolean> DOWNLOAD_FLAG = new HashMap<String, Boolean>();
    
    protected static final String PRIVATE_FILE_DIR = "inmem";
    
    protected Context mContext;
    
    public InmemCacheDataController(Context context) {
        mContext = context;
    }
    
    /**
     * Known extensions return the shared instance held in the map; unknown ones get a new default
     * FileType.
     */
    public static FileType getFileType(String ext) {
        FileType def = FILE_TYPE_MAP.get(ext);
        return (def == null) ? new FileType() : def;
    }

    /**
     * Deletes only plain files at the top level and keeps subdirectories, then empties the version
     * map so every name reads as unregistered.
     */
    public void deleteAll() {
        File cacheDir = getFilesDir();
        if (cacheDir == null) {
            return;
        }

        File[] files = cacheDir.listFiles();
        for (File f : files) {
            if (!f.equals(".") && !f.equals("..") && !f.isDirectory()) {
                f.delete();
            }
        }
        clearVersionMap();
    }

    /**
     * Logs the version map first, then every directory entry with its size in bytes.
     */
    public void listInmemFiles() {
        LogUtil.d(TAG, "========== " + getClass() + ": VERSION_MAP =========");
        HashMap<String, Integer> map = getVersionMap();
        Set<String> keys = map.keySet();
        for (String key : keys) {
            LogUtil.d(TAG, "filename = " + key + ", version = " + map.get(key));
        }
        
        LogUtil.d(TAG, "========== " + getClass() + ": listInmemFile =========");
        File dir = getFilesDir();
        LogUtil.d(TAG, "cacheDir=" + dir);
        String[] files = dir.list();
        for (String filename : files) {
            if (!filename.equals(".") && !filename.equals("..")) {
                File f = new File(dir, filename);
                long filesize = f.length();
                LogUtil.d(TAG, "file=" + filename + ", size=" + filesize);
            }
        }
    }

    /**
     * Examples: "foo-3.png" gives ("foo", 3, ".png"); "a-b-2.png" gives ("a-b", 2, ".png");
     * "foo.png" gives ("foo", 1, ".png"). "foo-x.png" gives ("foo-x", 1, ".png") because a part
     * after the hyphen that is not a number stays in the name. A null name returns null.
     */
    public static FileInfo getFileInfo(String filename) {
        if (filename == null) {
            return null;
        }
        // ... name-version.extension
        //         ^       ^
        //     hyphenIdx dotIdx
        int dotIdx = filename.lastIndexOf('.');
        // The hyphen is searched only before the last dot, so a hyphen inside the extension is
        // never taken as the version separator.
        int hyphenIdx = -1;
        String ext = "";
        if (dotIdx == -1) {
            // 拡張子なし
            hyphenIdx = filename.lastIndexOf('-');
        } else {
            // 拡張子あり
            hyphenIdx = filename.substring(0, dotIdx).lastIndexOf('-');
            ext = filename.substring(dotIdx);
        }
        
        String filenameWithoutVer = null;
        // A name with no hyphen keeps version 1.
        int ver = 1;

        try {
            if (hyphenIdx != -1) {
                if (dotIdx != -1) {
                    filenameWithoutVer = filename.substring(0, hyphenIdx);
                    ver = Integer.parseInt(filename.substring(hyphenIdx + 1, dotIdx));
                } else {
                    filenameWithoutVer = filename.substring(0, hyphenIdx);
                    ver = Integer.parseInt(filename.substring(hyphenIdx + 1));
                }
            } else {
                filenameWithoutVer = (dotIdx == -1 ? filename : filename.substring(0, dotIdx));
            }
        } catch (IndexOutOfBoundsException e) {
        	LogUtil.e(TAG, "filename=" + filename);
            e.printStackTrace();
        } catch (NumberFormatException e) {
        	LogUtil.e(TAG, "filename=" + filename);
            e.printStackTrace();
            // バージョンなし: ハイフン以降も名前に含める
            filenameWithoutVer = (dotIdx == -1 ? filename : filename.substring(0, dotIdx));
        }

        return new FileInfo(filenameWithoutVer, ver, ext);
    }
    
    /**
     * Directory that holds this controller's versioned files.
     */
    protected abstract File getFilesDir();
    
    /**
     * May return null; getVersion then returns 0 and setVersion and clearVersionMap do nothing.
     */
    abstract HashMap<String, Integer> getVersionMap();
    
    /**
     * Registers the first version seen for each name and deletes the lower of two versions when
     * they differ. For example, foo-2.png then foo-3.png registers 2 and deletes foo-2.png, while
     * foo-3.png then foo-2.png registers 3 and deletes foo-2.png. Either order leaves foo-3.png on
     * disk.
     */
    public void setupVersionMap(File cacheDir) {
        File[] files = cacheDir.listFiles();
        
        if (files == null) {
            return;
        }
        
        for (File file : files) {
            if (file.isDirectory()) {
                continue;
            }
            FileInfo fi = getFileInfo(file.getName());
            
            LogUtil.d(TAG, "file=" + file);
            if (fi == null || fi.mFilenameWithoutVer == null) {
                continue;
            }
            File deletefile = null;
            int registeredVersion = getVersion(fi.mFilenameWithoutVer);
            // 0 from getVersion means the name is not registered yet.
            if (registeredVersion == 0) {
                setVersion(fi.mFilenameWithoutVer, fi.mVersion);
            } else if (fi.mVersion < registeredVersion) {
                // 登録済みのバージョンの方が新しいため、
                // キャッシュファイルを削除する
                deletefile = file;
            } else {
                // キャッシュしてあるファイルのバージョンの方が新しい
                if (registeredVersion < fi.mVersion) {
                    FileInfo oldfi = new FileInfo(fi);
                    oldfi.mVersion = registeredVersion;
                    deletefile = new File(cacheDir, oldfi.getFilenameWithVersion());
                }
            }
            if (deletefile != null) {
                deletefile.delete();
                LogUtil.d(TAG, "[DELETE] " + deletefile);
            }
        }
    }
    
    /**
     * キャッシュファイルのデータを取り出して返す。
     * 取り出せない場合は null を返す。
     */
    public InmemWebResourceData getCacheData(InmemCacheVO vo, String cacheRoot) {
        // The version in vo wins over any in the name, e.g. mCacheFile "foo-1.png" with mVersion 4
        // opens "foo-4.png" as image/png. Returns null when the file cannot be opened or the same
        // file is already being opened.
        String cacheFile = vo.mCacheFile;
        String ext = InmemCacheUtil.getExtension(cacheFile);
        FileInfo fi = getFileInfo(cacheFile);
        fi.mVersion = vo.mVersion;
        InputStream in = getInputStreamFromFilename(fi.getFilenameWithVersion());
        if (in == null) {
            return null;
        }
        FileType ft = getFileType(ext);
        return new InmemWebResourceData(ft.mMimeType,
                ft.mEncoding,
                in);
    }
    
    /**
     * The flag is held only while the descriptor is opened, not while the stream is read. A second
     * open of the same name at that moment gets null instead of waiting. Closing the returned
     * stream also closes the descriptor.
     */
    protected InputStream getInputStreamFromFilename(String assetFileName) {

    	if (!setDownloadFlag(assetFileName)) {
			InmemCacheUtil.d(TAG, "Flag cannot set. assetFileName=" + assetFileName);
			return null;
		}

    	try {
            int fopenmode = ParcelFileDescriptor.MODE_READ_ONLY;

            File dir = getFilesDir();
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(new File(dir, assetFileName), fopenmode);
            return new ParcelFileDescriptor.AutoCloseInputStream(pfd);
        } catch (IOException e) {
            return null;
        } finally {
			// Runs on success and on failure, so the flag never outlives this call.
			clearDownloadFlag(assetFileName);
		}
    }
    
    /**
     * Returns 0 for a name with no entry or when there is no map.
     */
    protected int getVersion(String filenamewithoutversion) {
        HashMap<String, Integer> map = getVersionMap();
        if (map == null) {
            return 0;
        }
        Integer version = map.get(filenamewithoutversion);
        return (version == null ? 0 : version);
    }
    
    protected void setVersion(String filenamewithoutversion, int version) {
        HashMap<String, Integer> map = getVersionMap();
        if (map == null) {
            return;
        }
        map.put(filenamewithoutversion, version);
    }
    
    protected void clearVersionMap() {
        HashMap<String, Integer> map = getVersionMap();
        if (map == null) {
            return;
        }
        map.clear();
    }
    
    /**
     * Deletes the file under the currently registered version unless it is vo.mVersion, whose file
     * was just written, then registers vo.mVersion. When nothing is registered that version is 0,
     * so the name deleted ends in "-0".
     */
    public void update(InmemCacheVO vo) {
        FileInfo fi = InmemCacheAssetController.getFileInfo(vo.mCacheFile);
        fi.mVersion = vo.mVersion;
        Integer oldversion = getVersion(fi.mFilenameWithoutVer);
        // getVersion returns an int, so oldversion is never null here, and the comparison is done
        // on int values.
        if (oldversion != null && oldversion != fi.mVersion) {
            FileInfo oldfi = new FileInfo(fi);
            oldfi.mVersion = oldversion;
            File f = new File(getFilesDir(), oldfi.getFilenameWithVersion());
            f.delete();
        }
        setVersion(fi.mFilenameWithoutVer, fi.mVersion);
    }

    /**
     * The method lock is per instance; the inner lock on the static map is what serializes callers
     * across instances.
     */
    protected synchronized boolean setDownloadFlag(String key) {
    	// The map is static and shared by every instance, so the map itself is locked.
    	synchronized (DOWNLOAD_FLAG) {
    		if (isSetDownloadFlag(key)) {
    			return false;
    		}
    		DOWNLOAD_FLAG.put(key, true);
    		return true;
    	}
    }

    protected synchronized void clearDownloadFlag(String key) {
    	synchronized (DOWNLOAD_FLAG) {
    		DOWNLOAD_FLAG.remove(key);
    	}
    }
    
    /**
     * 指定されたキーに対して、ダウンロードフラグが設定されているかを取得します
     * @return true: ダウンロードフラグが設定されている, false: ダウンロードフラグが設定されていない
     */
    public boolean isSetDownloadFlag(String key) {
        synchronized (DOWNLOAD_FLAG) {
            Boolean flag = DOWNLOAD_FLAG.get(key);
            return (flag == null ? false : flag);
        }
    }
}
