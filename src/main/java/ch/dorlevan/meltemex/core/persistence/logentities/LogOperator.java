package ch.dorlevan.meltemex.core.persistence.logentities;

import app.call.model.DataTechnology;
import app.call.model.RadioTech;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * Serving operator and cell of a session from a given second on, keyed by session_id and
 * secs_elapsed. The MCC and MNC columns are filled from the signal level and strength slots, where
 * the tracker keeps them.
 */
public class LogOperator extends Entity {
	@Column(id = true, name = "session_id", type = Column.Type.Integer)
	public static final Object SESSION_ID = new Object();
	@Column(id = true, name = "secs_elapsed", type = Column.Type.Integer)
	public static final Object SECS_ELAPSED = new Object();
	@Column(name = "name", type = Column.Type.String)
	private static final Object NAME = new Object();
	@Column(name = "mcc", type = Column.Type.Integer)
	private static final Object MCC = new Object();
	@Column(name = "mnc", type = Column.Type.Integer)
	private static final Object MNC = new Object();
	@Column(name = "lac", type = Column.Type.Integer)
	private static final Object LAC = new Object();
	@Column(name = "cell_id", type = Column.Type.Integer)
	private static final Object CELL_ID = new Object();
	@Column(name = "rat", type = Column.Type.Integer)
	private static final Object RAT = new Object();
	@Column(name = "data_technology_downlink", type = Column.Type.String)
	private static final Object DATA_TECHNOLOGY_DOWNLINK = new Object();
	@Column(name = "data_technology_uplink", type = Column.Type.String)
	private static final Object DATA_TECHNOLOGY_UPLINK = new Object();

	public Integer getCellId() {
		return (Integer) get(CELL_ID);
	}

	public DataTechnology getDataTechnologyDownlink() {
		String value = (String) get(DATA_TECHNOLOGY_DOWNLINK);
		return value == null ? null : DataTechnology.valueOf(value);
	}

	public DataTechnology getDataTechnologyUplink() {
		String value = (String) get(DATA_TECHNOLOGY_UPLINK);
		return value == null ? null : DataTechnology.valueOf(value);
	}

	public Integer getLac() {
		return (Integer) get(LAC);
	}

	public Integer getMcc() {
		return (Integer) get(MCC);
	}

	public Integer getMnc() {
		return (Integer) get(MNC);
	}

	public String getName() {
		return (String) get(NAME);
	}

	public RadioTech getRat() {
		return RadioTech.fromValue((Integer) get(RAT));
	}

	public Integer getSecsElapsed() {
		return (Integer) get(SECS_ELAPSED);
	}

	public Integer getSessionId() {
		return (Integer) get(SESSION_ID);
	}

	public void setCellId(Integer value) {
		set(CELL_ID, value);
	}

	public void setDataTechnologyDownlink(DataTechnology value) {
		set(DATA_TECHNOLOGY_DOWNLINK, value == null ? null : value.name());
	}

	public void setDataTechnologyUplink(DataTechnology value) {
		set(DATA_TECHNOLOGY_UPLINK, value == null ? null : value.name());
	}

	public void setLac(Integer value) {
		set(LAC, value);
	}

	public void setMcc(Integer value) {
		set(MCC, value);
	}

	public void setMnc(Integer value) {
		set(MNC, value);
	}

	public void setName(String value) {
		set(NAME, value);
	}

	public void setRat(RadioTech value) {
		set(RAT, RadioTech.toValue(value));
	}

	public void setSecsElapsed(Integer value) {
		set(SECS_ELAPSED, value);
	}

	public void setSessionId(Integer value) {
		set(SESSION_ID, value);
	}
}
