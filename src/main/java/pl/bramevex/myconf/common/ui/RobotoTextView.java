/*
 * A TextView whose constructors each set a font from the app's assets through applyFont. applyFont
 * keeps one Typeface per asset path in a static map that every instance and subclass shares, so
 * each font file is loaded once per process.
 */
package pl.bramevex.myconf.common.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * A TextView in the app's text font (assets/fonts/Roboto-Regular.ttf).
 */
public class RobotoTextView extends TextView {

    /**
     * The map is keyed by asset path, lives as long as the process and is never cleared.
     */
    private static final Map<String, Typeface> FONTS = new HashMap<String, Typeface>();

    public RobotoTextView(Context context) {
        super(context);
        applyFont("fonts/Roboto-Regular.ttf");
    }

    public RobotoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont("fonts/Roboto-Regular.ttf");
    }

    public RobotoTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyFont("fonts/Roboto-Regular.ttf");
    }

    /** Sets the font read from the given asset, loaded once per process. */
    protected void applyFont(String asset) {
        Typeface typeface;
        // The lock makes the check and the load one step, so two threads cannot load the same
        // asset at once or corrupt the HashMap.
        synchronized (FONTS) {
            typeface = FONTS.get(asset);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(getContext().getAssets(), asset);
                FONTS.put(asset, typeface);
            }
        }
        // The font is set outside the lock, because only the map is shared.
        setTypeface(typeface);
    }
}
