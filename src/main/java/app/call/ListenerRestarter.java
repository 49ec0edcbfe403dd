package app.call;

/**
 * Re-registers both telephony listeners.
 */
public class ListenerRestarter implements Runnable {
    public final RadioStateMonitor monitor;

    public ListenerRestarter(final RadioStateMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void run() {
        // Holding the monitor lock keeps updates out between unregister and register.
        synchronized(monitor) {
            monitor.app.logManager.defaultTarget.log("[Radio] RESTARTING PHONE LISTENER");
            monitor.unregisterServiceListener();
            monitor.unregisterSignalListener();
            monitor.registerServiceListener();
            monitor.registerSignalListener();
        }
    }
}
