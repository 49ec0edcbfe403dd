package app.monitor.events;

import app.monitor.stats.ServiceLifecycle;

/**
 * The common parent to all the engine event handlers.
 */
public abstract class BaseEventHandler implements ServiceLifecycle {

    /**
     * Generic listener for listening to interesting events in the
     * engine process.
     */
    public interface EventListener {

    }

    public final EventListener listener;

    /**
     * Create a new instance with the specified listener.
     *
     * @param listener the listener to notify interesting events about.
     */
    public BaseEventHandler(EventListener listener) {
        this.listener = listener;
    }
}
