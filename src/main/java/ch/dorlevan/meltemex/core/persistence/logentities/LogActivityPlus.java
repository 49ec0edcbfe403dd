package ch.dorlevan.meltemex.core.persistence.logentities;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * Activity flags of one second of a session as the packet capture sees them, keyed like
 * LogActivity.
 */
public class LogActivityPlus extends Entity {
	@Column(id = true, name = "session_id", type = Column.Type.Integer)
	public static final Object SESSION_ID = new Object();
	@Column(id = true, name = "secs_elapsed", type = Column.Type.Integer)
	public static final Object SECS_ELAPSED = new Object();
	@Column(name = "activity_ip_down", type = Column.Type.Boolean)
	private static final Object ACTIVITY_IP_DOWN = new Object();
	@Column(name = "activity_ip_up", type = Column.Type.Boolean)
	private static final Object ACTIVITY_IP_UP = new Object();
	@Column(name = "activity_radio_down", type = Column.Type.Boolean)
	private static final Object ACTIVITY_RADIO_DOWN = new Object();
	@Column(name = "activity_radio_up", type = Column.Type.Boolean)
	private static final Object ACTIVITY_RADIO_UP = new Object();
	@Column(name = "user_activity", type = Column.Type.Boolean)
	private static final Object USER_ACTIVITY = new Object();

	public Boolean getActivityIpDown() {
		return (Boolean) get(ACTIVITY_IP_DOWN);
	}

	public Boolean getActivityIpUp() {
		return (Boolean) get(ACTIVITY_IP_UP);
	}

	public Boolean getActivityRadioDown() {
		return (Boolean) get(ACTIVITY_RADIO_DOWN);
	}

	public Boolean getActivityRadioUp() {
		return (Boolean) get(ACTIVITY_RADIO_UP);
	}

	public Integer getSecsElapsed() {
		return (Integer) get(SECS_ELAPSED);
	}

	public Integer getSessionId() {
		return (Integer) get(SESSION_ID);
	}

	public Boolean getUserActivity() {
		return (Boolean) get(USER_ACTIVITY);
	}

	public void setActivityIpDown(Boolean value) {
		set(ACTIVITY_IP_DOWN, value);
	}

	public void setActivityIpUp(Boolean value) {
		set(ACTIVITY_IP_UP, value);
	}

	public void setActivityRadioDown(Boolean value) {
		set(ACTIVITY_RADIO_DOWN, value);
	}

	public void setActivityRadioUp(Boolean value) {
		set(ACTIVITY_RADIO_UP, value);
	}

	public void setSecsElapsed(Integer value) {
		set(SECS_ELAPSED, value);
	}

	public void setSessionId(Integer value) {
		set(SESSION_ID, value);
	}

	public void setUserActivity(Boolean value) {
		set(USER_ACTIVITY, value);
	}
}
