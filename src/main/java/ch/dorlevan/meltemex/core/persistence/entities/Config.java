/*
 * Holds one row of client configuration as typed getters and setters over values kept by the
 * inherited Entity. Each value is keyed by a private static marker object, and its Column
 * annotation gives the column name and type; install_id alone also takes the id role. Most
 * accessors only cast what get returns, or pass the argument to set unchanged. The exceptions
 * derive values: several Boolean getters test single bits of the qoeStatus or qosStatus integer,
 * setSlave rewrites one bit of qoeStatus, and the heat-map setting is stored as an enum ordinal
 * and mapped back by a switch. The flag accessors and setQoeStatus share one column, so writing
 * the whole status replaces every flag at once.
 */
package ch.dorlevan.meltemex.core.persistence.entities;

import app.meltemex.util.NxUtils;
import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

public class Config extends Entity {
    /**
     * This is the only column in this class flagged id = true. The marker objects hold no data
     * themselves; they are only passed to get and set as keys.
     */
    @Column(name = "install_id", id = true, type = Column.Type.String)
    private static final Object INSTALL_ID = new Object();
    @Column(name = "client_id", type = Column.Type.String)
    private static final Object CLIENT_ID = new Object();
    @Column(name = "dynamic_refresh_period", type = Column.Type.Integer)
    private static final Object DYNAMIC_REFRESH_PERIOD = new Object();

    @Column(name = "static_refresh_period", type = Column.Type.Integer)
    private static final Object STATIC_REFRESH_PERIOD = new Object();
    @Column(name = "activity_radio_upload_threshold", type = Column.Type.Integer)
    private static final Object ACTIVITY_RADIO_UPLOAD_THRESHOLD = new Object();
    @Column(name = "activity_radio_download_threshold", type = Column.Type.Integer)
    private static final Object ACTIVITY_RADIO_DOWNLOAD_THRESHOLD = new Object();
    @Column(name = "activity_ip_upload_threshold", type = Column.Type.Integer)
    private static final Object ACTIVITY_IP_UPLOAD_THRESHOLD = new Object();
    @Column(name = "activity_ip_download_threshold", type = Column.Type.Integer)
    private static final Object ACTIVITY_IP_DOWNLOAD_THRESHOLD = new Object();
    /**
     * Both refresh timestamps are declared as String columns, so callers read and write them as
     * text, and any parsing or formatting happens outside this class.
     */
    @Column(name = "last_dynamic_refresh_timestamp", type = Column.Type.String)
    private static final Object LAST_DYNAMIC_REFRESH_TIMESTAMP = new Object();
    @Column(name = "last_static_refresh_timestamp", type = Column.Type.String)
    private static final Object LAST_STATIC_REFRESH_TIMESTAMP = new Object();
    @Column(name = "user_profile_url", type = Column.Type.String)
    private static final Object USER_PROFILE_URL = new Object();
    @Column(name = "reload_dynamic_config", type = Column.Type.Boolean)
    private static final Object RELOAD_DYNAMIC_CONFIG = new Object();
    @Column(name = "reload_static_config", type = Column.Type.Boolean)
    private static final Object RELOAD_STATIC_CONFIG = new Object();
    @Column(name = "activeLicense", type = Column.Type.Boolean)
    private static final Object ACTIVE_LICENSE = new Object();
    @Column(name = "activeLayer3Pcap", type = Column.Type.Boolean)
    private static final Object ACTIVE_LAYER3_PCAP = new Object();
    @Column(name = "activeIpPcap", type = Column.Type.Boolean)
    private static final Object ACTIVE_IP_PCAP = new Object();
    @Column(name = "passiveLicense", type = Column.Type.Boolean)
    private static final Object PASSIVE_LICENSE = new Object();

    @Column(name = "automaticUpdate", type = Column.Type.Boolean)
    private static final Object AUTOMATIC_UPDATE = new Object();
    @Column(name = "versionFileURL", type = Column.Type.String)
    private static final Object VERSION_FILE_URL = new Object();
    @Column(name = "versionNumber", type = Column.Type.String)
    private static final Object VERSION_NUMBER = new Object();
    @Column(name = "versionMetadata", type = Column.Type.String)
    private static final Object VERSION_METADATA = new Object();

    @Column(name = "operatorWhiteListEnabled", type = Column.Type.Boolean)
    private static final Object OPERATOR_WHITE_LIST_ENABLED = new Object();

    @Column(name = "gpsQuotaEnabled", type = Column.Type.Boolean)
    private static final Object GPS_QUOTA_ENABLED = new Object();
    @Column(name = "gpsHourQuota", type = Column.Type.Integer)
    private static final Object GPS_HOUR_QUOTA = new Object();
    @Column(name = "gpsDayQuota", type = Column.Type.Integer)
    private static final Object GPS_DAY_QUOTA = new Object();

    @Column(name = "gpsLowBatteryValue", type = Column.Type.Integer)
    private static final Object GPS_LOW_BATTERY_VALUE = new Object();
    /**
     * The column is declared Integer although the accessors expose HeatMapRequest. It holds the
     * enum's ordinal, written by setAllowHeatMapRequests and decoded by getAllowHeatMapRequests.
     */
    @Column(name = "allowHeatMapRequests", type = Column.Type.Integer)
    private static final Object ALLOW_HEATMAP_REQUESTS = new Object();

    /**
     * bitwise flags: 0x1 HaveLicense, 0x4 OneButtonTestAllowed, 0x8 FeedbackSessionsAllowed, 0x100000 Slave
     */
    @Column(name = "qoeStatus", type = Column.Type.Integer)
    private static final Object QOE_STATUS = new Object();
    /**
     * bitwise flags right to left: Active testing allowed
     */
    @Column(name = "qosStatus", type = Column.Type.Integer)
    private static final Object QOS_STATUS = new Object();
    @Column(name = "user_profile", type = Column.Type.String)
    private static final Object USER_PROFILE = new Object();
    @Column(name = "batteryDrainageEventPercentage", type = Column.Type.Integer)
    private static final Object BATTERY_DRAINAGE_EVENT_PERCENTEAGE = new Object();
    @Column(name = "batteryDrainageEventPeriod", type = Column.Type.Integer)
    private static final Object BATTERY_DRAINAGE_EVENT_PERIOD = new Object();

    @Column(name = "smsSessionDuration", type = Column.Type.Integer)
    private static final Object SMS_SESSION_DURATION = new Object();



    public Config() {
        super();
    }

    /**
     * Plain getters like this one cast the stored value to the column's declared type. A value of
     * another type stored under the same key would fail here with ClassCastException.
     */
    public Boolean getActiveIpPcap() {
        return (Boolean) this.get(Config.ACTIVE_IP_PCAP);
    }

    public Boolean getActiveLayer3Pcap() {
        return (Boolean) this.get(Config.ACTIVE_LAYER3_PCAP);
    }

    public Boolean getActiveLicense() {
        return (Boolean) this.get(Config.ACTIVE_LICENSE);
    }

    /**
     * Reads bit 0x1 of qosStatus, not qoeStatus. An unset status gives false rather than null, so
     * callers cannot tell a missing status from a cleared one. For example, qosStatus 3 gives true
     * and 2 gives false.
     */
    public Boolean getActiveTestAllowed() {
        Integer flags = (Integer) this.get(Config.QOS_STATUS);
        return flags != null && (flags & 0x1) != 0;
    }

    public Integer getActivityIpDownloadThreshold() {
        return (Integer) this.get(Config.ACTIVITY_IP_DOWNLOAD_THRESHOLD);
    }

    public Integer getActivityIpUploadThreshold() {
        return (Integer) this.get(Config.ACTIVITY_IP_UPLOAD_THRESHOLD);
    }

    public Integer getActivityRadioDownloadThreshold() {
        return (Integer) this.get(Config.ACTIVITY_RADIO_DOWNLOAD_THRESHOLD);
    }

    public Integer getActivityRadioUploadThreshold() {
        return (Integer) this.get(Config.ACTIVITY_RADIO_UPLOAD_THRESHOLD);
    }

    /**
     * Each case number must equal the ordinal of the constant it returns, because the setter
     * writes ordinal(). For example, ColorCode is written as 2, and case 2 returns ColorCode.
     */
    public HeatMapRequest getAllowHeatMapRequests() {
        Integer value = (Integer) this.get(Config.ALLOW_HEATMAP_REQUESTS);
        // An unset column returns null instead of a default constant.
        if (value == null) {
            return null;
        }
        // stored as ordinal -> see setAllowHeatMapRequests
        switch (value) {
            case 0:
                return HeatMapRequest.NotAllowed;
            case 1:
                return HeatMapRequest.ActualValue;
            case 2:
                return HeatMapRequest.ColorCode;
            default:
                // Any number outside 0 to 2, for example 3 or -1, throws IllegalStateException
                // instead of returning null.
                throw new IllegalStateException("Unknown HeatMapRequest parcel value " + value);
        }
    }

    public Boolean getAutomaticUpdate() {
        return (Boolean) this.get(Config.AUTOMATIC_UPDATE);
    }

    public Integer getBatteryDrainageEventPercentage() {
        return (Integer) this.get(Config.BATTERY_DRAINAGE_EVENT_PERCENTEAGE);
    }

    public Integer getBatteryDrainageEventPeriod() {
        return (Integer) this.get(Config.BATTERY_DRAINAGE_EVENT_PERIOD);
    }

    public String getClientId() {
        return (String) this.get(Config.CLIENT_ID);
    }

    public Integer getDynamicRefreshPeriod() {
        return (Integer) this.get(Config.DYNAMIC_REFRESH_PERIOD);
    }

    /**
     * Tests bit 0x8 of qoeStatus. With qoeStatus 9 (binary 1001), this and getHaveLicense return
     * true, while getOneButtonTestAllowed returns false.
     */
    public Boolean getFeedbackSessionsAllowed() {
        Integer flags = (Integer) this.get(Config.QOE_STATUS);
        return flags != null && (flags & 0x8) != 0;
    }

    public Integer getGpsDayQuota() {
        return (Integer) this.get(Config.GPS_DAY_QUOTA);
    }

    public Integer getGpsHourQuota() {
        return (Integer) this.get(Config.GPS_HOUR_QUOTA);
    }

    public Integer getGpsLowBatteryValue() {
        return (Integer) this.get(Config.GPS_LOW_BATTERY_VALUE);
    }

    public Boolean getGpsQuotaEnabled() {
        return (Boolean) this.get(Config.GPS_QUOTA_ENABLED);
    }

    /**
     * Tests bit 0x1 of qoeStatus. As with the other bit getters, a null status yields false.
     */
    public Boolean getHaveLicense() {
        Integer flags = (Integer) this.get(Config.QOE_STATUS);
        return flags != null && (flags & 0x1) != 0;
    }

    public String getInstallId() {
        return (String) this.get(Config.INSTALL_ID);
    }

    public String getLastDynamicRefreshTimestamp() {
        return (String) this.get(Config.LAST_DYNAMIC_REFRESH_TIMESTAMP);
    }

    public String getLastStaticRefreshTimestamp() {
        return (String) this.get(Config.LAST_STATIC_REFRESH_TIMESTAMP);
    }

    /**
     * Tests bit 0x4 of qoeStatus. A qoeStatus of 12 (0x8 | 0x4) makes this true and getHaveLicense
     * false.
     */
    public Boolean getOneButtonTestAllowed() {
        Integer flags = (Integer) this.get(Config.QOE_STATUS);
        return flags != null && (flags & 0x4) != 0;
    }

    public Boolean getOperatorWhiteListEnabled() {
        return (Boolean) this.get(Config.OPERATOR_WHITE_LIST_ENABLED);
    }

    public Boolean getPassiveLicense() {
        return (Boolean) this.get(Config.PASSIVE_LICENSE);
    }

    /**
     * Unlike the bit getters, this tests no bit here. It passes the raw, possibly null qoeStatus
     * to NxUtils.isSetFlagValid, so the result depends entirely on that helper.
     */
    public Boolean getPassiveSessionsAllowed() {
        return NxUtils.isSetFlagValid((Integer) this.get(Config.QOE_STATUS));
    }

    /**
     * Returns the whole flag word, including the bits decoded by getHaveLicense,
     * getOneButtonTestAllowed, getFeedbackSessionsAllowed and getSlave. It returns null when
     * unset.
     */
    public Integer getQoeStatus() {
        return (Integer) this.get(Config.QOE_STATUS);
    }

    public Integer getQosStatus() {
        return (Integer) this.get(Config.QOS_STATUS);
    }

    public Boolean getReloadDynamicConfig() {
        return (Boolean) this.get(Config.RELOAD_DYNAMIC_CONFIG);
    }

    public Boolean getReloadStaticConfig() {
        return (Boolean) this.get(Config.RELOAD_STATIC_CONFIG);
    }

    /**
     * Tests bit 0x100000 of qoeStatus. This is the only flag this class can also set individually,
     * through setSlave.
     */
    public Boolean getSlave() {
        Integer flags = (Integer) this.get(Config.QOE_STATUS);
        return flags != null && (flags & 0x100000) != 0;
    }

    public Integer getSmsSessionDuration() {
        return (Integer) this.get(Config.SMS_SESSION_DURATION);
    }

    public Integer getStaticRefreshPeriod() {
        return (Integer) this.get(Config.STATIC_REFRESH_PERIOD);
    }

    public String getUserProfile() {
        return (String) this.get(Config.USER_PROFILE);
    }

    public String getUserProfileUrl() {
        return (String) this.get(Config.USER_PROFILE_URL);
    }

    public String getVersionFileUrl() {
        return (String) this.get(Config.VERSION_FILE_URL);
    }

    public String getVersionMetadata() {
        return (String) this.get(Config.VERSION_METADATA);
    }

    public String getVersionNumber() {
        return (String) this.get(Config.VERSION_NUMBER);
    }

    public void setActiveIpPcap(Boolean activeIpPcap) {
        this.set(Config.ACTIVE_IP_PCAP, activeIpPcap);
    }

    public void setActiveLayer3Pcap(Boolean activeLayer3Pcap) {
        this.set(Config.ACTIVE_LAYER3_PCAP, activeLayer3Pcap);
    }

    public void setActiveLicense(Boolean activeLicense) {
        this.set(Config.ACTIVE_LICENSE, activeLicense);
    }

    public void setActivityIpDownloadThreshold(Integer activityIpDownloadThreshold) {
        this.set(Config.ACTIVITY_IP_DOWNLOAD_THRESHOLD, activityIpDownloadThreshold);
    }

    public void setActivityIpUploadThreshold(Integer activityIpUploadThreshold) {
        this.set(Config.ACTIVITY_IP_UPLOAD_THRESHOLD, activityIpUploadThreshold);
    }

    public void setActivityRadioDownloadThreshold(Integer activityRadioDownloadTreshold) {
        this.set(Config.ACTIVITY_RADIO_DOWNLOAD_THRESHOLD, activityRadioDownloadTreshold);
    }

    public void setActivityRadioUploadThreshold(Integer activityRadioUploadThreshold) {
        this.set(Config.ACTIVITY_RADIO_UPLOAD_THRESHOLD, activityRadioUploadThreshold);
    }

    /**
     * Stores ordinal(), so the order of the HeatMapRequest constants is part of the stored format.
     * A null argument throws NullPointerException before anything is written.
     */
    public void setAllowHeatMapRequests(HeatMapRequest allowHeatMapRequests) {
        this.set(Config.ALLOW_HEATMAP_REQUESTS, allowHeatMapRequests.ordinal()); // use ordinal to store enum value
    }

    public void setAutomaticUpdate(Boolean automaticUpdate) {
        this.set(Config.AUTOMATIC_UPDATE, automaticUpdate);
    }

    public void setBatteryDrainageEventPercentage(Integer batteryDrainageEventPercentage) {
        this.set(Config.BATTERY_DRAINAGE_EVENT_PERCENTEAGE, batteryDrainageEventPercentage);
    }

    public void setBatteryDrainageEventPeriod(Integer batteryDrainageEventPeriod) {
        this.set(Config.BATTERY_DRAINAGE_EVENT_PERIOD, batteryDrainageEventPeriod);
    }

    public void setClientId(String clientId) {
        this.set(Config.CLIENT_ID, clientId);
    }

    public void setDynamicRefreshPeriod(Integer dynamicRefreshPeriod) {
        this.set(Config.DYNAMIC_REFRESH_PERIOD, dynamicRefreshPeriod);
    }

    public void setGpsDayQuota(Integer gpsDayQuota) {
        this.set(Config.GPS_DAY_QUOTA, gpsDayQuota);
    }

    public void setGpsHourQuota(Integer gpsHourQuota) {
        this.set(Config.GPS_HOUR_QUOTA, gpsHourQuota);
    }

    public void setGpsLowBatteryValue(Integer gpsLowBatteryValue) {
        this.set(Config.GPS_LOW_BATTERY_VALUE, gpsLowBatteryValue);
    }

    public void setGpsQuotaEnabled(Boolean gpsQuotaEnabled) {
        this.set(Config.GPS_QUOTA_ENABLED, gpsQuotaEnabled);
    }

    public void setInstallId(String installId) {
        this.set(Config.INSTALL_ID, installId);
    }

    public void setLastDynamicRefreshTimestamp(String lastDynamicRefreshTimestamp) {
        this.set(Config.LAST_DYNAMIC_REFRESH_TIMESTAMP, lastDynamicRefreshTimestamp);
    }

    public void setLastStaticRefreshTimestamp(String lastStaticRefreshTimestamp) {
        this.set(Config.LAST_STATIC_REFRESH_TIMESTAMP, lastStaticRefreshTimestamp);
    }

    public void setOperatorWhiteListEnabled(Boolean operatorWhiteListEnabled) {
        this.set(Config.OPERATOR_WHITE_LIST_ENABLED, operatorWhiteListEnabled);
    }

    public void setPassiveLicense(Boolean passiveLicense) {
        this.set(Config.PASSIVE_LICENSE, passiveLicense);
    }

    /**
     * Overwrites every qoeStatus flag at once. A Slave bit set earlier through setSlave is lost
     * unless the new value includes 0x100000, so call setSlave after this to adjust just that bit.
     */
    public void setQoeStatus(Integer qoeStatus) {
        this.set(Config.QOE_STATUS, qoeStatus);
    }

    public void setQosStatus(Integer qosStatus) {
        this.set(Config.QOS_STATUS, qosStatus);
    }

    public void setReloadDynamicConfig(Boolean reloadDynamicConfig) {
        this.set(Config.RELOAD_DYNAMIC_CONFIG, reloadDynamicConfig);
    }

    public void setReloadStaticConfig(Boolean reloadStaticConfig) {
        this.set(Config.RELOAD_STATIC_CONFIG, reloadStaticConfig);
    }

    /**
     * Performs a read-modify-write of a single bit, keeping the other qoeStatus flags. With stored
     * 9 and true, the result is 0x100009; with stored 0x100009 and false, it returns to 9.
     */
    public void setSlave(Boolean slave) {
        Integer flags = (Integer) this.get(Config.QOE_STATUS);
        // Unboxing makes a null argument throw NullPointerException before the status is changed.
        boolean isSlave = slave;
        // An unset status counts as 0. So setSlave(true) on a fresh Config stores exactly
        // 0x100000, and setSlave(false) stores 0 rather than leaving null.
        int current = flags == null ? 0 : flags;
        // AND with ~0x100000 clears only that bit and keeps the rest. OR leaves the word unchanged
        // if the bit was already set.
        this.set(Config.QOE_STATUS, isSlave ? (current | 0x100000) : (current & ~0x100000));
    }

    public void setSmsSessionDuration(Integer smsSessionDuration) {
        this.set(Config.SMS_SESSION_DURATION, smsSessionDuration);
    }

    public void setStaticRefreshPeriod(Integer staticRefreshPeriod) {
        this.set(Config.STATIC_REFRESH_PERIOD, staticRefreshPeriod);
    }

    public void setUserProfile(String userProfile) {
        this.set(Config.USER_PROFILE, userProfile);
    }

    public void setUserProfileUrl(String userProfileUrl) {
        this.set(Config.USER_PROFILE_URL, userProfileUrl);
    }

    public void setVersionFileUrl(String versionFileUrl) {
        this.set(Config.VERSION_FILE_URL, versionFileUrl);
    }

    public void setVersionMetadata(String versionMetadata) {
        this.set(Config.VERSION_METADATA, versionMetadata);
    }

    public void setVersionNumber(String versionNumber) {
        this.set(Config.VERSION_NUMBER, versionNumber);
    }



    /**
     * Constant order fixes the stored numbers 0, 1 and 2 used by getAllowHeatMapRequests.
     * Reordering or inserting constants changes what existing stored values mean, and adding a
     * constant needs a matching case in that switch.
     */
    public enum HeatMapRequest {
        NotAllowed, ActualValue, ColorCode
    }

}
