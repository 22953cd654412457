/*
 * Loads a given number of sounds through the StartActivity that started this task, on a background
 * thread, tagging sound i as "se" followed by i zero-padded to three digits.
 */
package jp.valdefen.libs.sound;

import android.content.Context;

import com.github.droidfu.concurrent.BetterAsyncTask;

import jp.valdefen.webbaseapp.StartActivity;

public class SoundLoadTask extends BetterAsyncTask<Integer, Void, Boolean>
{
	private StartActivity mStartActivity = null;

	public SoundLoadTask(Context context)
	{
		super(context);

		// The calling context decides; any context that is not a StartActivity leaves
		// mStartActivity null, so the task returns false.
		Context parent = getCallingContext();
		if (!(parent instanceof StartActivity)) {
			mStartActivity = null;
		}
		else {
			mStartActivity = (StartActivity)parent;
		}
		return;
	}

	@Override
	protected void before(Context context)
	{
	}

	@Override
	protected Boolean doCheckedInBackground(Context context, Integer... params) throws Exception
	{
		if (mStartActivity == null) {
			return new Boolean(false);
		}

		int num = params[0];
		for (int i = 0; i < num; i++) {
			// For i = 7 this gives "se007"; i runs from 0 to params[0] - 1.
			String tag = String.format("se%03d", i);
			mStartActivity.loadSound(i, tag);
		}

		return new Boolean(true);
	}

	@Override
	protected void after(Context context, Boolean result)
	{
	}

	@Override
	protected void handleError(Context context, Exception error)
	{
	}
}
