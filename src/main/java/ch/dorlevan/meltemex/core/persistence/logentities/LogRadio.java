package ch.dorlevan.meltemex.core.persistence.logentities;

import app.call.model.DataTechnology;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * Radio measurements of a session, keyed by session_id and secs_elapsed; secs_delta is the span
 * they cover.
 */
public class LogRadio extends Entity {
	@Column(id = true, name = "session_id", type = Column.Type.Integer)
	public static final Object SESSION_ID = new Object();
	@Column(id = true, name = "secs_elapsed", type = Column.Type.Integer)
	public static final Object SECS_ELAPSED = new Object();
	@Column(name = "secs_delta", type = Column.Type.Integer)
	private static final Object SECS_DELTA = new Object();
	@Column(name = "data_technology_downlink", type = Column.Type.String)
	private static final Object DATA_TECHNOLOGY_DOWNLINK = new Object();
	@Column(name = "data_technology_uplink", type = Column.Type.String)
	private static final Object DATA_TECHNOLOGY_UPLINK = new Object();
	@Column(name = "rx_lev", type = Column.Type.Integer)
	private static final Object RX_LEV = new Object();
	@Column(name = "rx_qual", type = Column.Type.Integer)
	private static final Object RX_QUAL = new Object();
	@Column(name = "bsic", type = Column.Type.Integer)
	private static final Object BSIC = new Object();
	@Column(name = "rscp", type = Column.Type.Integer)
	private static final Object RSCP = new Object();
	@Column(name = "ecio", type = Column.Type.Integer)
	private static final Object ECIO = new Object();
	@Column(name = "rssi", type = Column.Type.Integer)
	private static final Object RSSI = new Object();
	@Column(name = "psc", type = Column.Type.Integer)
	private static final Object PSC = new Object();
	@Column(name = "uarfcn", type = Column.Type.Integer)
	private static final Object UARFCN = new Object();
	@Column(name = "lte_rsrp", type = Column.Type.Integer)
	private static final Object LTE_RSRP = new Object();
	@Column(name = "lte_rsrq", type = Column.Type.Integer)
	private static final Object LTE_RSRQ = new Object();
	@Column(name = "lte_rssi", type = Column.Type.Integer)
	private static final Object LTE_RSSI = new Object();
	@Column(name = "lte_cqi", type = Column.Type.Integer)
	private static final Object LTE_CQI = new Object();
	@Column(name = "lte_earfcn", type = Column.Type.Integer)
	private static final Object LTE_EARFCN = new Object();
	@Column(name = "lte_phys_cell_id", type = Column.Type.Integer)
	private static final Object LTE_PHYS_CELL_ID = new Object();

	public Integer getBsic() {
		return (Integer) get(BSIC);
	}

	public DataTechnology getDataTechnologyDownlink() {
		String value = (String) get(DATA_TECHNOLOGY_DOWNLINK);
		return value == null ? null : DataTechnology.valueOf(value);
	}

	public DataTechnology getDataTechnologyUplink() {
		String value = (String) get(DATA_TECHNOLOGY_UPLINK);
		return value == null ? null : DataTechnology.valueOf(value);
	}

	public Integer getEcio() {
		return (Integer) get(ECIO);
	}

	public Integer getLteCqi() {
		return (Integer) get(LTE_CQI);
	}

	public Integer getLteEarfcn() {
		return (Integer) get(LTE_EARFCN);
	}

	public Integer getLtePhysCellId() {
		return (Integer) get(LTE_PHYS_CELL_ID);
	}

	public Integer getLteRsrp() {
		return (Integer) get(LTE_RSRP);
	}

	public Integer getLteRsrq() {
		return (Integer) get(LTE_RSRQ);
	}

	public Integer getLteRssi() {
		return (Integer) get(LTE_RSSI);
	}

	public Integer getPsc() {
		return (Integer) get(PSC);
	}

	public Integer getRscp() {
		return (Integer) get(RSCP);
	}

	public Integer getRssi() {
		return (Integer) get(RSSI);
	}

	public Integer getRxLev() {
		return (Integer) get(RX_LEV);
	}

	public Integer getRxQual() {
		return (Integer) get(RX_QUAL);
	}

	public Integer getSecsDelta() {
		return (Integer) get(SECS_DELTA);
	}

	public Integer getSecsElapsed() {
		return (Integer) get(SECS_ELAPSED);
	}

	public Integer getSessionId() {
		return (Integer) get(SESSION_ID);
	}

	public Integer getUarfcn() {
		return (Integer) get(UARFCN);
	}

	public void setBsic(Integer value) {
		set(BSIC, value);
	}

	public void setDataTechnologyDownlink(DataTechnology value) {
		set(DATA_TECHNOLOGY_DOWNLINK, value == null ? null : value.name());
	}

	public void setDataTechnologyUplink(DataTechnology value) {
		set(DATA_TECHNOLOGY_UPLINK, value == null ? null : value.name());
	}

	public void setEcio(Integer value) {
		set(ECIO, value);
	}

	public void setLteCqi(Integer value) {
		set(LTE_CQI, value);
	}

	public void setLteEarfcn(Integer value) {
		set(LTE_EARFCN, value);
	}

	public void setLtePhysCellId(Integer value) {
		set(LTE_PHYS_CELL_ID, value);
	}

	public void setLteRsrp(Integer value) {
		set(LTE_RSRP, value);
	}

	public void setLteRsrq(Integer value) {
		set(LTE_RSRQ, value);
	}

	public void setLteRssi(Integer value) {
		set(LTE_RSSI, value);
	}

	public void setPsc(Integer value) {
		set(PSC, value);
	}

	public void setRscp(Integer value) {
		set(RSCP, value);
	}

	public void setRssi(Integer value) {
		set(RSSI, value);
	}

	public void setRxLev(Integer value) {
		set(RX_LEV, value);
	}

	public void setRxQual(Integer value) {
		set(RX_QUAL, value);
	}

	public void setSecsDelta(Integer value) {
		set(SECS_DELTA, value);
	}

	public void setSecsElapsed(Integer value) {
		set(SECS_ELAPSED, value);
	}

	public void setSessionId(Integer value) {
		set(SESSION_ID, value);
	}

	public void setUarfcn(Integer value) {
		set(UARFCN, value);
	}
}
