/*
 * Static helpers that render epoch milliseconds through two shared formats and pick a TimeZone for
 * an offset. formatTimestamp and formatTimestampWithOffset parse a decimal millisecond string and
 * shift it by an offset in seconds. Both return an empty string when either argument is null.
 */
package app.format;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.analytics.CommonUtils;

public class DateFormats {
    public static final SimpleDateFormat dateTimeFormat = CommonUtils.createGmtDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    public static final SimpleDateFormat dateTimeMillisFormat = CommonUtils.createGmtDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);


    public static String formatMillis(long millis) {
        String result = dateTimeMillisFormat.format(new Date(millis));

        return result;
    }

    public static TimeZone timeZoneById(Integer offsetSeconds) {
        // A null offset falls back to the device default zone, and so does an offset for which no
        // zone id matches.
        if (offsetSeconds == null) {
            return TimeZone.getDefault();
        }

        TimeZone result = null;
        String[] ids = TimeZone.getAvailableIDs(offsetSeconds);

        if (ids.length > 0) {
            // first zone with this raw offset; daylight saving time may differ
            result = TimeZone.getTimeZone(ids[0]);
        } else {
            result = TimeZone.getDefault();
        }

        return result;
    }

    public static String formatTimestamp(String timestamp, Integer offset) {
        String result = "";

        if (timestamp != null && offset != null) {
            result = formatTimestampWithOffset(timestamp, (long) offset);
        }

        return result;
    }

    public static String formatTimestampWithOffset(String timestamp, Long offset) {
        String result = "";

        if (timestamp != null && offset != null) {
            SimpleDateFormat format = dateTimeFormat;
            // Example: timestamp "1000" with offset 3600 gives 1000 + 3,600,000 = 3,601,000 ms. A
            // non-numeric timestamp throws NumberFormatException.
            long time = Long.parseLong(timestamp) + offset * 1000;

            result = format.format(new Date(time));
        }

        return result;
    }
}
