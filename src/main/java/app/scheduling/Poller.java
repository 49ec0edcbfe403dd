/*
 * Contract for a component that can be started, stopped, checked for activity and given a delay.
 */
package app.scheduling;

public interface Poller {
    boolean isActive();

    void setDelay(long intervalMs);

    long getDelay();

    void start();

    void stop();
}
