/*
 * Maps a bundle name and a relative path to a file in one shared cache folder and opens it,
 * refusing any path whose canonical form leaves that folder. getCacheData also needs a stored
 * checksum for the bundle and pairs the stream with a MIME type and encoding picked by extension.
 * getBundleResourceList reports the stored checksums and each bundle folder's file sizes as JSON,
 * and getCacheDirectory resolves that folder once for all the other methods.
 */
package jp.valdefen.libs.inmem;

import android.content.Context;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import jp.valdefen.util.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InmemBundleController {
	private static final String TAG = "InmemBundleController";

	private Context mContext;

	/**
	 * Set by the first getCacheDirectory call and reused afterwards whatever context is passed;
	 * null until then.
	 */
	private static File CACHE_DIR = null;

	public InmemBundleController(Context aContext) {
		mContext = aContext;
	}

	public InmemWebResourceData getCacheData( String aBundleName, String aUrl) {

		// A bundle with no stored checksum is treated as absent, even if its folder exists on
		// disk.
		String lChecksum = InmemBundleDLService.getCurrentChecksum( mContext, aBundleName );
		if ( lChecksum == null )
		{
			return null;
		}

		File lCacheDir = getCacheDirectory(mContext);
		File lBundleDir = new File( lCacheDir, aBundleName );
		// Rejects bundle names such as "../x" that would resolve outside the cache folder.
		if ( ! isInsideDirectory( lCacheDir, lBundleDir ) )
		{
			return null;
		}
		InputStream lInputStream = getInputStreamFromFilename( lBundleDir, aUrl );

		if ( lInputStream == null )
		{
			return null;
		}

		InmemCacheDataController.FileType lFileType = InmemCacheDataController.getFileType( InmemCacheUtil.getExtension(aUrl) );

		return new InmemWebResourceData( lFileType.mMimeType, lFileType.mEncoding, lInputStream );

	}

	/**
	 * Unlike getCacheData, skips the checksum check and opens a plain FileInputStream; a missing
	 * file raises FileNotFoundException, an IOException, and so yields null.
	 */
	public InputStream getInputStream( String aBundleName, String aUrl )
	{
		try {
			File lCacheDir = getCacheDirectory(mContext);
			File lDir = new File( lCacheDir, aBundleName );
			File lResourceFile = new File( lDir, aUrl );
			if ( ! isInsideDirectory( lCacheDir, lDir ) || ! isInsideDirectory( lDir, lResourceFile ) )
			{
				return null;
			}
			return new FileInputStream( lResourceFile );
		} catch ( IOException e ){
			return null;
		}
	}

	private InputStream getInputStreamFromFilename( File aDir, String aFilename )
	{
		if ( aDir == null || TextUtils.isEmpty(aFilename) )
		{
			return null;
		}

		File lFile = new File( aDir, aFilename );
		if ( ! isInsideDirectory( aDir, lFile ) )
		{
			return null;
		}

		try {
			// AutoCloseInputStream closes the descriptor when the returned stream is closed, so
			// the caller owns only the stream.
			ParcelFileDescriptor lPFD = ParcelFileDescriptor.open(lFile, ParcelFileDescriptor.MODE_READ_ONLY);
			return new ParcelFileDescriptor.AutoCloseInputStream(lPFD);
		} catch (IOException e) {
			return null;
		}

	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. The added separator keeps a
	 * sibling such as /c/inmem2 from passing as inside /c/inmem, while the base itself counts as
	 * inside.
	 */
	private static boolean isInsideDirectory( File aBase, File aFile )
	{
		try {
			String lBase = aBase.getCanonicalPath();
			String lPath = aFile.getCanonicalPath();
			String lPrefix = lBase.endsWith(File.separator) ? lBase : lBase + File.separator;
			return lPath.equals(lBase) || lPath.startsWith(lPrefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Builds {"checksum":{bundle:checksum}, "bundle":{folder:[{file:size},...]}} and returns ""
	 * only when the top-level object cannot be built.
	 */
	public String getBundleResourceList()
	{

		JSONObject lRes = new JSONObject();
		JSONObject lChecksum = new JSONObject();
		JSONObject lBundle = new JSONObject();
		try {
			// The inner objects are attached while still empty; org.json keeps the references, so
			// entries added to them later still appear in lRes.
			lRes.put(  "checksum", lChecksum );
			lRes.put( "bundle", lBundle  );
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}

		Map<String, ?> lChecksumData = InmemBundleDLService.getAllCurrentChecksum( mContext );
		for ( String lKey : lChecksumData.keySet() )
		{
			try {
				lChecksum.put( lKey, (String)lChecksumData.get(lKey) );
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		File lBundleDir = getCacheDirectory(mContext);
		// list() gives null when the directory is missing or unreadable; nothing is listed then.
		String[] lDirnames = lBundleDir.list();

		for ( String lDirname : lDirnames != null ? lDirnames : new String[0] )
		{
			//カレント・親ディレクトリは除外する
			if ( lDirname.equals(".") || lDirname.equals("..") )
			{
				continue;
			}

			File lDir = new File(lBundleDir, lDirname);

			if ( ! lDir.isDirectory() )
			{
				continue;
			}

			JSONArray lFileList = new JSONArray();

			try {
				lBundle.put( lDirname, lFileList );
			} catch (JSONException e) {
				e.printStackTrace();
			}

			String[] lFilenames = lDir.list();
			for (String s : lFilenames != null ? lFilenames : new String[0])
			{
				JSONObject lFile = new JSONObject();
				try {
					// Each entry maps to its byte length from File.length; nested folders are
					// listed by name but not descended into.
					lFile.put( s, new File(lDir, s).length() );
				} catch (JSONException e) {
					e.printStackTrace();
				}
				lFileList.put( lFile );
			}
		}

		LogUtil.d( TAG, lRes.toString() );

		return lRes.toString();
	}

	public static File getCacheDirectory(Context aContext)
	{
		if ( CACHE_DIR == null )
		{
			Object lCacheDir = null;
			try {
				// getExternalCacheDir is looked up reflectively; any failure is printed and falls
				// through to the fixed path below.
				lCacheDir = aContext.getClass().getMethod("getExternalCacheDir").invoke( aContext );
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

			String lBaseDir;
			if ( lCacheDir != null )
			{
				lBaseDir = ((File)lCacheDir).getAbsolutePath();
			} else {
				//SDカードのアプリディレクトリ内にキャッシュを持つ
				String lStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
				String lSlash = lStoragePath.endsWith("/") ? "" : "/";
				// Example: storage at /sdcard gives /sdcard/Android/data/<package>/cache, and
				// /inmem is then added below that.
				lBaseDir = lStoragePath + lSlash + "Android/data/" + aContext.getPackageName() + "/cache";
			}
			String lCacheDirPath = lBaseDir + "/inmem";

			File lCacheDirFile = new File( lCacheDirPath );
			if ( ! lCacheDirFile.isDirectory() )
			{
				lCacheDirFile.mkdirs();
			}
			CACHE_DIR = new File( lCacheDirPath );
		}

		return CACHE_DIR;
	}

}
