/*
 * Card details for battery drainage: a starting and an ending battery value plus a period, keyed
 * by card id. Each static Object is the key the accessors hand to the base Entity, and its @Column
 * annotation gives the column name and type.
 */
package ch.dorlevan.meltemex.wall.persistence.entity.card;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

public class BatteryDrainageEntity extends Entity {

	@Column(name = "card_id", type = Column.Type.Integer, id = true)
	public static final Object CARD_ID = new Object();

	/**
	 * Read and written through getInitBattery and setInitBattery, while BATTERY_END backs the
	 * EndBattery pair.
	 */
	@Column(name = "battery_ini", type = Column.Type.Integer)
	public static final Object BATTERY_INI = new Object();

	@Column(name = "battery_end", type = Column.Type.Integer)
	public static final Object BATTERY_END = new Object();

	@Column(name = "period", type = Column.Type.Integer)
	public static final Object PERIOD = new Object();

	public BatteryDrainageEntity() {
	}

	public Integer getCardId() {
		return (Integer) get(CARD_ID);
	}

	public Integer getEndBattery() {
		return (Integer) get(BATTERY_END);
	}

	public Integer getInitBattery() {
		return (Integer) get(BATTERY_INI);
	}

	public Integer getPeriod() {
		return (Integer) get(PERIOD);
	}

	public void setCardId(Integer cardId) {
		set(CARD_ID, cardId);
	}

	public void setEndBattery(Integer endBattery) {
		set(BATTERY_END, endBattery);
	}

	public void setInitBattery(Integer initBattery) {
		set(BATTERY_INI, initBattery);
	}

	public void setPeriod(Integer period) {
		set(PERIOD, period);
	}
}
