/*
 * A DialogPreference that forwards only positive button clicks to an optional callback, passing
 * its key and itself; other buttons are ignored.
 */
package jp.valdefen.prefs;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public class ValdefenDialogPreference extends DialogPreference {
	public interface ValdefenDialogPreferenceCallback {
		void onClickPositiveButton(String key, ValdefenDialogPreference preference);
	}

	private ValdefenDialogPreferenceCallback callback;

	public ValdefenDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCallback(ValdefenDialogPreferenceCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if(which == DialogInterface.BUTTON_POSITIVE) {
			//　完了
			if(callback != null) {
				// Passing the key lets one callback tell several of these preferences apart.
				callback.onClickPositiveButton(this.getKey(), this);
			}
		}
	}

}
