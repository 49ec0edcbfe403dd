package app.core;

/**
 * Five entries, 1800 to 86400 seconds; valid indexes run 0 to 4.
 */
public class SendIntervals {
    // 30 minutes, 1 hour, 4 hours, half day, a day
    public static final int[] retryIntervalsSeconds = {
        30 * 60,
        60 * 60,
        4  * 60 * 60,
        12 * 60 * 60,
        24 * 60 * 60,
    };
}
