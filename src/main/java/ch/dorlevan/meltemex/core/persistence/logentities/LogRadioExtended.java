/*
 * Holds one row of extended radio measurements as a set of integer columns, each identified by its
 * own marker object. Every getter reads the inherited Entity store with get and casts the result
 * to Integer. Every setter writes through set under the same marker, so each getter and setter
 * pair shares one key. The class keeps no other state. Three columns, session_id, secs_elapsed and
 * carrier, carry id = true in their annotations, and all the rest are plain data columns.
 */
package ch.dorlevan.meltemex.core.persistence.logentities;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

public class LogRadioExtended extends Entity {
	/**
	 * Each marker is a fresh Object, so identity alone tells the columns apart: two markers never
	 * compare equal, whatever their annotations say. This marker and the next two are the only
	 * ones flagged id = true.
	 */
	@Column(id = true, name= "session_id", type= Column.Type.Integer)
	public static final Object SESSION_ID = new Object();
	@Column(id = true, name = "secs_elapsed", type = Column.Type.Integer)
	public static final Object SECS_ELAPSED = new Object();
	@Column(id = true, name = "carrier", type = Column.Type.Integer)
	public static final Object CARRIER = new Object();
	/**
	 * From here on no column carries the id flag. Every column is declared Column.Type.Integer,
	 * which matches the Integer casts in the getters below.
	 */
	@Column(name = "secs_delta", type = Column.Type.Integer)
	public static final Object SECS_DELTA = new Object();
	@Column(name = "uarfcn", type = Column.Type.Integer)
	public static final Object UARFCN = new Object();
	@Column(name = "psc", type = Column.Type.Integer)
	public static final Object PSC = new Object();
	@Column(name = "rssi", type = Column.Type.Integer)
	public static final Object RSSI = new Object();
	@Column(name = "ecio", type = Column.Type.Integer)
	public static final Object ECIO = new Object();
	@Column(name = "rscp", type = Column.Type.Integer)
	public static final Object RSCP = new Object();
	@Column(name = "cqi", type = Column.Type.Integer)
	public static final Object CQI = new Object();
	/**
	 * The hs_dsch counters are stored as independent raw integers. Nothing here sums or
	 * cross-checks them, so the QAM16, QAM64 and QPSK counts are not tied to any total column by
	 * this class.
	 */
	@Column(name = "hs_dsch_qam16_packets", type = Column.Type.Integer)
	public static final Object HS_DSCH_QAM16_PACKETS = new Object();
	@Column(name = "hs_dsch_qam64_packets", type = Column.Type.Integer)
	public static final Object HS_DSCH_QAM64_PACKETS = new Object();
	@Column(name = "hs_dsch_qpsk_packets", type = Column.Type.Integer)
	public static final Object HS_DSCH_QPSK_PACKETS = new Object();
	@Column(name = "hs_dsch_uplink_total_packets", type = Column.Type.Integer)
	public static final Object HS_DSCH_UPLINLK_TOTAL_PACKETS = new Object();
	@Column(name = "hs_dsch_sched_packets", type = Column.Type.Integer)
	public static final Object HS_DSCH_SCHED_PACKETS = new Object();
	@Column(name = "hs_dsch_nack_packets", type = Column.Type.Integer)
	public static final Object HS_DSCH_NACK_PACKETS = new Object();
	@Column(name = "hs_dsch_traffic", type = Column.Type.Integer)
	public static final Object HS_DSCH_TRAFFIC = new Object();
	@Column(name = "number_of_codes", type = Column.Type.Integer)
	public static final Object NUMBER_OF_CODES = new Object();
	/**
	 * The TTI and code counters are likewise separate integers, each filled on its own by the
	 * caller.
	 */
	@Column(name = "ttis_with_codes", type = Column.Type.Integer)
	public static final Object TTIS_WITH_CODES = new Object();
	@Column(name = "ttis_with_0_tbs", type = Column.Type.Integer)
	public static final Object TTIS_WITH_0_TBS = new Object();
	@Column(name = "ttis_with_1_tb_on_this_carrier", type = Column.Type.Integer)
	public static final Object TTIS_WITH_1_TB_ON_THIS_CARRIER = new Object();
	@Column(name = "ttis_with_2_tbs", type = Column.Type.Integer)
	public static final Object TTIS_WITH_2_TBS = new Object();

	/**
	 * Each getter casts whatever Entity returns. A stored null comes back as null, and a value of
	 * another type fails with ClassCastException at the cast. Callers that unbox must therefore
	 * check for null first.
	 */
	public Integer getCarrier() {
		return (Integer) this.get(CARRIER);
	}

	public Integer getCqi() {
		return (Integer) this.get(CQI);
	}

	public Integer getEcio() {
		return (Integer) this.get(ECIO);
	}

	public Integer getHsDschNackPackets() {
		return (Integer) this.get(HS_DSCH_NACK_PACKETS);
	}

	public Integer getHsDschQam16Packets() {
		return (Integer) this.get(HS_DSCH_QAM16_PACKETS);
	}

	public Integer getHsDschQam64Packets() {
		return (Integer) this.get(HS_DSCH_QAM64_PACKETS);
	}

	public Integer getHsDschQpskPackets() {
		return (Integer) this.get(HS_DSCH_QPSK_PACKETS);
	}

	public Integer getHsDschSchedPackets() {
		return (Integer) this.get(HS_DSCH_SCHED_PACKETS);
	}

	public Integer getHsDschTraffic() {
		return (Integer) this.get(HS_DSCH_TRAFFIC);
	}

	/**
	 * Reads the value stored under the HS_DSCH_UPLINLK_TOTAL_PACKETS marker, whose annotation
	 * names the column hs_dsch_uplink_total_packets.
	 */
	public Integer getHsDschUplinkTotalPackets() {
		return (Integer) this.get(HS_DSCH_UPLINLK_TOTAL_PACKETS);
	}

	public Integer getNumberOfCodes() {
		return (Integer) this.get(NUMBER_OF_CODES);
	}

	public Integer getPsc() {
		return (Integer) this.get(PSC);
	}

	public Integer getRscp() {
		return (Integer) this.get(RSCP);
	}

	public Integer getRssi() {
		return (Integer) this.get(RSSI);
	}

	public Integer getSecsDelta() {
		return (Integer) this.get(SECS_DELTA);
	}

	/**
	 * secs_elapsed is one of the three id-flagged columns, along with session id and carrier.
	 */
	public Integer getSecsElapsed() {
		return (Integer) this.get(SECS_ELAPSED);
	}

	public Integer getSessionId() {
		return (Integer) this.get(SESSION_ID);
	}

	public Integer getTtisWith0Tbs() {
		return (Integer) this.get(TTIS_WITH_0_TBS);
	}

	public Integer getTtisWith1TbOnThisCarrier() {
		return (Integer) this.get(TTIS_WITH_1_TB_ON_THIS_CARRIER);
	}

	public Integer getTtisWith2Tbs() {
		return (Integer) this.get(TTIS_WITH_2_TBS);
	}

	public Integer getTtisWithCodes() {
		return (Integer) this.get(TTIS_WITH_CODES);
	}

	public Integer getUarfcn() {
		return (Integer) this.get(UARFCN);
	}

	/**
	 * Setters pass the value through unchanged, null included. No range or sign checks are made,
	 * so negative or unusual readings such as a negative ecio or rscp are stored exactly as given.
	 */
	public void setCarrier(Integer value) {
		this.set(CARRIER, value);
	}

	public void setCqi(Integer value) {
		this.set(CQI, value);
	}

	public void setEcio(Integer value) {
		this.set(ECIO, value);
	}

	public void setHsDschNackPackets(Integer value) {
		this.set(HS_DSCH_NACK_PACKETS, value);
	}

	public void setHsDschQam16Packets(Integer value) {
		this.set(HS_DSCH_QAM16_PACKETS, value);
	}

	public void setHsDschQam64Packets(Integer value) {
		this.set(HS_DSCH_QAM64_PACKETS, value);
	}

	public void setHsDschQpskPackets(Integer value) {
		this.set(HS_DSCH_QPSK_PACKETS, value);
	}

	public void setHsDschSchedPackets(Integer value) {
		this.set(HS_DSCH_SCHED_PACKETS, value);
	}

	public void setHsDschTraffic(Integer value) {
		this.set(HS_DSCH_TRAFFIC, value);
	}

	/**
	 * Writes under the same marker that getHsDschUplinkTotalPackets reads, so both methods must
	 * keep referring to one shared constant.
	 */
	public void setHsDschUplinkTotalPackets(Integer value) {
		this.set(HS_DSCH_UPLINLK_TOTAL_PACKETS, value);
	}

	public void setNumberOfCodes(Integer value) {
		this.set(NUMBER_OF_CODES, value);
	}

	public void setPsc(Integer value) {
		this.set(PSC, value);
	}

	public void setRscp(Integer value) {
		this.set(RSCP, value);
	}

	public void setRssi(Integer value) {
		this.set(RSSI, value);
	}

	public void setSecsDelta(Integer value) {
		this.set(SECS_DELTA, value);
	}

	public void setSecsElapsed(Integer value) {
		this.set(SECS_ELAPSED, value);
	}

	/**
	 * Nothing in this class requires the id-flagged columns (session id, secs_elapsed and carrier)
	 * to be set before or after any data column.
	 */
	public void setSessionId(Integer value) {
		this.set(SESSION_ID, value);
	}

	public void setTtisWith0Tbs(Integer value) {
		this.set(TTIS_WITH_0_TBS, value);
	}

	public void setTtisWith1TbOnThisCarrier(Integer value) {
		this.set(TTIS_WITH_1_TB_ON_THIS_CARRIER, value);
	}

	public void setTtisWith2Tbs(Integer value) {
		this.set(TTIS_WITH_2_TBS, value);
	}

	public void setTtisWithCodes(Integer value) {
		this.set(TTIS_WITH_CODES, value);
	}

	public void setUarfcn(Integer value) {
		this.set(UARFCN, value);
	}
}
