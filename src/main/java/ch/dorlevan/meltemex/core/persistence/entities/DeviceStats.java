/*
 * Maps one stored device-wide sample, identified by a Long timestamp, onto columns for CPU,
 * battery level and seconds counted per signal measure. Each @Column annotation gives a name and
 * type. Each accessor pairs one key with the inherited get or set and casts to the Java type the
 * annotation declares.
 */
package ch.dorlevan.meltemex.core.persistence.entities;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

public class DeviceStats extends Entity {
    /**
     * timestamp is the sole id column, so two samples carrying the same timestamp value share one
     * identity.
     */
    @Column(name = "timestamp", type = Column.Type.Long, id = true)
    public static final Object TIMESTAMP = new Object();

    /**
     * cpu and cpu_samples are two independent Integers; nothing here combines them, so any derived
     * figure is left to the caller.
     */
    @Column(name = "cpu_samples", type = Column.Type.Integer)
    public static final Object CPU_SAMPLES = new Object();
    @Column(name = "cpu", type = Column.Type.Integer)
    public static final Object CPU = new Object();
    @Column(name = "battery_level", type = Column.Type.Integer)
    public static final Object BATTERY_LEVEL = new Object();

    /**
     * Four Integer second counts, one per named measure plus no service; HourlyDeviceStats
     * declares the same column names and types.
     */
    @Column(name = "rxlev_seconds", type = Column.Type.Integer)
    public static final Object RX_LEV_SECONDS = new Object();
    @Column(name = "rscp_seconds", type = Column.Type.Integer)
    public static final Object RSCP_SECONDS = new Object();
    @Column(name = "rsrp_seconds", type = Column.Type.Integer)
    public static final Object RSRP_SECONDS = new Object();
    @Column(name = "noservice_seconds", type = Column.Type.Integer)
    public static final Object NOSERVICE_SECONDS = new Object();


    public void setTimestamp(Long timestamp) {
        set(TIMESTAMP, timestamp);
    }

    public Long getTimestamp() {
        return (Long) get(TIMESTAMP);
    }

    /**
     * The setter is spelled setCPUSamples while its getter is getCpuSamples; both reach the same
     * CPU_SAMPLES key.
     */
    public void setCPUSamples(Integer cpuSamples){
        set(CPU_SAMPLES, cpuSamples);
    }

    public Integer getCpuSamples() {
        return (Integer) get(CPU_SAMPLES);
    }

    public void setCpu(Integer cpu){
        set(CPU, cpu);
    }

    public Integer getCpu() {
        return (Integer) get(CPU);
    }

    public void setBatteryLevel(Integer batteryLevel){
        set(BATTERY_LEVEL, batteryLevel);
    }

    public Integer getBatteryLevel() {
        return (Integer) get(BATTERY_LEVEL);
    }

    public Integer getRxLevSeconds() {
        return (Integer) get(RX_LEV_SECONDS);
    }

    public void setRxLevSeconds(Integer value) {
        set(RX_LEV_SECONDS, value);
    }

    public Integer getRscpSeconds() {
        return (Integer) get(RSCP_SECONDS);
    }

    public void setRscpSeconds(Integer value) {
        set(RSCP_SECONDS, value);
    }

    public Integer getRsrpSeconds() {
        return (Integer) get(RSRP_SECONDS);
    }

    public void setRsrpSeconds(Integer value) {
        set(RSRP_SECONDS, value);
    }

    public Integer getNoServiceSeconds() {
        return (Integer) get(NOSERVICE_SECONDS);
    }

    public void setNoServiceSeconds(Integer value) {
        set(NOSERVICE_SECONDS, value);
    }
}
