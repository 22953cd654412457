package jp.valdefen.libs.inmem;

import java.io.InputStream;

public class InmemWebResourceData
{
	public InputStream mInputStream;
	public String mEncoding;
	public String mMimeType;

	/**
	 * Encoding comes before mime type here, the reverse of WebResourceResponse's argument order.
	 */
	public InmemWebResourceData(String encoding, String mimeType, InputStream inputStream)
	{
		mInputStream = inputStream;
		mEncoding = encoding;
		mMimeType = mimeType;
	}
}
