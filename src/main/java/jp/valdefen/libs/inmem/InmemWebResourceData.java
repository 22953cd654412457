package jp.valdefen.libs.inmem;

import java.io.InputStream;

public class InmemWebResourceData
{
	public InputStream mInputStream;
	public String mEncoding;
	public String mMimeType;

	/**
	 * Mime type comes before encoding, as in WebResourceResponse's argument order.
	 */
	public InmemWebResourceData(String mimeType, String encoding, InputStream inputStream)
	{
		mInputStream = inputStream;
		mEncoding = encoding;
		mMimeType = mimeType;
	}
}
