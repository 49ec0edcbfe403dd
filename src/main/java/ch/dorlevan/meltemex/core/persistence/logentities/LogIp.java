package ch.dorlevan.meltemex.core.persistence.logentities;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * IP traffic sample of a session, keyed by session_id and secs_elapsed; secs_delta is the span it
 * covers.
 */
public class LogIp extends Entity {
	@Column(id = true, name = "session_id", type = Column.Type.Integer)
	public static final Object SESSION_ID = new Object();
	@Column(id = true, name = "secs_elapsed", type = Column.Type.Integer)
	public static final Object SECS_ELAPSED = new Object();
	@Column(name = "secs_delta", type = Column.Type.Integer)
	private static final Object SECS_DELTA = new Object();
	@Column(name = "total_traffic_down", type = Column.Type.Integer)
	private static final Object TOTAL_TRAFFIC_DOWN = new Object();
	@Column(name = "total_traffic_up", type = Column.Type.Integer)
	private static final Object TOTAL_TRAFFIC_UP = new Object();
	@Column(name = "max_traffic_down", type = Column.Type.Integer)
	private static final Object MAX_TRAFFIC_DOWN = new Object();
	@Column(name = "max_traffic_up", type = Column.Type.Integer)
	private static final Object MAX_TRAFFIC_UP = new Object();
	@Column(name = "active_traffic_down", type = Column.Type.Integer)
	private static final Object ACTIVE_TRAFFIC_DOWN = new Object();
	@Column(name = "active_traffic_up", type = Column.Type.Integer)
	private static final Object ACTIVE_TRAFFIC_UP = new Object();
	@Column(name = "app_traffic_down", type = Column.Type.Integer)
	private static final Object APP_TRAFFIC_DOWN = new Object();
	@Column(name = "app_traffic_up", type = Column.Type.Integer)
	private static final Object APP_TRAFFIC_UP = new Object();

	public Integer getActiveTrafficDown() {
		return (Integer) get(ACTIVE_TRAFFIC_DOWN);
	}

	public Integer getActiveTrafficUp() {
		return (Integer) get(ACTIVE_TRAFFIC_UP);
	}

	public Integer getAppTrafficDown() {
		return (Integer) get(APP_TRAFFIC_DOWN);
	}

	public Integer getAppTrafficUp() {
		return (Integer) get(APP_TRAFFIC_UP);
	}

	public Integer getMaxTrafficDown() {
		return (Integer) get(MAX_TRAFFIC_DOWN);
	}

	public Integer getMaxTrafficUp() {
		return (Integer) get(MAX_TRAFFIC_UP);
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

	public Integer getTotalTrafficDown() {
		return (Integer) get(TOTAL_TRAFFIC_DOWN);
	}

	public Integer getTotalTrafficUp() {
		return (Integer) get(TOTAL_TRAFFIC_UP);
	}

	public void setActiveTrafficDown(Integer value) {
		set(ACTIVE_TRAFFIC_DOWN, value);
	}

	public void setActiveTrafficUp(Integer value) {
		set(ACTIVE_TRAFFIC_UP, value);
	}

	public void setAppTrafficDown(Integer value) {
		set(APP_TRAFFIC_DOWN, value);
	}

	public void setAppTrafficUp(Integer value) {
		set(APP_TRAFFIC_UP, value);
	}

	public void setMaxTrafficDown(Integer value) {
		set(MAX_TRAFFIC_DOWN, value);
	}

	public void setMaxTrafficUp(Integer value) {
		set(MAX_TRAFFIC_UP, value);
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

	public void setTotalTrafficDown(Integer value) {
		set(TOTAL_TRAFFIC_DOWN, value);
	}

	public void setTotalTrafficUp(Integer value) {
		set(TOTAL_TRAFFIC_UP, value);
	}
}
