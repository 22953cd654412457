// Stand-in for the Unity engine's com.unity3d.player.UnityPlayer (the engine is not rebuilt here).
// A plain view container: it keeps the lifecycle state StartActivity hands it, records every
// UnitySendMessage, and, once attached to a window, reports the engine's init to
// AppHelper.onUnityInitComplete as the engine's scripts do.
package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.valdefen.webbaseapp.AppHelper;

public class UnityPlayer extends FrameLayout {
	private static final String TAG = "UnityPlayer";

	/** Folder name (under the cache dir) handed to AppHelper.onUnityInitComplete. */
	public static final String CACHE_FOLDER = "UnityCache";

	/** One message sent to a Unity game object. */
	public static final class Message {
		public final String obj;
		public final String method;
		public final String msg;

		Message(String obj, String method, String msg) {
			this.obj = obj;
			this.method = method;
			this.msg = msg;
		}

		@Override
		public String toString() {
			return obj + "." + method + "(" + msg + ")";
		}
	}

	/** Every UnitySendMessage of the process, oldest first (tests read and clear it). */
	public static final List<Message> sentMessages = Collections.synchronizedList(new ArrayList<Message>());

	// State StartActivity hands over (read by tests).
	public boolean paused = false;
	public boolean quitted = false;
	/** Set once AppHelper.onUnityInitComplete has been called for this view. */
	public boolean initReported = false;

	private boolean mInitPosted = false;

	public UnityPlayer(Context context) {
		super(context);
	}

	public static void UnitySendMessage(String obj, String method, String msg) {
		Message m = new Message(obj, method, msg);
		System.out.println("UnitySendMessage " + m);
		sentMessages.add(m);
	}

	/** Messages sent to obj.method, oldest first. */
	public static List<Message> messagesTo(String obj, String method) {
		List<Message> found = new ArrayList<Message>();
		synchronized (sentMessages) {
			for (Message m : sentMessages) {
				if (m.obj.equals(obj) && m.method.equals(method)) {
					found.add(m);
				}
			}
		}
		return found;
	}

	public View getView() {
		return this;
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
	}

	public void quit() {
		quitted = true;
		paused = true;
	}

	public void configurationChanged(Configuration newConfig) {
	}

	public void windowFocusChanged(boolean hasFocus) {
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mInitPosted) {
			return;
		}
		mInitPosted = true;
		// The engine's start-up script reports its cache folder once the view is up.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				reportInitComplete();
			}
		});
	}

	private void reportInitComplete() {
		if (quitted || initReported) {
			return;
		}
		File dir = new File(getContext().getCacheDir(), CACHE_FOLDER);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			Log.e(TAG, "cannot create " + dir);
		}
		if (AppHelper.mStartActivity == null) {
			// AppHelper.init has not run: nobody to report to.
			Log.w(TAG, "AppHelper not initialised; onUnityInitComplete skipped");
			return;
		}
		initReported = true;
		AppHelper.onUnityInitComplete(dir.getPath());
	}
}
