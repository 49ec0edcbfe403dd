/*
 * Backs Clock with the live system time, as epoch milliseconds or a Calendar in the default zone
 * and locale.
 */
package app.killers;

import java.util.Calendar;

public class SystemTimeClock implements Clock {
    @Override
    public long getTimeMillis() {
        return System.currentTimeMillis();
    }

    @Override
    public Calendar getCalendar() {
        return Calendar.getInstance();
    }
}
