package app.base;

import java.util.Date;

/**
 * Date display for the notes list; the formatter is common.DateUtils'.
 */
public final class DateHelper {

    /**
     * Only holds the formatter type; never instantiated.
     */
    private DateHelper() {
    }

    public static class DateFormatter extends common.DateUtils.DateFormatter {

        public DateFormatter(Date date) {
            super(date);
        }
    }
}
