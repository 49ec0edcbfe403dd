package ch.dorlevan.meltemex.core.persistence.logentities;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * Traffic of one app (uid) in one second of a session. The key joins second, session and uid, so a
 * second write for the same three adds to one row.
 */
public class LogProcessTraffic extends Entity {
	@Column(id = true, name = "key", type = Column.Type.String)
	public static final Object KEY = new Object();
	@Column(name = "secs_elapsed", type = Column.Type.Integer)
	private static final Object SECS_ELAPSED = new Object();
	@Column(name = "session_id", type = Column.Type.Integer)
	private static final Object SESSION_ID = new Object();
	@Column(name = "uid", type = Column.Type.Integer)
	private static final Object UID = new Object();
	@Column(name = "package_name", type = Column.Type.String)
	private static final Object PACKAGE_NAME = new Object();
	@Column(name = "wifi_up", type = Column.Type.Long)
	private static final Object WIFI_UP = new Object();
	@Column(name = "wifi_down", type = Column.Type.Long)
	private static final Object WIFI_DOWN = new Object();
	@Column(name = "up_2g", type = Column.Type.Long)
	private static final Object UP_2G = new Object();
	@Column(name = "down_2g", type = Column.Type.Long)
	private static final Object DOWN_2G = new Object();
	@Column(name = "up_3g", type = Column.Type.Long)
	private static final Object UP_3G = new Object();
	@Column(name = "down_3g", type = Column.Type.Long)
	private static final Object DOWN_3G = new Object();
	@Column(name = "up_4g", type = Column.Type.Long)
	private static final Object UP_4G = new Object();
	@Column(name = "down_4g", type = Column.Type.Long)
	private static final Object DOWN_4G = new Object();
	@Column(name = "unknown_up", type = Column.Type.Long)
	private static final Object UNKNOWN_UP = new Object();
	@Column(name = "unknown_down", type = Column.Type.Long)
	private static final Object UNKNOWN_DOWN = new Object();
	@Column(name = "secs_foreground_wifi", type = Column.Type.Integer)
	private static final Object SECS_FOREGROUND_WIFI = new Object();
	@Column(name = "bytes_down_foreground_wifi", type = Column.Type.Long)
	private static final Object BYTES_DOWN_FOREGROUND_WIFI = new Object();
	@Column(name = "bytes_up_foreground_wifi", type = Column.Type.Long)
	private static final Object BYTES_UP_FOREGROUND_WIFI = new Object();
	@Column(name = "bytes_down_background_wifi", type = Column.Type.Long)
	private static final Object BYTES_DOWN_BACKGROUND_WIFI = new Object();
	@Column(name = "bytes_up_background_wifi", type = Column.Type.Long)
	private static final Object BYTES_UP_BACKGROUND_WIFI = new Object();
	@Column(name = "secs_foreground_cellular", type = Column.Type.Integer)
	private static final Object SECS_FOREGROUND_CELLULAR = new Object();
	@Column(name = "bytes_down_foreground_cellular", type = Column.Type.Long)
	private static final Object BYTES_DOWN_FOREGROUND_CELLULAR = new Object();
	@Column(name = "bytes_up_foreground_cellular", type = Column.Type.Long)
	private static final Object BYTES_UP_FOREGROUND_CELLULAR = new Object();
	@Column(name = "bytes_down_background_cellular", type = Column.Type.Long)
	private static final Object BYTES_DOWN_BACKGROUND_CELLULAR = new Object();
	@Column(name = "bytes_up_background_cellular", type = Column.Type.Long)
	private static final Object BYTES_UP_BACKGROUND_CELLULAR = new Object();
	@Column(name = "cpu_usage_millis", type = Column.Type.Long)
	private static final Object CPU_USAGE_MILLIS = new Object();
	@Column(name = "cpu_usage_peak", type = Column.Type.Double)
	private static final Object CPU_USAGE_PEAK = new Object();
	@Column(name = "cpu_usage_sample_count", type = Column.Type.Long)
	private static final Object CPU_USAGE_SAMPLE_COUNT = new Object();
	@Column(name = "cpu_usage_sample_sum", type = Column.Type.Double)
	private static final Object CPU_USAGE_SAMPLE_SUM = new Object();
	@Column(name = "ram_usage_sample_count", type = Column.Type.Long)
	private static final Object RAM_USAGE_SAMPLE_COUNT = new Object();
	@Column(name = "ram_usage_sample_sum", type = Column.Type.Long)
	private static final Object RAM_USAGE_SAMPLE_SUM = new Object();
	@Column(name = "disk_space", type = Column.Type.Long)
	private static final Object DISK_SPACE = new Object();

	public Long get2gDown() {
		return (Long) get(DOWN_2G);
	}

	public Long get2gUp() {
		return (Long) get(UP_2G);
	}

	public Long get3gDown() {
		return (Long) get(DOWN_3G);
	}

	public Long get3gUp() {
		return (Long) get(UP_3G);
	}

	public Long get4gDown() {
		return (Long) get(DOWN_4G);
	}

	public Long get4gUp() {
		return (Long) get(UP_4G);
	}

	public Long getBytesDownBackgroundCellular() {
		return (Long) get(BYTES_DOWN_BACKGROUND_CELLULAR);
	}

	public Long getBytesDownBackgroundWifi() {
		return (Long) get(BYTES_DOWN_BACKGROUND_WIFI);
	}

	public Long getBytesDownForegroundCellular() {
		return (Long) get(BYTES_DOWN_FOREGROUND_CELLULAR);
	}

	public Long getBytesDownForegroundWifi() {
		return (Long) get(BYTES_DOWN_FOREGROUND_WIFI);
	}

	public Long getBytesUpBackgroundCellular() {
		return (Long) get(BYTES_UP_BACKGROUND_CELLULAR);
	}

	public Long getBytesUpBackgroundWifi() {
		return (Long) get(BYTES_UP_BACKGROUND_WIFI);
	}

	public Long getBytesUpForegroundCellular() {
		return (Long) get(BYTES_UP_FOREGROUND_CELLULAR);
	}

	public Long getBytesUpForegroundWifi() {
		return (Long) get(BYTES_UP_FOREGROUND_WIFI);
	}

	public Long getCpuUsageMillis() {
		return (Long) get(CPU_USAGE_MILLIS);
	}

	public Double getCpuUsagePeak() {
		return (Double) get(CPU_USAGE_PEAK);
	}

	public Long getCpuUsageSampleCount() {
		return (Long) get(CPU_USAGE_SAMPLE_COUNT);
	}

	public Double getCpuUsageSampleSum() {
		return (Double) get(CPU_USAGE_SAMPLE_SUM);
	}

	public Long getDiskSpace() {
		return (Long) get(DISK_SPACE);
	}

	public String getPackageName() {
		return (String) get(PACKAGE_NAME);
	}

	public Long getRamUsageSampleCount() {
		return (Long) get(RAM_USAGE_SAMPLE_COUNT);
	}

	public Long getRamUsageSampleSum() {
		return (Long) get(RAM_USAGE_SAMPLE_SUM);
	}

	public Integer getSecsElapsed() {
		return (Integer) get(SECS_ELAPSED);
	}

	public Integer getSecsForegroundCellular() {
		return (Integer) get(SECS_FOREGROUND_CELLULAR);
	}

	public Integer getSecsForegroundWifi() {
		return (Integer) get(SECS_FOREGROUND_WIFI);
	}

	public Integer getSessionId() {
		return (Integer) get(SESSION_ID);
	}

	public Integer getUid() {
		return (Integer) get(UID);
	}

	public Long getUnknownDown() {
		return (Long) get(UNKNOWN_DOWN);
	}

	public Long getUnknownUp() {
		return (Long) get(UNKNOWN_UP);
	}

	public Long getWifiDown() {
		return (Long) get(WIFI_DOWN);
	}

	public Long getWifiUp() {
		return (Long) get(WIFI_UP);
	}

	public void set2gDown(Long value) {
		set(DOWN_2G, value);
	}

	public void set2gUp(Long value) {
		set(UP_2G, value);
	}

	public void set3gDown(Long value) {
		set(DOWN_3G, value);
	}

	public void set3gUp(Long value) {
		set(UP_3G, value);
	}

	public void set4gDown(Long value) {
		set(DOWN_4G, value);
	}

	public void set4gUp(Long value) {
		set(UP_4G, value);
	}

	public void setBytesDownBackgroundCellular(Long value) {
		set(BYTES_DOWN_BACKGROUND_CELLULAR, value);
	}

	public void setBytesDownBackgroundWifi(Long value) {
		set(BYTES_DOWN_BACKGROUND_WIFI, value);
	}

	public void setBytesDownForegroundCellular(Long value) {
		set(BYTES_DOWN_FOREGROUND_CELLULAR, value);
	}

	public void setBytesDownForegroundWifi(Long value) {
		set(BYTES_DOWN_FOREGROUND_WIFI, value);
	}

	public void setBytesUpBackgroundCellular(Long value) {
		set(BYTES_UP_BACKGROUND_CELLULAR, value);
	}

	public void setBytesUpBackgroundWifi(Long value) {
		set(BYTES_UP_BACKGROUND_WIFI, value);
	}

	public void setBytesUpForegroundCellular(Long value) {
		set(BYTES_UP_FOREGROUND_CELLULAR, value);
	}

	public void setBytesUpForegroundWifi(Long value) {
		set(BYTES_UP_FOREGROUND_WIFI, value);
	}

	public void setCpuUsageMillis(Long value) {
		set(CPU_USAGE_MILLIS, value);
	}

	public void setCpuUsagePeak(Double value) {
		set(CPU_USAGE_PEAK, value);
	}

	public void setCpuUsageSampleCount(Long value) {
		set(CPU_USAGE_SAMPLE_COUNT, value);
	}

	public void setCpuUsageSampleSum(Double value) {
		set(CPU_USAGE_SAMPLE_SUM, value);
	}

	public void setDiskSpace(Long value) {
		set(DISK_SPACE, value);
	}

	public void setKey(int secsElapsed, int sessionId, int uid) {
		set(KEY, secsElapsed + "/" + sessionId + "/" + uid);
	}

	public void setPackageName(String value) {
		set(PACKAGE_NAME, value);
	}

	public void setRamUsageSampleCount(Long value) {
		set(RAM_USAGE_SAMPLE_COUNT, value);
	}

	public void setRamUsageSampleSum(Long value) {
		set(RAM_USAGE_SAMPLE_SUM, value);
	}

	public void setSecsElapsed(Integer value) {
		set(SECS_ELAPSED, value);
	}

	public void setSecsForegroundCellular(Integer value) {
		set(SECS_FOREGROUND_CELLULAR, value);
	}

	public void setSecsForegroundWifi(Integer value) {
		set(SECS_FOREGROUND_WIFI, value);
	}

	public void setSessionId(Integer value) {
		set(SESSION_ID, value);
	}

	public void setUid(Integer value) {
		set(UID, value);
	}

	public void setUnknownDown(Long value) {
		set(UNKNOWN_DOWN, value);
	}

	public void setUnknownUp(Long value) {
		set(UNKNOWN_UP, value);
	}

	public void setWifiDown(Long value) {
		set(WIFI_DOWN, value);
	}

	public void setWifiUp(Long value) {
		set(WIFI_UP, value);
	}
}
