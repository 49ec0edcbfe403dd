/*
 * Records one dump file per type, keyed by a type code, together with its path and an offset,
 * stored through the Entity base class via annotated marker keys. The enum is persisted as fixed
 * codes 1 to 3 rather than by ordinal.
 */
package ch.dorlevan.meltemex.core.persistence.logentities;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

public class LogDumpFiles extends Entity {
	@Column(name = "type", type = Column.Type.Integer, id = true)
	private static final Object TYPE = new Object();
	
	@Column(name = "path", type = Column.Type.String)
	private static final Object PATH = new Object();
	
	@Column(name = "offset", type = Column.Type.Long)
	private static final Object OFFSET = new Object();
	

	public static enum DumpFileType {
		IP_PCAP,
		LAYER3_PCAP,
		RADIO_EXTENDED
	}
	
	public Long getOffset() {
		return (Long) get(OFFSET);
	}
	
	public String getPath() {
		return (String) get(PATH);
	}
	
	/**
	 * Null stays null. Any code outside 1 to 3, such as 0 or 99, throws instead of returning a
	 * value.
	 */
	public DumpFileType getType() {
		Integer value = (Integer) get(TYPE);
		if (value == null) return null;
		switch (value) {
			case 1:
				return DumpFileType.IP_PCAP;
			case 2:
				return DumpFileType.LAYER3_PCAP;
			case 3:
				return DumpFileType.RADIO_EXTENDED;
			default:
				throw new IllegalStateException("Unknown DumpFileType parcel value " + value);
		}
	}
	
	public void setOffset(Long value) {
		set(OFFSET, value);
	}
	
	public void setPath(String value) {
		set(PATH, value);
	}
	
	/**
	 * A null type throws NullPointerException in the switch. The 99 branch is unreachable while
	 * the enum has only these three constants.
	 */
	public void setType(DumpFileType value) {
		int intValue;
		switch (value) {
			case IP_PCAP:
				intValue = 1;
				break;
			case LAYER3_PCAP:
				intValue = 2;
				break;
			case RADIO_EXTENDED:
				intValue = 3;
				break;
			default:
				intValue = 99;
				break;
		}
		set(TYPE, intValue);
	}

}
