package app.core;

/**
 * What the SDK knows of the device it runs on, filled in by the service and the reporters. Null
 * means not known yet.
 */
public class DeviceInfo {
    public Boolean rooted;
    public String manufacturer;
    public String model;
    public String device;
    public String imei;
    public String osName;
    public String osVersion;
    public String kernelVersion;
    public String buildNumber;
    public String defaultWebBrowser;
    public String hardwareVersion;
    public String firmwareVersion;
    public Long totalRam;
    public String processId;
}
