package app.sdk.main.monitor.counters;

/**
 * One application's foreground time and traffic over a date range, as handed out by a
 * TrafficStatsProvider.
 */
public class AppTrafficItem {
    public String appName;
    public int cellularSeconds;
    public int wifiSeconds;

    public long bytesDownBackgroundCellular;
    public long bytesUpBackgroundCellular;
    public long bytesDownForegroundCellular;
    public long bytesUpForegroundCellular;
    public long bytesDownBackgroundWifi;
    public long bytesUpBackgroundWifi;
    public long bytesDownForegroundWifi;
    public long bytesUpForegroundWifi;

    /**
     * Background bytes, down and up, over cellular and wifi.
     */
    public long getBytes() {
        return bytesDownBackgroundCellular + bytesUpBackgroundCellular + bytesDownBackgroundWifi + bytesUpBackgroundWifi;
    }
}
