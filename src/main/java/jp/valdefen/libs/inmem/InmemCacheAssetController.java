/*
 * Mirrors the files bundled under the app's img_css assets into a private "inmem" directory so the
 * inherited cache logic can serve them from disk. Each asset name is parsed into a base name and a
 * version. A copy is skipped when the private directory already holds the same or a newer version,
 * and an older on-disk version is deleted before the newer one is written. The app version code of
 * the last fully successful pass is kept in ver.txt, so a pass runs only when forced or when the
 * installed version code exceeds the stored one. The version map and directory handle are static
 * and shared by every instance.
 */
package jp.valdefen.libs.inmem;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import jp.valdefen.util.LogUtil;

public class InmemCacheAssetController extends InmemCacheDataController {
	private static final String TAG = "InmemCacheAssetController";
	private static final String ASSETS_FILE_DIR = "img_css";
	/**
	 * Static, so every instance and the inherited lookups see one map of base filename to version;
	 * copyAssetToPrivate updates it after each file is fully written.
	 */
	private static HashMap<String, Integer> VERSION_MAP = new HashMap<String, Integer>();
	/**
	 * Resolved lazily from the first Context passed in and reused afterwards.
	 */
	private static File PRIVATE_CACHE_DIR;
	private static final String VERSION_FILENAME = "ver.txt";

	public InmemCacheAssetController(Context context) {
		super(context);
	}

	@Override
	protected File getFilesDir() {
		return getPrivateFileDir(mContext);
	}

	@Override
	HashMap<String, Integer> getVersionMap() {
		return VERSION_MAP;
	}
	
	/**
	 * 全ファイルの削除
	 */
	@Override
	public void deleteAll() {
		// The inherited deletion runs first and the unforced asset copy follows, so asset files
		// can be written back; whether that copy runs still depends on the version read from
		// ver.txt.
		super.deleteAll();
		
		// コピーし直す
		copyAssetToPrivate(false);
	}

	public static File getPrivateFileDir(Context context) {
		// Created once; mkdirs is attempted only when the path is not already a directory, and its
		// result is not checked.
		if (PRIVATE_CACHE_DIR == null) {
			PRIVATE_CACHE_DIR = new File(context.getFilesDir(), "inmem");
			if (!PRIVATE_CACHE_DIR.isDirectory()) {
				PRIVATE_CACHE_DIR.mkdirs();
			}
		}
		return PRIVATE_CACHE_DIR;
	}

	/**
	 * 前回アセット内のファイルをファイルにコピーした時のアプリのバージョンコードを得る
	 */
	private int getLastCopiedVersion() {
		// Returns 0 when ver.txt is missing, unreadable or not an integer; an empty file also
		// gives 0 because readLine returns null and Integer.valueOf(null) throws
		// NumberFormatException. A 0 result lets the next pass run for any positive version code.
		File verFile = new File(getPrivateFileDir(mContext), VERSION_FILENAME);
		if (!verFile.isFile()) {
			return 0;
		}
		FileInputStream inStream = null;
		InputStreamReader inStreamReader = null;
		BufferedReader reader = null;
		
		try {
			inStream = new FileInputStream(verFile);
			inStreamReader = new InputStreamReader(inStream, "UTF-8");
			reader = new BufferedReader(inStreamReader);
			return Integer.valueOf(reader.readLine());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} finally {
			// Each close is wrapped on its own because any of the three may still be null when
			// opening failed early.
			try {
				reader.close();
			} catch (Exception e) {
			}
			try {
				inStreamReader.close();
			} catch (Exception e) {
			}
			try {
				inStream.close();
			} catch (Exception e) {
			}
		}
		return 0;
	}
	
	/**
	 * アセット内のファイルをプライベートディレクトリにコピーしたときのアプリバージョンコードを保存する
	 * @param version
	 */
	private void setLastCopiedVersion(int version) {
		// Overwrites ver.txt with the decimal version only; failures are printed and swallowed,
		// leaving the old value so the next pass copies again.
		File verFile = new File(getPrivateFileDir(mContext), VERSION_FILENAME);
		FileOutputStream outStream = null;
		OutputStreamWriter outStreamWriter = null;
		BufferedWriter writer = null;
		
		try {
			outStream = new FileOutputStream(verFile);
			outStreamWriter = new OutputStreamWriter(outStream, "UTF-8");
			writer = new BufferedWriter(outStreamWriter);
			writer.write(Integer.toString(version));
			writer.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				writer.close();
			} catch (Exception e) {
			}
			try {
				outStreamWriter.close();
			} catch (Exception e) {
			}
			try {
				outStream.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 
	 *                         指定ディレクトリに存在しないファイルをアセットから
	 *                         プライベートディレクトリにコピーする.
	 *                         バージョンの低いファイルがアセット内にある場合は無視する.
	 *                         アセット内のバージョンがストレージ内よりも高い場合はストレージのバージョンを更新する.
	 * @param force 既に存在するファイルでも強制的にコピーする
	 */
	public void copyAssetToPrivate(boolean force) {
		LogUtil.d(TAG, "=== copytAssetToPrivate ===");
		
		// アセット内ファイルの一覧を取得
		AssetManager am = mContext.getAssets();
		String[] files = null;
		try {
			files = am.list(ASSETS_FILE_DIR);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// ベースディレクトリの取得
		File baseFolder = getPrivateFileDir(mContext);

		// Runs before the version gate, so the map is set up from the private directory even when
		// no copy happens.
		setupVersionMap(baseFolder);
		
		// 前回アセットからコピーしたときのアプリバージョンを取得
		int oldVersion = getLastCopiedVersion();
		// Version Code
		int packageVersion = InmemCacheUtil.getVersionCode(mContext);
		// Example: with version code 12 installed and ver.txt holding 12, the pass returns here;
		// after an update to 13, or with no ver.txt (read as 0), it continues.
		if ((!force) && packageVersion <= oldVersion) {
			return;
		}
		
		// ディレクトリ中のファイルをコピー
		boolean copyFailed = false;
		for (String fileInAsset: files) {
			FileInfo fileInAssetInfo = getFileInfo(fileInAsset);
			if (fileInAssetInfo != null && fileInAssetInfo.mFilenameWithoutVer != null) {
				// A false result means the private directory already holds a newer version of this
				// base name.
				if (!deleteIfAssetIsNewer(fileInAssetInfo)) {
					// fileInAsset より version が新しいファイルがすでに存在する場合は何もしない
					continue;
				}				
			}

			// コピーが必要なファイル
			String filenameToWrite = fileInAssetInfo.getFilenameWithVersion();
			LogUtil.d(TAG, "filenameToWrite = " + filenameToWrite);
			File fileToWrite = new File(baseFolder, filenameToWrite);
			// An equal version makes deleteIfAssetIsNewer return true without deleting, so this
			// check is what skips re-copying an identical file unless forced.
			if (!force && fileToWrite.isFile()) {
				continue;
			}
			
			// フラグを立てる
			if (!setDownloadFlag(filenameToWrite)) {
				// The file is skipped without marking the pass as failed, so ver.txt can still be
				// saved.
				InmemCacheUtil.d(TAG, "Flag cannot set. filename=" + filenameToWrite);
				continue;
			}
			
			// アセットファイルを開く
			InputStream fileInAssetStream = null;
			OutputStream fileToWriteStream = null;
			try {
				fileInAssetStream = am.open(ASSETS_FILE_DIR + "/" + fileInAsset);
				fileToWriteStream = new FileOutputStream(fileToWrite);
				// コピーする
				InmemCacheUtil.copyFile(fileInAssetStream, fileToWriteStream);
				// Streams are closed and nulled on success so the finally block does not close
				// them again and the catch can tell whether the output file was opened.
				fileInAssetStream.close();
				fileInAssetStream = null;
				fileToWriteStream.flush();
				fileToWriteStream.close();
				fileToWriteStream = null;
				// Version Map を更新する
				setVersion(fileInAssetInfo.mFilenameWithoutVer, fileInAssetInfo.mVersion);
			} catch (IOException e) {
				LogUtil.e(TAG, "Failed to copy asset file: " + fileInAsset + e.getMessage());
				// 書きかけのファイルは消し、次回コピーし直す
				if (fileToWriteStream != null) {
					// A non-null output stream means the destination file was created and may be
					// partial; if opening the asset failed, nothing was created.
					fileToWrite.delete();
				}
				// Keeps ver.txt unchanged so the next launch reruns the pass.
				copyFailed = true;
			} finally { 
				if (fileInAssetStream != null) {
					try {
						fileInAssetStream.close();
					} catch (IOException e) {
					}
				}
				if (fileToWriteStream != null) {
					try {
						fileToWriteStream.close();
					} catch (IOException e) {
					}
				}
				
				// フラグを消す
				clearDownloadFlag(filenameToWrite);
			}
		}

		// バージョンをセーブ (失敗したファイルがあれば次回もコピーする)
		if (!copyFailed) {
			setLastCopiedVersion(packageVersion);
		}
	}
	
	/**
	 * fileInAsset が既存ファイルより新しいなら既存ファイルを削除して true を返す.
	 *       既存ファイルの方が fileInAsset より新しいなら false を返す.
	 * @param fileInAssetInfo
	 */
	private boolean deleteIfAssetIsNewer(FileInfo fileInAssetInfo) {
		// 既存ファイルが存在しているか調べる
		Integer versionInPrivateDir = getVersion(fileInAssetInfo.mFilenameWithoutVer);
		// No entry for the base name means nothing is on disk for it, so the asset is copied.
		if (versionInPrivateDir == null) {
			return true;
		}
		
		// バージョンチェック
		// アセット内に存在するファイルは、バージョンが低い場合はコピーしない
		if (fileInAssetInfo.mVersion >= versionInPrivateDir) {
			// Example: asset version 3 against 2 on disk deletes the base name written with
			// version 2 and returns true; 2 against 2 returns true without deleting; 1 against 2
			// returns false.
			if (versionInPrivateDir < fileInAssetInfo.mVersion) {
				FileInfo oldFileInfo = new FileInfo(fileInAssetInfo);
				oldFileInfo.mVersion = versionInPrivateDir;
				new File(getPrivateFileDir(mContext), oldFileInfo.getFilenameWithVersion()).delete();
				LogUtil.d(TAG, "[DELETE] " + oldFileInfo);
			}
		} else {
			LogUtil.d(TAG, "[SKIP] " + "fileInAsset = " + fileInAssetInfo + ", versionInPrivateDir=" + versionInPrivateDir);
			return false;
		}
		return true;
	}
}
