/*
 * Static helpers for the cache code: extension parsing, a host suffix check, lowercase hex SHA-1
 * of a file or stream, stream copy, the app's version code, zip extraction kept inside a target
 * folder, recursive delete, and a debug logger that does nothing.
 */
package jp.valdefen.libs.inmem;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.valdefen.util.LogUtil;

public class InmemCacheUtil {

    private static final String TAG = "InmemCacheUtil";

    private static final int BUF_SIZE = 1024;

    /**
     * @param path
     * @return パスから拡張子を取り出して返す。 拡張子は “.” から始まる（例） <br/>
     *         getExtension(null) -> null <br/>
     *         getExtension("") -> "" <br/>
     *         getExtension("foo") -> "" <br/>
     *         getExtension("foo.jpg") -> ".jpg" <br/>
     *         getExtension("foo.bar.jpg") -> ".jpg" <br/>
     *         getExtension("foo.baz.") -> "." <br/>
     */
    public static String getExtension(String path) {
        if (path == null) {
            return null;
        }

        int dotIdx = path.lastIndexOf('.');
        String ext = "";
        if (dotIdx != -1) {
            ext = path.substring(dotIdx);
        }
        return ext;
    }
    
	/**
	 * True only for a non-empty host that ends with one of the three suffixes; the leading dot
	 * means the bare domain itself is rejected.
	 */
	public static boolean isValidDomain(String host) {
		return (!TextUtils.isEmpty(host) &&
        			(host.endsWith(".studio.example") || host.endsWith(".studio-corp.example") ||
        			host.endsWith(".studio-short.example")));
	}
    

    /**
     * Writes two lowercase hex characters per byte, high nibble first. For byte 0xA5 (-91), (-91
     * >>> 4) & 0x0F is 0xA, giving 'a', then b & 0x0F is 5, giving '5', for "a5". The mask keeps
     * negative bytes in range 0 to 15.
     */
    public static String convertToHex(byte[] bytes) {
        StringBuilder buf = new StringBuilder();
        for (byte b : bytes) {
            int i = b;
            for (int j = 0; j < 2; j++) {
                i = (i >>> (1 - j) * 4) & 0x0F;
                int code;
                if (i >= 0 && i <= 9) {
                    code = i + '0';
                } else {
                    code = i - 10 + 'a';
                }
                buf.append((char) code);
                // Prepares the low nibble for the second pass; the shift by 0 there leaves it
                // unchanged.
                i = b & 0x0F;
            }
        }
        return buf.toString();
    }

    /**
     * Returns null when the file cannot be opened or hashing fails; the stream is closed in every
     * case once it is opened.
     */
    public static String SHA1(File file) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        
        String result = null;
        try {
            result = SHA1(fis);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } finally {
            try {
                fis.close();
            } catch (IOException e) {
            }
        }
        return result;
    }

    /**
     * Reads to end of stream and returns 40 hex characters, or null on a read error. It leaves the
     * stream open for the caller to close.
     */
    public static String SHA1(InputStream in) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        byte[] data = new byte[4098];
        int len = 0;
        try {
            while ((len = in.read(data)) > 0) {
                md.update(data, 0, len);
            }
        } catch (IOException e) {
            return null;
        }
        return convertToHex(md.digest());
    }

    /**
     * Copies until end of stream and neither flushes nor closes either stream.
     */
    public static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[2048];
        while (true) {
            int readBytes = in.read(buffer);
            if (readBytes == -1) break;
            out.write(buffer, 0, readBytes);
        }
    }

    /**
     * Returns 0 when the package cannot be found.
     */
    public static int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
        }
        return versionCode;
    }

    // 展開先ディレクトリの外を指すエントリかどうかを判定する
    private static boolean isInsideDir(File dir, File f) throws IOException {
        // The trailing separator stops a sibling such as "/data/outside" from matching
        // "/data/out". Canonical paths resolve "..", and an entry that resolves to the folder
        // itself fails the check.
        String dirPath = dir.getCanonicalPath() + File.separator;
        return f.getCanonicalPath().startsWith(dirPath);
    }

    /**
     * Entries that resolve outside the folder are skipped. Size or CRC mismatches are only logged
     * and the written file is kept. Closing the zip stream at the end also closes the given
     * stream.
     */
    public static void inflateZip(File unzipContentsDir, InputStream bundle) throws IOException {
        BufferedInputStream bis;
        ZipInputStream zis;
        
        bis = new BufferedInputStream(bundle);
        zis = new ZipInputStream(bis);
        
        ZipEntry ze;
        while ((ze = zis.getNextEntry()) != null) {
            if (!isInsideDir(unzipContentsDir, new File(unzipContentsDir, ze.getName()))) {
                zis.closeEntry();
                continue;
            }
            if (!ze.isDirectory()) {
                File f = new File(unzipContentsDir, ze.getName());
                // Parent folders are made per file, so extraction works even when no folder entry
                // comes first.
                File parFile = new File(f.getParent());
                parFile.mkdirs();
                FileOutputStream fos = new FileOutputStream(f);
                BufferedOutputStream bos = new BufferedOutputStream(fos);
                CheckedOutputStream cos = new CheckedOutputStream(bos, new CRC32());
                byte[] buffer = new byte[BUF_SIZE];
                int totalSize = 0;
                while (true) {
                    int readBytes = zis.read(buffer);
                    if (readBytes == -1) {
                        break;
                    }
                    totalSize += readBytes;
                    cos.write(buffer, 0, readBytes);
                }
                // Closing flushes the buffered bytes to disk; the checksum already covers every
                // byte written through cos.
                cos.close();
                // サイズ、チェックサムが一致しない場合はログに出す
                if (ze.getSize() != totalSize) {
                    LogUtil.d(TAG, ze.getName() + "\tSize:" + ze.getSize() + "\tCRC32:" + ze.getCrc());
                    LogUtil.d(TAG, "size is wrong. totalSize = " + totalSize);
                }
                if (ze.getCrc() != cos.getChecksum().getValue()) {
                    LogUtil.d(TAG, ze.getName() + "\tSize:" + ze.getSize() + "\tCRC32:" + ze.getCrc());
                    LogUtil.d(TAG, "checksum is wrong. getChecksum() = " + cos.getChecksum().getValue());
                }
            } else {
                File f = new File(unzipContentsDir, ze.getName());
                f.mkdirs();
            }
            zis.closeEntry();
        }
        zis.close();
    }
    
    /**
     * Deletes children before the folder itself because File.delete fails on a non-empty folder; a
     * plain file is simply deleted.
     */
    public static void deleteRecursive(File dir) {
        if (dir.isDirectory()) {
            for (File f : dir.listFiles()) {
                if (!f.equals(".") && !f.equals("..")) {
                    deleteRecursive(f);
                }
            }
        }
        dir.delete();
    }

    /**
     * Empty body, so every call to it, such as the controllers' "Flag cannot set" messages,
     * produces no output.
     */
    public static void d(String tag, String log) {
    }
}
