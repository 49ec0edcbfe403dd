package ch.dorlevan.meltemex.core.persistence.logentities;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * Counters of one map cell in one part of a session: seconds per technology, signal sums, traffic,
 * events and calls. The key joins time stamp, operator, resolution, position and part.
 */
public class LogLocationSummary extends Entity {
	@Column(id = true, name = "key", type = Column.Type.String)
	public static final Object KEY = new Object();
	@Column(name = "part", type = Column.Type.Integer)
	private static final Object PART = new Object();
	@Column(name = "sec2g", type = Column.Type.Integer)
	private static final Object SEC2G = new Object();
	@Column(name = "sec3g", type = Column.Type.Integer)
	private static final Object SEC3G = new Object();
	@Column(name = "sec4g", type = Column.Type.Integer)
	private static final Object SEC4G = new Object();
	@Column(name = "sec4g_rsrq", type = Column.Type.Integer)
	private static final Object SEC4G_RSRQ = new Object();
	@Column(name = "sec2g_traffic", type = Column.Type.Integer)
	private static final Object SEC2G_TRAFFIC = new Object();
	@Column(name = "sec3g_traffic", type = Column.Type.Integer)
	private static final Object SEC3G_TRAFFIC = new Object();
	@Column(name = "sec4g_traffic", type = Column.Type.Integer)
	private static final Object SEC4G_TRAFFIC = new Object();
	@Column(name = "sec2g_traffic_activity", type = Column.Type.Integer)
	private static final Object SEC2G_TRAFFIC_ACTIVITY = new Object();
	@Column(name = "sec3g_traffic_activity", type = Column.Type.Integer)
	private static final Object SEC3G_TRAFFIC_ACTIVITY = new Object();
	@Column(name = "sec4g_traffic_activity", type = Column.Type.Integer)
	private static final Object SEC4G_TRAFFIC_ACTIVITY = new Object();
	@Column(name = "total_rx_lev_db", type = Column.Type.Long)
	private static final Object TOTAL_RX_LEV_DB = new Object();
	@Column(name = "total_rx_lev_linear", type = Column.Type.Long)
	private static final Object TOTAL_RX_LEV_LINEAR = new Object();
	@Column(name = "total_rscp_db", type = Column.Type.Long)
	private static final Object TOTAL_RSCP_DB = new Object();
	@Column(name = "total_rscp_linear", type = Column.Type.Long)
	private static final Object TOTAL_RSCP_LINEAR = new Object();
	@Column(name = "total_rsrp_db", type = Column.Type.Long)
	private static final Object TOTAL_RSRP_DB = new Object();
	@Column(name = "total_rsrp_linear", type = Column.Type.Long)
	private static final Object TOTAL_RSRP_LINEAR = new Object();
	@Column(name = "total_rsrq_linear", type = Column.Type.Long)
	private static final Object TOTAL_RSRQ_LINEAR = new Object();
	@Column(name = "ip_down2g", type = Column.Type.Long)
	private static final Object IP_DOWN2G = new Object();
	@Column(name = "ip_down3g", type = Column.Type.Long)
	private static final Object IP_DOWN3G = new Object();
	@Column(name = "ip_down4g", type = Column.Type.Long)
	private static final Object IP_DOWN4G = new Object();
	@Column(name = "ip_up2g", type = Column.Type.Long)
	private static final Object IP_UP2G = new Object();
	@Column(name = "ip_up3g", type = Column.Type.Long)
	private static final Object IP_UP3G = new Object();
	@Column(name = "ip_up4g", type = Column.Type.Long)
	private static final Object IP_UP4G = new Object();
	@Column(name = "total2g_traffic_down_activity", type = Column.Type.Long)
	private static final Object TOTAL2G_TRAFFIC_DOWN_ACTIVITY = new Object();
	@Column(name = "total3g_traffic_down_activity", type = Column.Type.Long)
	private static final Object TOTAL3G_TRAFFIC_DOWN_ACTIVITY = new Object();
	@Column(name = "total4g_traffic_down_activity", type = Column.Type.Long)
	private static final Object TOTAL4G_TRAFFIC_DOWN_ACTIVITY = new Object();
	@Column(name = "user_events", type = Column.Type.Integer)
	private static final Object USER_EVENTS = new Object();
	@Column(name = "user_events_precise", type = Column.Type.Integer)
	private static final Object USER_EVENTS_PRECISE = new Object();
	@Column(name = "located_events", type = Column.Type.Integer)
	private static final Object LOCATED_EVENTS = new Object();
	@Column(name = "located_events_precise", type = Column.Type.Integer)
	private static final Object LOCATED_EVENTS_PRECISE = new Object();
	@Column(name = "total_call_setup", type = Column.Type.Integer)
	private static final Object TOTAL_CALL_SETUP = new Object();
	@Column(name = "total_call_setup_precise", type = Column.Type.Integer)
	private static final Object TOTAL_CALL_SETUP_PRECISE = new Object();
	@Column(name = "calls_started_moc", type = Column.Type.Integer)
	private static final Object CALLS_STARTED_MOC = new Object();
	@Column(name = "calls_started_mocprecise", type = Column.Type.Integer)
	private static final Object CALLS_STARTED_MOCPRECISE = new Object();
	@Column(name = "calls_started_mtc", type = Column.Type.Integer)
	private static final Object CALLS_STARTED_MTC = new Object();
	@Column(name = "calls_started_mtcprecise", type = Column.Type.Integer)
	private static final Object CALLS_STARTED_MTCPRECISE = new Object();
	@Column(name = "calls_started_ok_moc", type = Column.Type.Integer)
	private static final Object CALLS_STARTED_OK_MOC = new Object();
	@Column(name = "calls_started_ok_mocprecise", type = Column.Type.Integer)
	private static final Object CALLS_STARTED_OK_MOCPRECISE = new Object();
	@Column(name = "calls_started_ok_mtc", type = Column.Type.Integer)
	private static final Object CALLS_STARTED_OK_MTC = new Object();
	@Column(name = "calls_started_ok_mtcprecise", type = Column.Type.Integer)
	private static final Object CALLS_STARTED_OK_MTCPRECISE = new Object();
	@Column(name = "calls_ended_moc", type = Column.Type.Integer)
	private static final Object CALLS_ENDED_MOC = new Object();
	@Column(name = "calls_ended_mocprecise", type = Column.Type.Integer)
	private static final Object CALLS_ENDED_MOCPRECISE = new Object();
	@Column(name = "calls_ended_mtc", type = Column.Type.Integer)
	private static final Object CALLS_ENDED_MTC = new Object();
	@Column(name = "calls_ended_mtcprecise", type = Column.Type.Integer)
	private static final Object CALLS_ENDED_MTCPRECISE = new Object();
	@Column(name = "calls_ended_ok_moc", type = Column.Type.Integer)
	private static final Object CALLS_ENDED_OK_MOC = new Object();
	@Column(name = "calls_ended_ok_mocprecise", type = Column.Type.Integer)
	private static final Object CALLS_ENDED_OK_MOCPRECISE = new Object();
	@Column(name = "calls_ended_ok_mtc", type = Column.Type.Integer)
	private static final Object CALLS_ENDED_OK_MTC = new Object();
	@Column(name = "calls_ended_ok_mtcprecise", type = Column.Type.Integer)
	private static final Object CALLS_ENDED_OK_MTCPRECISE = new Object();
	@Column(name = "total_throughput_down", type = Column.Type.Long)
	private static final Object TOTAL_THROUGHPUT_DOWN = new Object();
	@Column(name = "throughput_down_tasks", type = Column.Type.Integer)
	private static final Object THROUGHPUT_DOWN_TASKS = new Object();

	public Integer getCallsEndedMOC() {
		return (Integer) get(CALLS_ENDED_MOC);
	}

	public Integer getCallsEndedMOCPrecise() {
		return (Integer) get(CALLS_ENDED_MOCPRECISE);
	}

	public Integer getCallsEndedMTC() {
		return (Integer) get(CALLS_ENDED_MTC);
	}

	public Integer getCallsEndedMTCPrecise() {
		return (Integer) get(CALLS_ENDED_MTCPRECISE);
	}

	public Integer getCallsEndedOkMOC() {
		return (Integer) get(CALLS_ENDED_OK_MOC);
	}

	public Integer getCallsEndedOkMOCPrecise() {
		return (Integer) get(CALLS_ENDED_OK_MOCPRECISE);
	}

	public Integer getCallsEndedOkMTC() {
		return (Integer) get(CALLS_ENDED_OK_MTC);
	}

	public Integer getCallsEndedOkMTCPrecise() {
		return (Integer) get(CALLS_ENDED_OK_MTCPRECISE);
	}

	public Integer getCallsStartedMOC() {
		return (Integer) get(CALLS_STARTED_MOC);
	}

	public Integer getCallsStartedMOCPrecise() {
		return (Integer) get(CALLS_STARTED_MOCPRECISE);
	}

	public Integer getCallsStartedMTC() {
		return (Integer) get(CALLS_STARTED_MTC);
	}

	public Integer getCallsStartedMTCPrecise() {
		return (Integer) get(CALLS_STARTED_MTCPRECISE);
	}

	public Integer getCallsStartedOkMOC() {
		return (Integer) get(CALLS_STARTED_OK_MOC);
	}

	public Integer getCallsStartedOkMOCPrecise() {
		return (Integer) get(CALLS_STARTED_OK_MOCPRECISE);
	}

	public Integer getCallsStartedOkMTC() {
		return (Integer) get(CALLS_STARTED_OK_MTC);
	}

	public Integer getCallsStartedOkMTCPrecise() {
		return (Integer) get(CALLS_STARTED_OK_MTCPRECISE);
	}

	public Long getIpDown2g() {
		return (Long) get(IP_DOWN2G);
	}

	public Long getIpDown3g() {
		return (Long) get(IP_DOWN3G);
	}

	public Long getIpDown4g() {
		return (Long) get(IP_DOWN4G);
	}

	public Long getIpUp2g() {
		return (Long) get(IP_UP2G);
	}

	public Long getIpUp3g() {
		return (Long) get(IP_UP3G);
	}

	public Long getIpUp4g() {
		return (Long) get(IP_UP4G);
	}

	public String getKey() {
		return (String) get(KEY);
	}

	public Integer getLocatedEvents() {
		return (Integer) get(LOCATED_EVENTS);
	}

	public Integer getLocatedEventsPrecise() {
		return (Integer) get(LOCATED_EVENTS_PRECISE);
	}

	public Integer getPart() {
		return (Integer) get(PART);
	}

	public Integer getSec2g() {
		return (Integer) get(SEC2G);
	}

	public Integer getSec2gTraffic() {
		return (Integer) get(SEC2G_TRAFFIC);
	}

	public Integer getSec2gTrafficActivity() {
		return (Integer) get(SEC2G_TRAFFIC_ACTIVITY);
	}

	public Integer getSec3g() {
		return (Integer) get(SEC3G);
	}

	public Integer getSec3gTraffic() {
		return (Integer) get(SEC3G_TRAFFIC);
	}

	public Integer getSec3gTrafficActivity() {
		return (Integer) get(SEC3G_TRAFFIC_ACTIVITY);
	}

	public Integer getSec4g() {
		return (Integer) get(SEC4G);
	}

	public Integer getSec4gRsrq() {
		return (Integer) get(SEC4G_RSRQ);
	}

	public Integer getSec4gTraffic() {
		return (Integer) get(SEC4G_TRAFFIC);
	}

	public Integer getSec4gTrafficActivity() {
		return (Integer) get(SEC4G_TRAFFIC_ACTIVITY);
	}

	public Integer getThroughputDownTasks() {
		return (Integer) get(THROUGHPUT_DOWN_TASKS);
	}

	public Long getTotal2gTrafficDownActivity() {
		return (Long) get(TOTAL2G_TRAFFIC_DOWN_ACTIVITY);
	}

	public Long getTotal3gTrafficDownActivity() {
		return (Long) get(TOTAL3G_TRAFFIC_DOWN_ACTIVITY);
	}

	public Long getTotal4gTrafficDownActivity() {
		return (Long) get(TOTAL4G_TRAFFIC_DOWN_ACTIVITY);
	}

	public Integer getTotalCallSetup() {
		return (Integer) get(TOTAL_CALL_SETUP);
	}

	public Integer getTotalCallSetupPrecise() {
		return (Integer) get(TOTAL_CALL_SETUP_PRECISE);
	}

	public Long getTotalRscpDb() {
		return (Long) get(TOTAL_RSCP_DB);
	}

	public Long getTotalRscpLinear() {
		return (Long) get(TOTAL_RSCP_LINEAR);
	}

	public Long getTotalRsrpDb() {
		return (Long) get(TOTAL_RSRP_DB);
	}

	public Long getTotalRsrpLinear() {
		return (Long) get(TOTAL_RSRP_LINEAR);
	}

	public Long getTotalRsrqLinear() {
		return (Long) get(TOTAL_RSRQ_LINEAR);
	}

	public Long getTotalRxLevDb() {
		return (Long) get(TOTAL_RX_LEV_DB);
	}

	public Long getTotalRxLevLinear() {
		return (Long) get(TOTAL_RX_LEV_LINEAR);
	}

	public Long getTotalThroughputDown() {
		return (Long) get(TOTAL_THROUGHPUT_DOWN);
	}

	public Integer getUserEvents() {
		return (Integer) get(USER_EVENTS);
	}

	public Integer getUserEventsPrecise() {
		return (Integer) get(USER_EVENTS_PRECISE);
	}

	public void setCallsEndedMOC(Integer value) {
		set(CALLS_ENDED_MOC, value);
	}

	public void setCallsEndedMOCPrecise(Integer value) {
		set(CALLS_ENDED_MOCPRECISE, value);
	}

	public void setCallsEndedMTC(Integer value) {
		set(CALLS_ENDED_MTC, value);
	}

	public void setCallsEndedMTCPrecise(Integer value) {
		set(CALLS_ENDED_MTCPRECISE, value);
	}

	public void setCallsEndedOkMOC(Integer value) {
		set(CALLS_ENDED_OK_MOC, value);
	}

	public void setCallsEndedOkMOCPrecise(Integer value) {
		set(CALLS_ENDED_OK_MOCPRECISE, value);
	}

	public void setCallsEndedOkMTC(Integer value) {
		set(CALLS_ENDED_OK_MTC, value);
	}

	public void setCallsEndedOkMTCPrecise(Integer value) {
		set(CALLS_ENDED_OK_MTCPRECISE, value);
	}

	public void setCallsStartedMOC(Integer value) {
		set(CALLS_STARTED_MOC, value);
	}

	public void setCallsStartedMOCPrecise(Integer value) {
		set(CALLS_STARTED_MOCPRECISE, value);
	}

	public void setCallsStartedMTC(Integer value) {
		set(CALLS_STARTED_MTC, value);
	}

	public void setCallsStartedMTCPrecise(Integer value) {
		set(CALLS_STARTED_MTCPRECISE, value);
	}

	public void setCallsStartedOkMOC(Integer value) {
		set(CALLS_STARTED_OK_MOC, value);
	}

	public void setCallsStartedOkMOCPrecise(Integer value) {
		set(CALLS_STARTED_OK_MOCPRECISE, value);
	}

	public void setCallsStartedOkMTC(Integer value) {
		set(CALLS_STARTED_OK_MTC, value);
	}

	public void setCallsStartedOkMTCPrecise(Integer value) {
		set(CALLS_STARTED_OK_MTCPRECISE, value);
	}

	public void setIpDown2g(Long value) {
		set(IP_DOWN2G, value);
	}

	public void setIpDown3g(Long value) {
		set(IP_DOWN3G, value);
	}

	public void setIpDown4g(Long value) {
		set(IP_DOWN4G, value);
	}

	public void setIpUp2g(Long value) {
		set(IP_UP2G, value);
	}

	public void setIpUp3g(Long value) {
		set(IP_UP3G, value);
	}

	public void setIpUp4g(Long value) {
		set(IP_UP4G, value);
	}

	public void setKey(String value) {
		set(KEY, value);
	}

	public void setLocatedEvents(Integer value) {
		set(LOCATED_EVENTS, value);
	}

	public void setLocatedEventsPrecise(Integer value) {
		set(LOCATED_EVENTS_PRECISE, value);
	}

	public void setPart(Integer value) {
		set(PART, value);
	}

	public void setSec2g(Integer value) {
		set(SEC2G, value);
	}

	public void setSec2gTraffic(Integer value) {
		set(SEC2G_TRAFFIC, value);
	}

	public void setSec2gTrafficActivity(Integer value) {
		set(SEC2G_TRAFFIC_ACTIVITY, value);
	}

	public void setSec3g(Integer value) {
		set(SEC3G, value);
	}

	public void setSec3gTraffic(Integer value) {
		set(SEC3G_TRAFFIC, value);
	}

	public void setSec3gTrafficActivity(Integer value) {
		set(SEC3G_TRAFFIC_ACTIVITY, value);
	}

	public void setSec4g(Integer value) {
		set(SEC4G, value);
	}

	public void setSec4gRsrq(Integer value) {
		set(SEC4G_RSRQ, value);
	}

	public void setSec4gTraffic(Integer value) {
		set(SEC4G_TRAFFIC, value);
	}

	public void setSec4gTrafficActivity(Integer value) {
		set(SEC4G_TRAFFIC_ACTIVITY, value);
	}

	public void setThroughputDownTasks(Integer value) {
		set(THROUGHPUT_DOWN_TASKS, value);
	}

	public void setTotal2gTrafficDownActivity(Long value) {
		set(TOTAL2G_TRAFFIC_DOWN_ACTIVITY, value);
	}

	public void setTotal3gTrafficDownActivity(Long value) {
		set(TOTAL3G_TRAFFIC_DOWN_ACTIVITY, value);
	}

	public void setTotal4gTrafficDownActivity(Long value) {
		set(TOTAL4G_TRAFFIC_DOWN_ACTIVITY, value);
	}

	public void setTotalCallSetup(Integer value) {
		set(TOTAL_CALL_SETUP, value);
	}

	public void setTotalCallSetupPrecise(Integer value) {
		set(TOTAL_CALL_SETUP_PRECISE, value);
	}

	public void setTotalRscpDb(Long value) {
		set(TOTAL_RSCP_DB, value);
	}

	public void setTotalRscpLinear(Long value) {
		set(TOTAL_RSCP_LINEAR, value);
	}

	public void setTotalRsrpDb(Long value) {
		set(TOTAL_RSRP_DB, value);
	}

	public void setTotalRsrpLinear(Long value) {
		set(TOTAL_RSRP_LINEAR, value);
	}

	public void setTotalRsrqLinear(Long value) {
		set(TOTAL_RSRQ_LINEAR, value);
	}

	public void setTotalRxLevDb(Long value) {
		set(TOTAL_RX_LEV_DB, value);
	}

	public void setTotalRxLevLinear(Long value) {
		set(TOTAL_RX_LEV_LINEAR, value);
	}

	public void setTotalThroughputDown(Long value) {
		set(TOTAL_THROUGHPUT_DOWN, value);
	}

	public void setUserEvents(Integer value) {
		set(USER_EVENTS, value);
	}

	public void setUserEventsPrecise(Integer value) {
		set(USER_EVENTS_PRECISE, value);
	}
}
