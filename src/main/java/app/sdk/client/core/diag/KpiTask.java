package app.sdk.client.core.diag;

/**
 * Type of the optional diagnostic KPI task that the pcap data service loads by class name.
 */
public interface KpiTask {
    /**
     * Whether the task's own (partner) monitoring runs, so the pcap KPI poller must keep running.
     */
    boolean isMonitoringAvailable();
}
