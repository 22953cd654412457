/*
 * Unloads sounds 0 to count - 1 through a StartActivity on a plain AsyncTask background thread,
 * then notifies an optional callback on success. A context that is not a StartActivity makes it do
 * nothing and return false.
 */
package jp.valdefen.libs.sound;

import android.content.Context;
import android.os.AsyncTask;

import jp.valdefen.util.LogUtil;
import jp.valdefen.webbaseapp.StartActivity;

public class SoundUnLoadTask extends AsyncTask<Integer, Void, Boolean>
{
	private StartActivity mStartActivity = null;
	private SoundUnLoadTaskCallback mCallback = null;

	public SoundUnLoadTask(Context context)
	{
		if (!(context instanceof StartActivity)) {
			mStartActivity = null;
		}
		else {
			mStartActivity = (StartActivity)context;
		}
		return;
	}

	public void setCallback(SoundUnLoadTaskCallback callback)
	{
		mCallback = callback;
	}


	@Override
	protected Boolean doInBackground(Integer... params)
	{
		LogUtil.d("SoundUnLoadTask", "doCheckedInBackground");
		if (mStartActivity == null) {
			return new Boolean(false);
		}

		// Only params[0] is read, as the number of sound indices to unload.
		int num = params[0];
		for (int i = 0; i < num; i++) {
			mStartActivity.unloadSound(i);
		}

		return new Boolean(true);
	}

	@Override
	protected void onPostExecute(Boolean isSuccess)
	{
		// A false result produces no callback at all.
		if (mCallback != null && isSuccess) {
			mCallback.onUnloadSoundSuccess(this);
		}
	}
}
