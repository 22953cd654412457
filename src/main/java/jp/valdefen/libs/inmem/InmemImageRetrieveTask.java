/*
 * Runs one InmemImageRetrieve download on a droidfu BetterAsyncTask background thread and reports
 * the result to an optional callback. The constructor fixes the URL, directory and value object.
 * setCallback must come before completion for results to arrive, and the callback gets the task
 * itself, so it can read the filled value object through getTargetVO.
 */
package jp.valdefen.libs.inmem;

import android.content.Context;

import com.github.droidfu.concurrent.BetterAsyncTask;

import java.io.File;
import java.util.List;

public class InmemImageRetrieveTask extends BetterAsyncTask<Void, Void, Boolean>
{
	Context mContext = null;
	String mUrl = null;
	List<String> mCookies = null;
	File mDir = null;
	InmemCacheVO mTargetVo = null;

	InmemImageRetrieveTaskCallback mCallback = null;

	private boolean mIsSaveToPrivate = false;

	public InmemImageRetrieveTask(Context context, String url, File targetDir, InmemCacheVO vo, boolean isSaveToPrivate)
	{
		super(context);
		mContext = context;
		mUrl = url;
		mTargetVo = vo;
		mDir = targetDir;
		mIsSaveToPrivate = isSaveToPrivate;
	}

	public void setCallback(InmemImageRetrieveTaskCallback callback)
	{
		mCallback = callback;
	}

	public void setCookies(List<String> cookies)
	{
		mCookies = cookies;
	}

	public InmemCacheVO getTargetVO()
	{
		return mTargetVo;
	}

	public boolean isSaveToPrivate()
	{
		return mIsSaveToPrivate;
	}

	@Override
	protected Boolean doCheckedInBackground(Context tContext, Void... params) throws Exception
	{
		// Built with false, so a successful download writes a SHA-1 hex checksum into mTargetVo.
		InmemImageRetrieve imageRetrieve = new InmemImageRetrieve(false);
		return imageRetrieve.retrieve(mUrl, mDir, mTargetVo);
	}

	/**
	 * A false result, meaning there was no 200 response with an entity, is reported as a failure
	 * just like an exception.
	 */
	@Override
	protected void after(Context tContext, Boolean isSuccess)
	{
		if (mCallback == null) {
			return;
		}

		if (isSuccess) {
			mCallback.onImageRetrieveSuccess(this);
		}
		else {
			mCallback.onImageRetrieveFailed(this);
		}
	}

	@Override
	protected void handleError(Context tContext, Exception e)
	{
		// Exceptions thrown by retrieve arrive here; with no callback set they are dropped.
		if (mCallback == null) {
			return;
		}

		mCallback.onImageRetrieveFailed(this);
	}

	@Override
	public String toString()
	{
		// mDir and mTargetVo are dereferenced directly, so both must be non-null here.
		return new StringBuffer()
		.append(" [ ")
		.append("mUrl = ").append(mUrl)
		.append(", mDir = ").append(mDir.getAbsolutePath())
		.append(", mTargetVo = ").append(mTargetVo.toString())
		.append("]")
		.toString();
	}
}
