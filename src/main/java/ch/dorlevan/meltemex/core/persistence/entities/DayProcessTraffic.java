/*
 * Describes one stored row of per-day, per-package usage for an install, as a set of annotated
 * column keys plus typed accessors over the inherited Entity get and set. Each static Object
 * constant is a key that is unique by reference identity, since each is its own new Object(). Its
 * @Column annotation gives the table column name, the storage type, and whether the column is an
 * id or belongs to an index. Every getter casts what get returns for its key to the Java type
 * matching the annotation, and every setter hands its argument to set under the same key. So the
 * annotation type and the accessor type must be changed together.
 */
package ch.dorlevan.meltemex.core.persistence.entities;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * Declares no instance fields of its own; every value is read and written through the inherited
 * get and set, addressed by the constant keys below.
 */
public class DayProcessTraffic extends Entity {
    /**
     * key is the only column marked id = true, so it alone identifies a row; nothing in this class
     * builds it from the install, day or uid columns, so the caller must supply it through setKey.
     */
    @Column(name = "key", type = Column.Type.String, id = true)
    public static final Object KEY = new Object();
    /**
     * install_id, day_id and uid all name the same index, index1; keep the name identical if these
     * columns are meant to stay in one index.
     */
    @Column(name = "install_id", type = Column.Type.String, index = "index1")
    public static final Object INSTALL_ID = new Object();
    @Column(name = "day_id", type = Column.Type.Integer, index = "index1")
    public static final Object DAY_ID = new Object();
    @Column(name = "uid", type = Column.Type.Integer, index = "index1")
    public static final Object UID = new Object();
    /**
     * roaming is stored as an Integer rather than a Boolean, so it reads back as a number and
     * callers must agree on its codes.
     */
    @Column(name = "roaming", type = Column.Type.Integer)
    public static final Object ROAMING = new Object();
    @Column(name = "package_name", type = Column.Type.String)
    public static final Object PACKAGE_NAME = new Object();
    /**
     * Up and down byte counts are kept per network kind (wifi, 3g, 2g, 4g and unknown), ten Long
     * columns in all, each with one getter and one setter further down.
     */
    @Column(name = "wifi_up", type = Column.Type.Long)
    public static final Object WIFI_UP = new Object();
    @Column(name = "wifi_down", type = Column.Type.Long)
    public static final Object WIFI_DOWN = new Object();
    /**
     * The leading underscore in names such as _3G_UP is required because a Java identifier cannot
     * begin with a digit; the column names carry the same underscore.
     */
    @Column(name = "_3g_up", type = Column.Type.Long)
    public static final Object _3G_UP = new Object();
    @Column(name = "_3g_down", type = Column.Type.Long)
    public static final Object _3G_DOWN = new Object();
    @Column(name = "_2g_up", type = Column.Type.Long)
    public static final Object _2G_UP = new Object();
    @Column(name = "_2g_down", type = Column.Type.Long)
    public static final Object _2G_DOWN = new Object();
    @Column(name = "_4g_up", type = Column.Type.Long)
    public static final Object _4G_UP = new Object();
    @Column(name = "_4g_down", type = Column.Type.Long)
    public static final Object _4G_DOWN = new Object();
    @Column(name = "_unknown_up", type = Column.Type.Long)
    public static final Object _UNKNOWN_UP = new Object();
    @Column(name = "_unknown_down", type = Column.Type.Long)
    public static final Object _UNKNOWN_DOWN = new Object();

    /**
     * CPU usage is held as a Double sum and a Long count, not as a mean; a reader dividing them,
     * for example 150.0 over 3 samples giving 50.0, must handle a count of zero itself.
     */
    @Column(name = "cpu_usage_sum", type = Column.Type.Double)
    public static final Object CPU_USAGE_SUM = new Object();
    @Column(name = "cpu_usage_count", type = Column.Type.Long)
    public static final Object CPU_USAGE_COUNT = new Object();
    /**
     * RAM uses the same sum-and-count pair, but its sum is a Long where the CPU sum is a Double,
     * so fractional RAM samples cannot be kept.
     */
    @Column(name = "ram_usage_sum", type = Column.Type.Long)
    public static final Object RAM_USAGE_SUM = new Object();
    @Column(name = "ram_usage_cout", type = Column.Type.Long)
    public static final Object RAM_USAGE_COUNT = new Object();
    @Column(name = "disk_space", type = Column.Type.Long)
    public static final Object DISK_SPACE = new Object();

    public Integer getDayId() {
        // The cast holds only while DAY_ID contains an Integer; the typed setDayId writes only
        // Integer, and a value of another type stored under this key would throw
        // ClassCastException here.
        return (Integer) get(DAY_ID);
    }

    public String getPackageName() {
        return (String) get(PACKAGE_NAME);
    }

    public Integer getRoaming() {
        return (Integer) get(ROAMING);
    }

    public Long getWifiUp() {
        return (Long) get(WIFI_UP);
    }

    public Long getWifiDown() {
        return (Long) get(WIFI_DOWN);
    }

    public Long get3gUp() {
        return (Long) get(_3G_UP);
    }

    public Long get3gDown() {
        return (Long) get(_3G_DOWN);
    }

    public Long get2gUp() {
        return (Long) get(_2G_UP);
    }

    public Long get2gDown() {
        return (Long) get(_2G_DOWN);
    }

    public Long get4gUp() {
        return (Long) get(_4G_UP);
    }

    public Long get4gDown() {
        return (Long) get(_4G_DOWN);
    }

    public Long getUnknownUp() {
        return (Long) get(_UNKNOWN_UP);
    }

    public Long getUnknownDown() {
        return (Long) get(_UNKNOWN_DOWN);
    }

    /**
     * Setters pass their argument through unchanged; nothing in this class checks for null or
     * negative counts before storing.
     */
    public void setWifiUp(Long up) {
        set(WIFI_UP, up);
    }

    public void setWifiDown(Long down) {
        set(WIFI_DOWN, down);
    }

    public void set3gUp(Long up) {
        set(_3G_UP, up);
    }

    public void set3gDown(Long down) {
        set(_3G_DOWN, down);
    }

    public void set2gUp(Long up) {
        set(_2G_UP, up);
    }

    public void set2gDown(Long down) {
        set(_2G_DOWN, down);
    }

    public void set4gUp(Long up) {
        set(_4G_UP, up);
    }

    public void set4gDown(Long down) {
        set(_4G_DOWN, down);
    }

    public void setUnknownUp(Long up) {
        set(_UNKNOWN_UP, up);
    }

    public void setUnknownDown(Long down) {
        set(_UNKNOWN_DOWN, down);
    }

    public void setDayId(Integer id) {
        set(DAY_ID, id);
    }

    public void setPackageName(String packageName) {
        set(PACKAGE_NAME, packageName);
    }

    public void setRoaming(Integer roaming) {
        set(ROAMING, roaming);
    }

    public String getInstallId() {
        return (String) get(INSTALL_ID);
    }

    public void setInstallId(String installId) {
        set(INSTALL_ID, installId);
    }

    public void setUid(Integer uid) {
        set(UID, uid);
    }

    public Integer getUid() {
        return (Integer) get(UID);
    }

    public void setCpuUsageSampleSum(Double sum) {
        set(CPU_USAGE_SUM, sum);
    }

    public Double getCpuUsageSampleSum() {
        return (Double) get(CPU_USAGE_SUM);
    }

    public void setCpuUsageSampleCount(Long count) {
        set(CPU_USAGE_COUNT, count);
    }

    public Long getCpuUsageSampleCount() {
        return (Long) get(CPU_USAGE_COUNT);
    }

    public void setRamUsageSampleSum(Long sum) {
        set(RAM_USAGE_SUM, sum);
    }

    public Long getRamUsageSampleSum() {
        return (Long) get(RAM_USAGE_SUM);
    }

    public void setRamUsageSampleCount(Long count) {
        set(RAM_USAGE_COUNT, count);
    }

    public Long getRamUsageSampleCount() {
        return (Long) get(RAM_USAGE_COUNT);
    }

    public void setDiskSpace(Long diskSpace) {
        set(DISK_SPACE, diskSpace);
    }

    public Long getDiskSpace() {
        return (Long) get(DISK_SPACE);
    }

    /**
     * Because key is the id column, two rows given the same key string share one identity.
     */
    public void setKey(String key) {
        set(KEY, key);
    }

    public String getKey() {
        return (String) get(KEY);
    }

    /**
     * The foreground and background split covers only cellular and wifi, four Long columns each;
     * 2g, 3g, 4g and unknown traffic has no such split.
     */
    @Column(name = "bytes_down_foreground_cellular", type = Column.Type.Long)
    public static final Object BYTES_DOWN_FOREGROUND_CELLULAR = new Object();
    public Long getBytesDownForegroundCellular() {
        return (Long) get(BYTES_DOWN_FOREGROUND_CELLULAR);
    }
    public void setBytesDownForegroundCellular(Long value) {
        set(BYTES_DOWN_FOREGROUND_CELLULAR, value);
    }

    @Column(name = "bytes_up_foreground_cellular", type = Column.Type.Long)
    public static final Object BYTES_UP_FOREGROUND_CELLULAR = new Object();
    public Long getBytesUpForegroundCellular() {
        return (Long) get(BYTES_UP_FOREGROUND_CELLULAR);
    }
    public void setBytesUpForegroundCellular(Long value) {
        set(BYTES_UP_FOREGROUND_CELLULAR, value);
    }

    @Column(name = "bytes_down_background_cellular", type = Column.Type.Long)
    public static final Object BYTES_DOWN_BACKGROUND_CELLULAR = new Object();
    public Long getBytesDownBackgroundCellular() {
        return (Long) get(BYTES_DOWN_BACKGROUND_CELLULAR);
    }
    public void setBytesDownBackgroundCellular(Long value) {
        set(BYTES_DOWN_BACKGROUND_CELLULAR, value);
    }

    @Column(name = "bytes_up_background_cellular", type = Column.Type.Long)
    public static final Object BYTES_UP_BACKGROUND_CELLULAR = new Object();
    public Long getBytesUpBackgroundCellular() {
        return (Long) get(BYTES_UP_BACKGROUND_CELLULAR);
    }
    public void setBytesUpBackgroundCellular(Long value) {
        set(BYTES_UP_BACKGROUND_CELLULAR, value);
    }
    
    /**
     * version_name is a plain String column with no format check.
     */
    @Column(name = "version_name", type = Column.Type.String)
    public static final Object VERSION_NAME = new Object();

    public String getVersionName() {
        return (String) get(VERSION_NAME);
    }

    public void setVersionName(String name) {
        set(VERSION_NAME, name);
    }

    /**
     * first_installation_notified is the only Boolean column in this entity.
     */
    @Column(name = "first_installation_notified", type = Column.Type.Boolean)
    public static final Object FIRST_INSTALLATION_NOTIFIED = new Object();

    public Boolean getFirstInstallationNotified() {
        return (Boolean) get(FIRST_INSTALLATION_NOTIFIED);
    }

    public void setFirstInstallationNotified(Boolean name) {
        set(FIRST_INSTALLATION_NOTIFIED, name);
    }    
    
    @Column(name = "bytes_down_foreground_wifi", type = Column.Type.Long)
    public static final Object BYTES_DOWN_FOREGROUND_WIFI = new Object();
    public Long getBytesDownForegroundWifi() {
        return (Long) get(BYTES_DOWN_FOREGROUND_WIFI);
    }
    public void setBytesDownForegroundWifi(Long value) {
        set(BYTES_DOWN_FOREGROUND_WIFI, value);
    }
    
    
    @Column(name = "bytes_up_foreground_wifi", type = Column.Type.Long)
    public static final Object BYTES_UP_FOREGROUND_WIFI = new Object();
    public Long getBytesUpForegroundWifi() {
        return (Long) get(BYTES_UP_FOREGROUND_WIFI);
    }
    public void setBytesUpForegroundWifi(Long value) {
        set(BYTES_UP_FOREGROUND_WIFI, value);
    }
    
    
    
    @Column(name = "bytes_down_background_wifi", type = Column.Type.Long)
    public static final Object BYTES_DOWN_BACKGROUND_WIFI = new Object();
    public Long getBytesDownBackgroundWifi() {
        return (Long) get(BYTES_DOWN_BACKGROUND_WIFI);
    }
    public void setBytesDownBackgroundWifi(Long value) {
        set(BYTES_DOWN_BACKGROUND_WIFI, value);
    }
    
    
    @Column(name = "bytes_up_background_wifi", type = Column.Type.Long)
    public static final Object BYTES_UP_BACKGROUND_WIFI = new Object();
    public Long getBytesUpBackgroundWifi() {
        return (Long) get(BYTES_UP_BACKGROUND_WIFI);
    }
    public void setBytesUpBackgroundWifi(Long value) {
        set(BYTES_UP_BACKGROUND_WIFI, value);
    }
    
    /**
     * cpu_usage_millis is a separate Long, stored independently of the CPU sum and count pair
     * above.
     */
    @Column(name = "cpu_usage_millis", type = Column.Type.Long)
    public static final Object CPU_USAGE_MILLIS = new Object();
    public Long getCpuUsageMillis() {
        return (Long) get(CPU_USAGE_MILLIS);
    }
    public void setCpuUsageMillis(Long value) {
        set(CPU_USAGE_MILLIS, value);
    }
    
    /**
     * Foreground time is counted in whole seconds as an Integer, once for cellular and once for
     * wifi, whereas the byte columns use Long.
     */
    @Column(name = "seconds_foreground_cellular", type = Column.Type.Integer)
    public static final Object SECONDS_FOREGROUND_CELLULAR = new Object();
    public Integer getSecondsForegroundCellular() {
        return (Integer) get(SECONDS_FOREGROUND_CELLULAR);
    }
    public void setSecondsForegroundCellular(Integer value) {
        set(SECONDS_FOREGROUND_CELLULAR, value);
    }
    
    @Column(name = "seconds_foreground_wifi", type = Column.Type.Integer)
    public static final Object SECONDS_FOREGROUND_WIFI = new Object();
    public Integer getSecondsForegroundWifi() {
        return (Integer) get(SECONDS_FOREGROUND_WIFI);
    }
    public void setSecondsForegroundWifi(Integer value) {
        set(SECONDS_FOREGROUND_WIFI, value);
    }
}
