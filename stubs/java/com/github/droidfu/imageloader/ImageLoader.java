// Stand-in for droid-fu's com.github.droidfu.imageloader.ImageLoader (library not rebuilt here).
// The app only initialises it; nothing loads images through it, so it just keeps the context.
package com.github.droidfu.imageloader;

import android.content.Context;

public class ImageLoader {
	private static Context sContext;

	public static synchronized void initialize(Context context) {
		sContext = (context == null) ? null : context.getApplicationContext();
	}

	public static synchronized boolean isInitialized() {
		return sContext != null;
	}
}
