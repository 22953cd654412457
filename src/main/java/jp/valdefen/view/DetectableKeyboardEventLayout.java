/*
 * Watches its own size changes to guess whether the soft keyboard is showing. It keeps the last
 * guessed state in mKeyboardShown and calls the listener only when that state flips. With no
 * listener set, the state is still tracked.
 */
package jp.valdefen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * ソフトキーボードの表示・非表示を高さの変化から検出する FrameLayout。
 * (ウィンドウが adjustResize のときだけ高さが変わる)
 * 幅が同じまま高さが 100dp 以上かつ 15% 以上縮んだら表示、同じだけ戻ったら非表示とみなし、
 * 状態が変わったときだけリスナーを呼ぶ。幅も変わったとき (画面の回転など) は判定しない。
 */
public class DetectableKeyboardEventLayout extends FrameLayout {

	public interface KeyboardListener {
		void onKeyboardShown();
		void onKeyboardHidden();
	}

	private static final int MIN_KEYBOARD_HEIGHT_DP = 100;
	private static final float MIN_KEYBOARD_HEIGHT_RATIO = 0.15f;

	private KeyboardListener mKeyboardListener;
	private boolean mKeyboardShown = false;

	public DetectableKeyboardEventLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setKeyboardListener(KeyboardListener listener) {
		mKeyboardListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A width change (such as a rotation) or a zero height (such as the first layout, where
		// the old size is 0) says nothing about the keyboard.
		if (oldw != w || oldh <= 0 || h <= 0) {
			return;
		}
		// Example: at density 2.0, shrinking from 1800 to 1000 px gives threshold max(200, 270) =
		// 270. The diff of 800 exceeds it, so this counts as shown.
		float threshold = Math.max(MIN_KEYBOARD_HEIGHT_DP * getResources().getDisplayMetrics().density,
				Math.max(h, oldh) * MIN_KEYBOARD_HEIGHT_RATIO);
		int diff = oldh - h;
		if (!mKeyboardShown && diff > threshold) {
			mKeyboardShown = true;
			if (mKeyboardListener != null) {
				mKeyboardListener.onKeyboardShown();
			}
		} else if (mKeyboardShown && -diff > threshold) {
			mKeyboardShown = false;
			if (mKeyboardListener != null) {
				mKeyboardListener.onKeyboardHidden();
			}
		}
	}
}
