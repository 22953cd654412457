/*
 * Image button that dims itself when disabled: each setEnabled call first updates the enabled
 * state, then sets the image alpha to 255 when enabled or 75 when disabled, about 29 percent
 * opacity on the 0 to 255 scale.
 */
package jp.valdefen.view;

import android.content.Context;
import android.util.AttributeSet;

public class ImageButton extends android.widget.ImageButton {

    private final int DISABLE_ALPHA_LEVEL = 75;
    private final int ENABLE_ALPHA_LEVEL = 255;

    public ImageButton(Context context) {
        super(context);
    }

    public ImageButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public ImageButton(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        if (enabled) {
            setAlpha(ENABLE_ALPHA_LEVEL);
        } else {
            setAlpha(DISABLE_ALPHA_LEVEL);
        }
    }
}
