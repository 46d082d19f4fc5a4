package bps.core.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the host platform: dates shown in the platform's date or date-time format.
 */
public final class DateUtils {

    private DateUtils() {
    }

    /**
     * Empty text for a null date.
     */
    public static String formatDate(Date date, boolean withTime) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(MessageUtils.getMessage(withTime ? "date-time-format" : "date-format")).format(date);
    }
}
