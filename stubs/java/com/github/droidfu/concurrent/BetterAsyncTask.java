// Stand-in for droid-fu's com.github.droidfu.concurrent.BetterAsyncTask (library not rebuilt here):
// an AsyncTask that passes its calling context to before / doCheckedInBackground / after, and hands
// an exception thrown in the background to handleError instead of after.
package com.github.droidfu.concurrent;

import android.content.Context;
import android.os.AsyncTask;

public abstract class BetterAsyncTask<ParameterT, ProgressT, ReturnT> extends AsyncTask<ParameterT, ProgressT, ReturnT> {

	private final Context mCallingContext;
	private volatile Exception mError;

	public BetterAsyncTask(Context context) {
		mCallingContext = context;
	}

	public Context getCallingContext() {
		return mCallingContext;
	}

	/** No progress dialog is shown by this stand-in. */
	public void disableDialog() {
	}

	/** Hook run on the UI thread before the background work. */
	protected void before(Context context) {
	}

	protected abstract ReturnT doCheckedInBackground(Context context, ParameterT... params) throws Exception;

	protected abstract void after(Context context, ReturnT result);

	protected abstract void handleError(Context context, Exception error);

	@Override
	protected final void onPreExecute() {
		before(mCallingContext);
	}

	@Override
	protected final ReturnT doInBackground(ParameterT... params) {
		try {
			return doCheckedInBackground(mCallingContext, params);
		} catch (Exception e) {
			mError = e;
			return null;
		}
	}

	@Override
	protected final void onPostExecute(ReturnT result) {
		Exception error = mError;
		if (error != null) {
			handleError(mCallingContext, error);
		} else {
			after(mCallingContext, result);
		}
	}
}
