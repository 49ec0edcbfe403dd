package app.monitor.stats;

/**
 * Common lifecycle for helper objects that can be started and stopped.
 */
public interface ServiceLifecycle {
    /**
     * Starts the service.
     */
    void start();

    /**
     * Stops the service.
     */
    void stop();
}
