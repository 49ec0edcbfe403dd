/*
 * Supplies the current time as epoch milliseconds and as a Calendar.
 */
package app.killers;

import java.util.Calendar;

public interface Clock {
    public long getTimeMillis();
    public Calendar getCalendar();
}
