// Stand-in for Play services' com.google.android.gms.tasks.Task (not rebuilt here): a result that
// arrives once; success listeners are called on the main looper, whether added before or after.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
	private final List<OnSuccessListener<? super TResult>> mListeners = new ArrayList<OnSuccessListener<? super TResult>>();
	private boolean mComplete = false;
	private TResult mResult;

	/** A task already holding its result. */
	public static <T> Task<T> completed(T result) {
		Task<T> task = new Task<T>();
		task.setResult(result);
		return task;
	}

	public void setResult(TResult result) {
		List<OnSuccessListener<? super TResult>> listeners;
		synchronized (this) {
			if (mComplete) {
				throw new IllegalStateException("Task is already complete");
			}
			mComplete = true;
			mResult = result;
			listeners = new ArrayList<OnSuccessListener<? super TResult>>(mListeners);
			mListeners.clear();
		}
		for (OnSuccessListener<? super TResult> l : listeners) {
			deliver(l, result);
		}
	}

	public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
		TResult result;
		synchronized (this) {
			if (!mComplete) {
				mListeners.add(listener);
				return this;
			}
			result = mResult;
		}
		deliver(listener, result);
		return this;
	}

	private static <T> void deliver(final OnSuccessListener<? super T> listener, final T result) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onSuccess(result);
			}
		});
	}
}
