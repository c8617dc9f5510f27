/*
 * Applies the light font in each constructor after the superclass constructor has applied the
 * regular one, so the light font is the one that stays. Both fonts go through the same per-process
 * cache.
 */
package pl.bramevex.myconf.common.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A TextView in the app's light font (assets/fonts/Roboto-Light.ttf), for longer texts.
 */
public class RobotoLightTextView extends RobotoTextView {

    public RobotoLightTextView(Context context) {
        super(context);
        // This call must follow super(), or the parent's regular font would replace the light one.
        applyFont("fonts/Roboto-Light.ttf");
    }

    public RobotoLightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont("fonts/Roboto-Light.ttf");
    }

    public RobotoLightTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyFont("fonts/Roboto-Light.ttf");
    }
}
