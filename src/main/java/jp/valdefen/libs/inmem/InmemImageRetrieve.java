/*
 * Downloads one URL into a file in a given directory using Apache HttpClient, with a fresh client
 * for each call and any cookies sent as one Cookie header. While the bytes stream to disk, the
 * constructor's flag decides whether a SHA-1 digest of them is stored in the value object's
 * mChecksum. Cookies must be set before retrieve for them to be sent.
 */
package jp.valdefen.libs.inmem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class InmemImageRetrieve
{
	/**
	 * Both are milliseconds, applied to connecting and to socket reads; being static and
	 * non-final, a change affects every instance.
	 */
	private static int CONNECT_TIMEOUT = 10000;
	private static int READ_TIMEOUT = 10000;

	List<String> mCookies = null;

	/**
	 * When false, retrieve hashes the download with SHA-1; when true, mChecksum is set to null
	 * instead.
	 */
	private boolean mIsSaveToPrivate = false;

	public InmemImageRetrieve(boolean isSaveToPrivate)
	{
		mIsSaveToPrivate = isSaveToPrivate;
	}

	public void setCookies(List<String> cookies)
	{
		mCookies = cookies;
	}

	/**
	 * Downloads url into vo.mCacheFile under targetDir. Returns true only if the response was 200
	 * with an entity and it was fully written. On any exception the request is aborted and the
	 * exception is rethrown.
	 */
	public Boolean retrieve(String url, File targetDir, InmemCacheVO vo) throws Exception
	{
		boolean isSuccess = false;

		// vo.mCacheFile is resolved relative to targetDir; the file is opened only after a 200
		// response with an entity arrives.
		File targetFile = new File(targetDir, vo.mCacheFile);

		HttpGet httpGet = null;
		HttpClient httpClient = null;
		FileOutputStream fout = null;
		try {
			// 執行許可時間の設定
			httpClient = new DefaultHttpClient();
			// リダイレクト許可
			httpClient.getParams().setBooleanParameter("http.protocol.handle-redirects", true);

			HttpParams params = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
			HttpConnectionParams.setSoTimeout(params, READ_TIMEOUT);
			HttpProtocolParams.setUserAgent(params, getUserAgent());

			httpGet = new HttpGet(url);
			// Each cookie gets a trailing semicolon, so ["a=1", "b=2"] becomes "a=1;b=2;"; an
			// empty list still adds an empty Cookie header.
			if (mCookies != null) {
				StringBuilder strbuf = new StringBuilder();
				for (String cookie : mCookies) {
					strbuf.append(cookie);
					strbuf.append(";");
				}
				httpGet.addHeader("Cookie", strbuf.toString());
			}

			HttpResponse httpResponse = httpClient.execute(httpGet);
			// Any status other than 200 leaves isSuccess false without opening the file.
			if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = httpResponse.getEntity();
				if (entity != null) {
					MessageDigest md = null;
					if (!mIsSaveToPrivate) {
						md = MessageDigest.getInstance("SHA-1");
					}
					final int BUFFER_SIZE = 4096;
					byte[] buffer = new byte[BUFFER_SIZE];
					int len = 0;
					fout = new FileOutputStream(targetFile);
					InputStream contentStream = entity.getContent();
					// Each chunk goes to the file and to the digest in the same pass, so the
					// checksum covers exactly the bytes written.
					while (true) {
						len = contentStream.read(buffer);
						if (-1 == len) {
							break;
						}

						fout.write(buffer, 0, len);

						if (md != null) {
							md.update(buffer, 0, len);
						}
					}

					if (md != null) {
						vo.mChecksum = InmemCacheUtil.convertToHex(md.digest());
					}
					else {
						vo.mChecksum = null;
					}

					isSuccess = true;
				}
			}

		}
		catch (Exception e) {
			// Aborting releases the connection before the exception propagates; the finally block
			// still closes the file and shuts the client down.
			if (httpGet != null) {
				httpGet.abort();
			}
			throw e;
		}
		finally {
			if (fout != null) {
				try {
					fout.close();
				}
				catch (IOException e) {
				}
			}
			if (httpClient != null) {
				// The client belongs to this call alone, so shutting its connection manager frees
				// every connection it opened.
				httpClient.getConnectionManager().shutdown();
			}
		}

		return isSuccess;
	}

	private static String getUserAgent()
	{
		return "Android";
	}
}
