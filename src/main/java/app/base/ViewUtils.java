package app.base;

import android.view.View;
import android.widget.ListView;

/**
 * Gives screen parts their size limits. A kind says how a size in dp is applied:
 * {@link #CONTENT} (a list or scroll view) keeps at least that height, {@link #INDICATOR} (e.g. a
 * progress spinner) at least that size in both directions. The five names are one helper.
 */
public final class ViewUtils {

    public static final int CONTENT = 1;
    public static final int INDICATOR = 2;

    private ViewUtils() {
    }

    public static void setSize(View view, int kind, int sizeDp) {
        // Rounded to whole pixels. Example: 48 dp at density 1.5 gives 72 px.
        int px = Math.round(DimensionUtils.dpToPx(sizeDp, view.getContext()));
        // Every kind gets the minimum height. Any kind other than INDICATOR gets only that.
        view.setMinimumHeight(px);
        // Only INDICATOR is also held to a minimum width, so a spinner keeps a square minimum.
        if (kind == INDICATOR) {
            view.setMinimumWidth(px);
        }
    }

    public static void setUpView(View view, int kind, int sizeDp) {
        setSize(view, kind, sizeDp);
    }

    public static void setViewStyle(View view, int kind, int sizeDp) {
        setSize(view, kind, sizeDp);
    }

    public static void setSizeLimits(View view, int kind, int sizeDp) {
        setSize(view, kind, sizeDp);
    }

    public static void setupListView(ListView listView, int kind, int sizeDp) {
        setSize(listView, kind, sizeDp);
    }
}
