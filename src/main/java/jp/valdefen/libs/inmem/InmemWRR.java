/*
 * Wraps a MIME type, encoding and stream into a WebView WebResourceResponse, either from an
 * InmemWebResourceData holder or from the three values given directly.
 */
package jp.valdefen.libs.inmem;

import android.annotation.TargetApi;
import android.os.Build;
import android.webkit.WebResourceResponse;

import java.io.InputStream;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class InmemWRR
{
	public static WebResourceResponse createWebResourceResponse(InmemWebResourceData resource)
	{
		return new WebResourceResponse(resource.mMimeType, resource.mEncoding, resource.mInputStream);
	}

	public static WebResourceResponse createWebResourceResponse(String mimeType, String encoding, InputStream inputStream)
	{
		return new WebResourceResponse(mimeType, encoding, inputStream);
	}
}
