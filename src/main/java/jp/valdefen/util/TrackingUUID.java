/*
 * Keeps a per-device tracking ID in a shared directory on external storage, next to an opt-out
 * marker file. getGeneratedUUID checks the marker first. If there is none, it reuses a stored ID
 * that matches the expected format. Otherwise it builds a new ID from a random UUID and the
 * Android ID, hashes it with a fixed seed and writes it. The opt-out methods create or remove the
 * marker, and every file lookup goes through the same mounted-storage and directory checks.
 */
package jp.valdefen.util;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class TrackingUUID {

	/**
	 * Serves both as the marker file's content and as the value getGeneratedUUID returns while
	 * opted out.
	 */
	private static String OPTOUT_TEXT = "optout!!";
	private static String OPTOUT_FILE_NAME = "optout.txt";
	private static String UUID_FILE_NAME = "generated.txt";
	private static String COMMON_DIR_NAME = "Valdefen";
	private static String HASH_SEED_VALUE = "abcde";

	/**
	 * 保存済みのTrackingIdを返し、なければランダムに生成して保存する
	 * @param context アプリケーションコンテキスト
	 * @return ID文字列（オプトアウト時はオプトアウト文字列、失敗時はnull）
	 */
	public static String getGeneratedUUID(Context context)
	{
		// Opt-out takes priority: while the marker exists, no ID file is read or written.
		if(isExistsOptOutFile()) return OPTOUT_TEXT;

		File file;
		try{
			file = getUUIDFile();
		}
		catch (Exception e) {
			return null;
		}
		if(file == null) return null;

		if(file.exists()) {
			String existsValue = readOneLine(file);
			// Only exactly 32 lowercase hex characters are accepted as a stored ID; an empty,
			// unreadable or malformed file falls through to regeneration.
			if(existsValue != null && existsValue.matches("^[a-f0-9]{32}$")) {
				return existsValue;
			}

			file.delete();
		}

		String generatedId = generateTrackingId(context);
		if(generatedId == null) return null;
		// If the write fails, the new ID is discarded, so a returned ID has always been written to
		// the file.
		if(!writeFile(file, generatedId)) return null;
		return generatedId;
	}

	public static boolean generateOptOutTrackingUUID()
	{
		File file;
		try{
			file = getOptOutFile();
		}
		catch (Exception e) {
			return false;
		}

		// An existing marker counts as success, so repeated calls give the same result.
		if(file.exists()) return true;
		if(!writeFile(file, OPTOUT_TEXT)) return false;
		return true;
	}

	public static String getOptOutText() {
		return OPTOUT_TEXT;
	}

	private static String generateTrackingId(Context context) {
		if(context == null) return null;

		// A null Android ID aborts generation, and getGeneratedUUID then returns null.
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if(androidId == null) return null;

		String randomUUID = UUID.randomUUID().toString();
		// The random UUID makes each generated value differ, even on the same device; the input
		// hashed is "uuid:androidId".
		String joined = randomUUID + ":" + androidId;
		return generateHash(HASH_SEED_VALUE, joined);
	}

	/**
	 * Storage errors and a failed delete are ignored here, with no result reported.
	 */
	public static void deleteOptOutTrackingUUID() {
		File file;
		try{
			file = getOptOutFile();
		}
		catch (Exception e) {
			return;
		}

		if(file.exists()) file.delete();
	}

	private static String generateHash(String seedValue, String value) {
		try {
			// Any exception from the hash call is printed and turned into null, which callers
			// treat as failure.
			return Crypto.getMD5withSalt(value, seedValue);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static boolean writeFile(File file, String content)
	{
		boolean isSuccess = false;
		BufferedWriter bw = null;
		try {
			// Append is false, so existing content is replaced, and the text is encoded as UTF-8.
			bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, false), "UTF-8"));
			bw.write(content);
			bw.close();
			isSuccess = true;
		} catch (UnsupportedEncodingException e) {
			// UTF-8はこの端末では扱えない
			e.printStackTrace();
			return false;
		} catch (FileNotFoundException e) {
			// ファイルを開けない
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			// 書き込めない
			e.printStackTrace();
			return false;
		}
		finally {
			if(bw != null) try {bw.close();} catch (Exception e) {}
		}

		return isSuccess;
	}

	private static String readOneLine(File file) {
		String result = null;
		FileReader fr = null;
		BufferedReader br = null;
		try {
			fr = new FileReader(file);
			br = new BufferedReader(fr);
			// Only the first line is read; a file with no line yields null.
			result = br.readLine();
		} catch (FileNotFoundException e) {
			// ファイルが存在しない
			e.printStackTrace();
		} catch (IOException e) {
			//ファイルが読み込めない
			e.printStackTrace();
		}
		finally{
			if(br != null) try {br.close();} catch (IOException e) {}
			if(fr != null) try {fr.close();} catch (IOException e) {}
		}

		if(result == null) {
			return null;
		}

		return result;
	}

	private static boolean isExistsOptOutFile() {
		File optOutFile;
		try{
			optOutFile = getOptOutFile();
		}
		catch (Exception e) {
			return false;
		}

		if(optOutFile.exists()) return true;
		return false;
	}

	private static File getOptOutFile() throws Exception {
		File valdefenDir = getValdefenCommonDir();
		File optOutFile = new File(valdefenDir, OPTOUT_FILE_NAME);
		// A directory or other non-regular entry at this path throws, which callers turn into
		// false or null.
		if(optOutFile.exists() && !optOutFile.isFile()) {
			throw new Exception(optOutFile.toString() + " is not regular file.");
		}
		return optOutFile;
	}

	private static File getUUIDFile() throws Exception {
		File valdefenDir = getValdefenCommonDir();
		File uuidFile = new File(valdefenDir, UUID_FILE_NAME);
		if(uuidFile.exists() && !uuidFile.isFile()) {
			throw new Exception(uuidFile.toString() + " is not regular file.");
		}
		return uuidFile;
	}

	private static File getValdefenCommonDir() throws Exception {
		String state = Environment.getExternalStorageState();
		// Any state other than MEDIA_MOUNTED throws, so the public methods fall back to null,
		// false or doing nothing.
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			throw new Exception("External storage is not mounted.");
		}

		File externalStorageDir = Environment.getExternalStorageDirectory();
		File valdefenDir = new File(externalStorageDir, COMMON_DIR_NAME);

		// An existing directory is reused; otherwise mkdirs creates it with its parents, and a
		// failure, such as a plain file already at that path, throws.
		if(valdefenDir.exists() && valdefenDir.isDirectory()) {
			return valdefenDir;
		}

		if(!valdefenDir.mkdirs()) {
			throw new Exception("Valdefen common dir cannot be created.");
		}

		return valdefenDir;
	}
}
