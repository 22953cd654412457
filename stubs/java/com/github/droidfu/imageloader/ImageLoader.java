// Stand-in for droid-fu's com.github.droidfu.imageloader.ImageLoader (library not rebuilt here).
// The app only initialises it; nothing loads images through it, so initialize does nothing.
package com.github.droidfu.imageloader;

import android.content.Context;

public class ImageLoader {
	public static synchronized void initialize(Context context) {
	}
}
