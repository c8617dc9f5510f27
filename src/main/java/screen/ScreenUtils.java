package screen;

import android.content.Context;
import android.content.res.Resources;

import pl.bramevex.interspeech2022.R;

/**
 * Sizes of system and app bars on this screen, in pixels.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    /** Height of the system status bar, 0 where the system does not say. */
    public static int getStatusBarHeight(Context context) {
        Resources res = context.getResources();
        // Looked up by name at run time. getIdentifier returns 0 when no such resource exists,
        // which gives the fallback of 0.
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    /**
     * Distance from the top of the screen to the bottom of the expanded app bar
     * ({@code @dimen/app_bar_height}, drawn under the status bar), where a pull-to-refresh spinner
     * comes to rest.
     */
    public static int getRefreshOffset(Context context) {
        // Example: a 24 px status bar and a 56 px app bar give an offset of 80 px.
        return getStatusBarHeight(context) + context.getResources().getDimensionPixelSize(R.dimen.app_bar_height);
    }
}
