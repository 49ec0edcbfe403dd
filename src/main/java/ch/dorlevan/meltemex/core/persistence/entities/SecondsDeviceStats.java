/*
 * Holds one row of device measurements, identified by a numeric Long timestamp rather than the
 * text timestamps used by the report entities. CPU and the sample counters read back as zero when
 * unset, so callers can add them up without null checks, while battery level and timestamp still
 * return null when unset.
 */
package ch.dorlevan.meltemex.core.persistence.entities;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

public class SecondsDeviceStats extends Entity {
	@Column(name = "timestamp", type = Column.Type.Long, id=true)
	public static final Object TIMESTAMP = new Object();
	
	@Column(name = "cpu", type = Column.Type.Integer)
	public static final Object CPU = new Object();
	
	@Column(name = "cpu_samples", type = Column.Type.Long)
	public static final Object CPU_SAMPLES = new Object();	
	
	@Column(name = "battery_level", type = Column.Type.Integer)
	public static final Object BATTERY_LEVEL = new Object();

	@Column(name = "rxlev_samples", type = Column.Type.Long)
	public static final Object RX_LEV_SAMPLES = new Object();
	
	@Column(name = "rscp_samples", type = Column.Type.Long)
	public static final Object RSCP_SAMPLES = new Object();
	
	@Column(name = "rsrp_samples", type = Column.Type.Long)
	public static final Object RSRP_SAMPLES = new Object();
	
	@Column(name = "no_service", type = Column.Type.Long)
	public static final Object NO_SERVICE = new Object();

	public Integer getBatteryLevel() {
		return (Integer) get(BATTERY_LEVEL);
	}

	public Integer getCpu() {
		// With Integer and int operands the conditional has type int, so a stored value is unboxed
		// and reboxed and an unset one becomes 0. get is called twice, once to test the value and
		// once to read it.
		return get(CPU) != null ? (Integer) get(CPU) : 0;
	}

	public Long getCpuSamples() {
		// With a Long operand and an int operand the conditional's type is long, so the literal 0
		// widens to 0L and is boxed as a Long; the same holds for each sample getter below.
		return get(CPU_SAMPLES) != null ? (Long) get(CPU_SAMPLES) : 0;
	}	
	
	public Long getNoServiceSamples() {
		return get(NO_SERVICE) != null ? (Long) get(NO_SERVICE) : 0;
	}
	
	public Long getRscpSamples() {
		return get(RSCP_SAMPLES) != null ? (Long) get(RSCP_SAMPLES) : 0;
	}

	public Long getRsrpSamples() {
		return get(RSRP_SAMPLES) != null ? (Long) get(RSRP_SAMPLES) : 0;
	}

	public Long getRxLevSamples() {
		return get(RX_LEV_SAMPLES) != null ? (Long) get(RX_LEV_SAMPLES) : 0;
	}
	
	
	
	/**
	 * Unlike the counters, an unset timestamp is returned as null, not 0.
	 */
	public Long getTimestamp() {
		return (Long) get(TIMESTAMP);
	}

	public void setBatteryLevel(Integer val) {
		set(BATTERY_LEVEL, val);
	}

	public void setCpu(Integer val) {
		set(CPU, val);
	}
	
	public void setCpuSamples(Long val) {
		set(CPU_SAMPLES, val);
	}
	
	public void setNoServiceSamples(Long val) {
		set(NO_SERVICE, val);
	}
	
	public void setRscpSamples(Long val) {
		set(RSCP_SAMPLES, val);
	}
	
	public void setRsrpSamples(Long val) {
		set(RSRP_SAMPLES, val);
	}	
	
	public void setRxLevSamples(Long val) {
		set(RX_LEV_SAMPLES, val);
	}

	public void setTimestamp(Long val) {
		set(TIMESTAMP, val);
	}
	
}
