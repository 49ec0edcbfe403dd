/*
 * Fans monthly-plan events out to registered listeners on the inherited executor.
 * dispatchMonthlyPlanMessage copies the listener list while holding the subscriber's monitor, then
 * queues one task that walks the copy and calls the callback chosen by the message, unboxing only
 * the Long or Integer argument that callback takes.
 */
package ch.dorlevan.meltemex.core.subscribers;

import java.util.Iterator;
import java.util.LinkedList;

public class AppSettingsSubscriber extends Subscriber<AppSettingsSubscriber.Listener> {

    public static final int defaultValue = 0;

    public static enum Message {
        MSG_MONTHLY_PLAN_START_DATE_CONFIGURED,
        MSG_MONTHLY_PLAN_CONFIGURED
    }

    public static interface Listener {
        void onMonthlyPlanConfigured(long monthlyPlan);
        void onMonthlyPlanDataChanged(long monthlyUsage, int monthlyDays);
        void onMonthlyPlanStartDateConfigured(int dayOfMonth);
    }

    public synchronized void dispatchMonthlyPlanMessage(final Message message, final Long monthlyUsage, final Integer monthlyDays) {
        // Delivery runs later on the executor, so it walks this copy; listeners added or removed
        // after the call do not change this delivery.
        final LinkedList listeners = new LinkedList(this.listeners);
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    for (Iterator it = listeners.iterator(); it.hasNext();) {
                        Listener listener = (Listener) it.next();
                        // Message has just these two values, so only a null message reaches
                        // onMonthlyPlanDataChanged. A null argument that a branch unboxes throws,
                        // and the catch below silently ends delivery to the remaining listeners.
                        if (message == Message.MSG_MONTHLY_PLAN_START_DATE_CONFIGURED)
                            listener.onMonthlyPlanStartDateConfigured(monthlyDays.intValue());
                        else
                        if (message == Message.MSG_MONTHLY_PLAN_CONFIGURED)
                            listener.onMonthlyPlanConfigured(monthlyUsage.longValue());
                        else
                            listener.onMonthlyPlanDataChanged(monthlyUsage.longValue(), monthlyDays.intValue());
                    }
                    
                } catch (Exception e) {}
            }
        
        });
    }
}
