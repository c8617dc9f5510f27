package app.base;

import android.content.Context;

import java.util.Calendar;
import java.util.Date;

/**
 * Unit conversions and the bounds of the local day.
 */
public final class DimensionUtils {

    private DimensionUtils() {
    }

    /** Converts density-independent pixels to pixels of the context's display. */
    public static float dpToPx(float dp, Context context) {
        // Example: 16 dp on a density-2.0 display gives 32.0 px. The result is not rounded.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /** Same as {@link #dpToPx(float, Context)}. */
    public static float toPixels(float dp, Context context) {
        return dpToPx(dp, context);
    }

    /** Today 00:00:00.000 in the default time zone. */
    public static Date getDayStart() {
        // Calendar.getInstance starts from the current moment in the default zone and locale.
        Calendar c = Calendar.getInstance();
        // HOUR_OF_DAY, not HOUR, so midnight is reached regardless of AM/PM.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** Today 23:59:59.999 in the default time zone: the last instant before tomorrow starts. */
    public static Date getDayEnd() {
        Calendar c = Calendar.getInstance();
        c.setTime(getDayStart());
        // Adding a calendar day rather than 24 hours keeps the end right on days with a
        // daylight-saving shift.
        c.add(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MILLISECOND, -1);
        return c.getTime();
    }

    /** Date display for the inbox; the formatter is common.DateUtils'. */
    public static class DateFormatter extends common.DateUtils.DateFormatter {

        public DateFormatter(Date date) {
            super(date);
        }
    }
}
