/*
 * Holds three boxed counters for pending, sent and failed items, each starting at zero.
 */
package app.counters;

public class Counters {
    public Long pendingCount;
    public Long sentCount;
    public Long failedCount;

    public Counters() {
        pendingCount = 0L;
        sentCount = 0L;
        failedCount = 0L;
    }
}
