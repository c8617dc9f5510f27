package common;

import java.text.DateFormat;
import java.util.Date;

/**
 * Date display shared by the lists (messages, tweets, notes).
 */
public final class DateUtils {

    private DateUtils() {
    }

    /**
     * Formats a point in time for a list row: medium date and short time in the user's locale.
     */
    public static class DateFormatter {

        private final Date date;

        public DateFormatter(Date date) {
            this.date = date;
        }

        @Override
        public String toString() {
            // A new format on each call: DateFormat is not thread-safe, and the current locale is
            // read every time.
            return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
        }
    }
}
