/*
 * Declares one usage-stats message kind and a listener that takes an action string. No delivery
 * method is defined here.
 */
package ch.dorlevan.meltemex.core.subscribers;

public class UsageStatsSubscriber extends Subscriber<UsageStatsSubscriber.Listener> {
    public static final int NONE = 0;

    public enum Message {
        USAGE_STATS_CHANGE
    }

    public interface Listener {
        void onUsageStatsChange(String action);
    }
}
