/*
 * Holds one device description per session as a persistence row keyed by session id, with the
 * annotated static markers serving as column keys for the Entity base class's get and set. Most
 * fields pass straight through. The connection type is the exception: setConnectionType stores it
 * as an integer code and getConnectionType maps that code back to a NetworkMode.
 */
package ch.dorlevan.meltemex.core.persistence.logentities;

import app.call.model.NetworkMode;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

public class LogDevice extends Entity {
	@Column(name = "session_id", type = Column.Type.Integer, id = true)
	private static final Object SESSION_ID = new Object();
	
	@Column(name = "manufacturer", type = Column.Type.String)
	private static final Object MANUFACTURER = new Object();
	
	@Column(name = "model", type = Column.Type.String)
	private static final Object MODEL = new Object();
	
	@Column(name = "hardware_version", type = Column.Type.String)
	private static final Object HARDWARE_VERSION = new Object();
	
	@Column(name = "firmware_version", type = Column.Type.String)
	private static final Object FIRMWARE_VERSION = new Object();
	
	@Column(name = "driver_version", type = Column.Type.String)
	private static final Object DRIVER_VERSION = new Object();
	
	@Column(name = "connection_type", type = Column.Type.Integer)
	private static final Object CONNECTION_TYPE = new Object();
	
	@Column(name = "hsupa_category", type = Column.Type.Integer)
	private static final Object HSUPA_CATEGORY = new Object();
	
	@Column(name = "hsdpa_category", type = Column.Type.Integer)
	private static final Object HSDPA_CATEGORY = new Object();
	
	@Column(name = "rooted", type = Column.Type.Boolean)
	private static final Object ROOTED = new Object();
	
	@Column(name = "total_ram", type = Column.Type.Long)
	private static final Object TOTAL_RAM = new Object();
	

	/**
	 * A missing column gives null. Codes 0 to 6 map to the listed NetworkMode constants in that
	 * order. Any other stored integer, including the 99 that setConnectionType writes for an
	 * unlisted constant, raises IllegalStateException on read.
	 */
	public NetworkMode getConnectionType() {
		Integer value = (Integer) get(CONNECTION_TYPE);
		if (value == null) return null;
		switch (value) {
			case 0:
				return NetworkMode.Automatic;
			case 1:
				return NetworkMode.GprsOnly;
			case 2:
				return NetworkMode.GprsPreferred;
			case 3:
				return NetworkMode._3GOnly;
			case 4:
				return NetworkMode._3GPreferred;
			case 5:
				return NetworkMode.LteOnly;
			case 6:
				return NetworkMode.LtePreferred;
			default:
				throw new IllegalStateException("Unknown ConnectionType parcel value " + value);
		}
	}
	
	public String getDriverVersion() {
		return (String) get(DRIVER_VERSION);
	}
	
	public String getFirmwareVersion() {
		return (String) get(FIRMWARE_VERSION);
	}
	
	public String getHardwareVersion() {
		return (String) get(HARDWARE_VERSION);
	}
	
	public Integer getHsdpaCategory() {
		return (Integer) get(HSDPA_CATEGORY);
	}
	
	public Integer getHsupaCategory() {
		return (Integer) get(HSUPA_CATEGORY);
	}
	
	public String getManufacturer() {
		return (String) get(MANUFACTURER);
	}
	
	public String getModel() {
		return (String) get(MODEL);
	}
	
	public Boolean getRooted() {
		return (Boolean) get(ROOTED);
	}
	
	public Integer getSessionId() {
		return (Integer) get(SESSION_ID);
	}
	
	public Long getTotalRam() {
		return (Long) get(TOTAL_RAM);
	}

	/**
	 * A null mode throws NullPointerException at value.ordinal(). The setter goes by ordinal and
	 * the getter goes by fixed constants, so if the enum's declaration order ever differs from the
	 * getter's 0-to-6 list, a value written here reads back as a different constant.
	 */
	public void setConnectionType(NetworkMode value) {
		int intValue;
		// Stored value follows the enum's declaration order
		switch (value.ordinal()) {
			case 0:
				intValue = 0;
				break;
			case 1:
				intValue = 1;
				break;
			case 2:
				intValue = 2;
				break;
			case 3:
				intValue = 3;
				break;
			case 4:
				intValue = 4;
				break;
			case 5:
				intValue = 5;
				break;
			case 6:
				intValue = 6;
				break;
			// Ordinals of 7 or more collapse to 99, so such rows cannot be read back through
			// getConnectionType.
			default:
				intValue = 99;
				break;
		}
		set(CONNECTION_TYPE, intValue);
	}
	
	public void setDriverVersion(String value) {
		set(DRIVER_VERSION, value);
	}
	
	public void setFirmwareVersion(String value) {
		set(FIRMWARE_VERSION, value);
	}
	
	public void setHardwareVersion(String value) {
		set(HARDWARE_VERSION, value);
	}
	
	public void setHsdpaCategory(Integer value) {
		set(HSDPA_CATEGORY, value);
	}
	
	public void setHsupaCategory(Integer value) {
		set(HSUPA_CATEGORY, value);
	}
	
	public void setManufacturer(String value) {
		set(MANUFACTURER, value);
	}
	
	public void setModel(String value) {
		set(MODEL, value);
	}
	
	public void setRooted(Boolean value) {
		set(ROOTED, value);
	}
	
	public void setSessionId(Integer value) {
		set(SESSION_ID, value);
	}
	
	public void setTotalRam(Long value) {
		set(TOTAL_RAM, value);
	}

}
