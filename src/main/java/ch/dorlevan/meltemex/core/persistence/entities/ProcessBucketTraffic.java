/*
 * ProcessBucketTraffic holds traffic figures for one uid in one bucket, identified by the single
 * id column key, with uid and bucket_start both carrying the index name index1. It keeps total and
 * current figures for cellular and for wifi, all as Long, plus a Long timestamp and the package
 * name. The public marker objects let other code use the columns directly, while the typed
 * accessors forward to the inherited Entity get and set.
 */
package ch.dorlevan.meltemex.core.persistence.entities;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Column.Type;
import ch.dorlevan.persistence.Entity;

public class ProcessBucketTraffic extends Entity {

	@Column(name = "key", type = Type.String, id = true)
	public final static Object KEY = new Object();

	/**
	 * timestamp is a Long here, unlike the String timestamp columns of Job and LogPacket, so
	 * values cannot be copied between them without conversion.
	 */
	@Column(name = "timestamp", type = Type.Long)
	public final static Object TIMESTAMP = new Object();

	@Column(name = "uid", type = Type.Integer, index = "index1")
	public final static Object UID = new Object();

	@Column(name = "package_name", type = Type.String)
	public final static Object PACKAGE_NAME = new Object();

	/**
	 * bucket_start shares the index name index1 with uid, and key is not part of that index.
	 */
	@Column(name = "bucket_start", type = Type.Long, index = "index1")
	public final static Object BUCKET_START = new Object();

	/**
	 * The class only stores these four figures. It does not relate total to current or derive one
	 * from another, so callers must keep them consistent.
	 */
	@Column(name = "totalCellularTraffic", type = Type.Long)
	public final static Object TOTAL_CELLULAR_TRAFFIC = new Object();

	@Column(name = "totalWifiTraffic", type = Type.Long)
	public final static Object TOTAL_WIFI_TRAFFIC = new Object();

	@Column(name = "currentCellularTraffic", type = Type.Long)
	public final static Object CURRENT_CELLULAR_TRAFFIC = new Object();

	@Column(name = "currentWifiTraffic", type = Type.Long)
	public final static Object CURRENT_WIFI_TRAFFIC = new Object();

	public Long getBucketStart() {
		return (Long) this.get(ProcessBucketTraffic.BUCKET_START);
	}

	public Long getCurrentCellularTraffic() {
		return (Long) this.get(ProcessBucketTraffic.CURRENT_CELLULAR_TRAFFIC);
	}

	public Long getCurrentWifiTraffic() {
		return (Long) this.get(ProcessBucketTraffic.CURRENT_WIFI_TRAFFIC);
	}

	/**
	 * getKey returns the id value, and nothing here builds it from uid or bucket_start.
	 */
	public String getKey() {
		return (String) this.get(ProcessBucketTraffic.KEY);
	}

	public String getPackageName() {
		return (String) this.get(ProcessBucketTraffic.PACKAGE_NAME);
	}

	public Long getTimestamp() {
		return (Long) this.get(ProcessBucketTraffic.TIMESTAMP);
	}

	public Long getTotalCellularTraffic() {
		return (Long) this.get(ProcessBucketTraffic.TOTAL_CELLULAR_TRAFFIC);
	}

	public Long getTotalWifiTraffic() {
		return (Long) this.get(ProcessBucketTraffic.TOTAL_WIFI_TRAFFIC);
	}

	public Integer getUid() {
		return (Integer) this.get(ProcessBucketTraffic.UID);
	}

	public void setBucketStart(final Long value) {
		this.set(ProcessBucketTraffic.BUCKET_START, value);
	}

	public void setCurrentCellularTraffic(final Long value) {
		this.set(ProcessBucketTraffic.CURRENT_CELLULAR_TRAFFIC, value);
	}

	public void setCurrentWifiTraffic(final Long value) {
		this.set(ProcessBucketTraffic.CURRENT_WIFI_TRAFFIC, value);
	}

	public void setKey(final String value) {
		this.set(ProcessBucketTraffic.KEY, value);
	}

	public void setPackageName(final String value) {
		this.set(ProcessBucketTraffic.PACKAGE_NAME, value);
	}

	public void setTimestamp(final Long value) {
		this.set(ProcessBucketTraffic.TIMESTAMP, value);
	}

	public void setTotalCellularTraffic(final Long value) {
		this.set(ProcessBucketTraffic.TOTAL_CELLULAR_TRAFFIC, value);
	}

	public void setTotalWifiTraffic(final Long value) {
		this.set(ProcessBucketTraffic.TOTAL_WIFI_TRAFFIC, value);
	}

	public void setUid(final Integer value) {
		this.set(ProcessBucketTraffic.UID, value);
	}
}
