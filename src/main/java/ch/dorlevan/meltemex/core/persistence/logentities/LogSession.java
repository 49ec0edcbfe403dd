/*
 * Records a session state change together with its network details (APN, addresses, gateway and
 * connection delay), storing the event as an integer code. getStatus and setStatus translate
 * between SessionEvent and that code. The setter writes the enum's ordinal for ordinals 0 to 10,
 * and the getter maps codes 0 to 10 back through a fixed table. All other accessors pass Strings
 * and Integers straight through the inherited Entity store under marker objects.
 */
package ch.dorlevan.meltemex.core.persistence.logentities;

import app.call.model.SessionEvent;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

public class LogSession extends Entity {
	/**
	 * These three markers are public and flagged id = true, while every remaining marker is
	 * private and reachable only through its accessors.
	 */
	@Column(id = true, name = "secs_elapsed", type = Column.Type.Integer)
	public static final Object SECS_ELAPSED = new Object();
	@Column(id = true, name = "session_id", type = Column.Type.Integer)
	public static final Object SESSION_ID = new Object();
	@Column(id = true, name = "status", type = Column.Type.Integer)
	public static final Object STATUS = new Object();
	/**
	 * This timestamp is a String column, not a numeric time, so it is stored and returned exactly
	 * as given with no parsing.
	 */
	@Column(name = "timestamp", type = Column.Type.String)
	private static final Object TIMESTAMP = new Object();
	@Column(name = "apn", type = Column.Type.String)
	private static final Object APN = new Object();
	@Column(name = "ip_address", type = Column.Type.String)
	private static final Object IP_ADDRESS = new Object();
	@Column(name = "subnet_mask", type = Column.Type.String)
	private static final Object SUBNET_MASK = new Object();
	@Column(name = "default_gateway", type = Column.Type.String)
	private static final Object DEFAULT_GATEWAY = new Object();
	@Column(name = "connection_delay", type = Column.Type.Integer)
	private static final Object CONNECTION_DELAY = new Object();

	public String getApn() {
		return (String)this.get(APN);
	}

	public Integer getConnectionDelay() {
		return (Integer)this.get(CONNECTION_DELAY);
	}

	public String getDefaultGateway() {
		return (String)this.get(DEFAULT_GATEWAY);
	}

	public String getIpAddress() {
		return (String)this.get(IP_ADDRESS);
	}

	public Integer getSecsElapsed() {
		return (Integer)this.get(SECS_ELAPSED);
	}

	public Integer getSessionId() {
		return (Integer)this.get(SESSION_ID);
	}

	/**
	 * A missing code yields null rather than an exception. For example, a stored 3 returns
	 * SessionEvent.Disconnected, while a stored 11 or 99 throws IllegalStateException with the
	 * code in its message.
	 */
	public SessionEvent getStatus() {
		SessionEvent status = null;

		Integer storedValue = (Integer)this.get(STATUS);
		if (storedValue == null) {
		} else {
			int code = storedValue.intValue();
			switch (code) {
			case 0:
				status = SessionEvent.Connecting;
				break;
			case 1:
				status = SessionEvent.Connected;
				break;
			case 2:
				status = SessionEvent.Disconnecting;
				break;
			case 3:
				status = SessionEvent.Disconnected;
				break;
			case 4:
				status = SessionEvent.SessionStart;
				break;
			case 5:
				status = SessionEvent.SessionEnd;
				break;
			case 6:
				status = SessionEvent.PartStart;
				break;
			case 7:
				status = SessionEvent.PartEnd;
				break;
			case 8:
				status = SessionEvent.AppOn;
				break;
			case 9:
				status = SessionEvent.SystemShutdown;
				break;
			case 10:
				status = SessionEvent.AppOff;
				break;
			default:
				throw new IllegalStateException("Unknown SessionEvent parcel value " + code);
			}
		}
		return status;
	}

	public String getSubnetMask() {
		return (String)this.get(SUBNET_MASK);
	}

	public String getTimestamp() {
		return (String)this.get(TIMESTAMP);
	}

	public void setApn(String value) {
		this.set(APN, value);
	}

	public void setConnectionDelay(Integer value) {
		this.set(CONNECTION_DELAY, value);
	}

	public void setDefaultGateway(String value) {
		this.set(DEFAULT_GATEWAY, value);
	}

	public void setIpAddress(String value) {
		this.set(IP_ADDRESS, value);
	}

	public void setSecsElapsed(Integer value) {
		this.set(SECS_ELAPSED, value);
	}

	public void setSessionId(Integer value) {
		this.set(SESSION_ID, value);
	}

	/**
	 * The stored code equals event.ordinal() for ordinals 0 through 10. Any other ordinal leaves
	 * the default of 99, which getStatus would then reject. A null event fails with
	 * NullPointerException at ordinal() before anything is written. Because the code follows the
	 * ordinal, reordering SessionEvent changes what gets stored.
	 */
	public void setStatus(SessionEvent event) {
		Object column = STATUS;
		int i = 99;
		switch (event.ordinal()) {
		case 0:
			i = 0;
			break;
		case 1:
			i = 1;
			break;
		case 2:
			i = 2;
			break;
		case 3:
			i = 3;
			break;
		case 4:
			i = 4;
			break;
		case 5:
			i = 5;
			break;
		case 6:
			i = 6;
			break;
		case 7:
			i = 7;
			break;
		case 8:
			i = 8;
			break;
		case 9:
			i = 9;
			break;
		case 10:
			i = 10;
		}
		this.set(column, Integer.valueOf(i));
	}

	public void setSubnetMask(String value) {
		this.set(SUBNET_MASK, value);
	}

	public void setTimestamp(String value) {
		this.set(TIMESTAMP, value);
	}
}
