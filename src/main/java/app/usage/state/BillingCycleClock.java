/*
 * Supplies clock readings from the mock store's current time instead of the system clock, building
 * a new Calendar in the default time zone on each call.
 */
package app.usage.state;

import app.killers.Clock;
import app.mock.MockSource;

import java.util.Calendar;

public class BillingCycleClock implements Clock {
    public MockSource store;

    public BillingCycleClock(MockSource store) {
        this.store = store;
    }

    @Override
    public long getTimeMillis() {
        return getCalendar().getTimeInMillis();
    }

    @Override
    public Calendar getCalendar() {
        long time = store.getCurrentTime();
        Calendar result = Calendar.getInstance();
        result.setTimeInMillis(time);
        return result;
    }
}
