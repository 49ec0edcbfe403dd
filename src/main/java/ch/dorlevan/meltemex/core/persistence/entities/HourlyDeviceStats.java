/*
 * Maps one stored row of device-wide figures, keyed by a Long timestamp, onto Integer columns for
 * seconds per signal measure, CPU, CPU sample count and battery level. It uses the same column
 * names and types as DeviceStats, but is declared as a separate entity class. Each accessor stores
 * its argument through the inherited set or casts what the inherited get returns.
 */
package ch.dorlevan.meltemex.core.persistence.entities;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

public class HourlyDeviceStats extends Entity {
    /**
     * timestamp is the only id column, so a second row with the same timestamp value has the same
     * identity.
     */
    @Column(name = "timestamp", type = Column.Type.Long, id = true)
    public static final Object TIMESTAMP = new Object();

    @Column(name = "rxlev_seconds", type = Column.Type.Integer)
    public static final Object RX_LEV_SECONDS = new Object();

    @Column(name = "rscp_seconds", type = Column.Type.Integer)
    public static final Object RSCP_SECONDS = new Object();
    @Column(name = "rsrp_seconds", type = Column.Type.Integer)
    public static final Object RSRP_SECONDS = new Object();

    @Column(name = "noservice_seconds", type = Column.Type.Integer)
    public static final Object NOSERVICE_SECONDS = new Object();
    /**
     * cpu and cpu_samples are separate Integers; nothing in this class relates one to the other.
     */
    @Column(name = "cpu", type = Column.Type.Integer)
    public static final Object CPU = new Object();
    @Column(name = "cpu_samples", type = Column.Type.Integer)
    public static final Object CPU_SAMPLES = new Object();
    /**
     * battery_level is stored as given; no range check is applied on the way in.
     */
    @Column(name = "battery_level", type = Column.Type.Integer)
    public static final Object BATTERY_LEVEL = new Object();

    public void setTimestamp(Long timestamp) {
        set(TIMESTAMP, timestamp);
    }

    public void setRxLevSeconds(Integer seconds) {
        set(RX_LEV_SECONDS, seconds);
    }

    public void setRscpSeconds(Integer seconds) {
        set(RSCP_SECONDS, seconds);
    }

    public void setRsrpSeconds(Integer seconds) {
        set(RSRP_SECONDS, seconds);
    }

    public void setNoServiceSeconds(Integer seconds) {
        set(NOSERVICE_SECONDS, seconds);
    }

    public void setCpu(Integer cpu) {
        set(CPU, cpu);
    }

    public void setCpuSamples(Integer cpu_samples) {
        set(CPU_SAMPLES, cpu_samples);
    }

    public void setBatteryLevel(Integer batteryLevel) {
        set(BATTERY_LEVEL, batteryLevel);
    }

    /**
     * The cast holds only while TIMESTAMP contains a Long; any other type stored under this key
     * would throw ClassCastException here.
     */
    public Long getTimestamp() {
        return (Long) get(TIMESTAMP);
    }

    public Integer getRxLevSeconds() {
        return (Integer) get(RX_LEV_SECONDS);
    }

    public Integer getRscpSeconds() {
        return (Integer) get(RSCP_SECONDS);
    }

    public Integer getRsrpSeconds() {
        return (Integer) get(RSRP_SECONDS);
    }

    public Integer getNoServiceSeconds() {
        return (Integer) get(NOSERVICE_SECONDS);
    }

    public Integer getCpu() {
        return (Integer) get(CPU);
    }

    public Integer getCpuSamples() {
        return (Integer) get(CPU_SAMPLES);
    }

    public Integer getBatteryLevel() {
        return (Integer) get(BATTERY_LEVEL);
    }
}
