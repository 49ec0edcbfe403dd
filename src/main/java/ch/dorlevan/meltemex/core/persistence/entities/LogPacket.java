/*
 * LogPacket is a persisted record keyed by the two id columns install_id and packet_id. It carries
 * a status, session data, a zip_path and begin and end timestamps. Several columns hold Integer
 * codes that the accessors convert: status through the two switches below, license through
 * LicenseType, session_trigger through SessionTrigger and part_trigger through TriggerReason.
 * Values go in and out through the inherited Entity get and set with the private marker objects.
 */
package ch.dorlevan.meltemex.core.persistence.entities;

import app.call.model.LicenseType;
import app.call.model.SessionTrigger;
import app.call.model.TriggerReason;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Column.Type;
import ch.dorlevan.persistence.Entity;

public class LogPacket extends Entity {

	/**
	 * setStatus and getStatus store these values as explicit codes 1 to 4, not through ordinal().
	 * Reordering the constants therefore leaves stored data unchanged, but the two switches must
	 * be kept in step.
	 */
	public enum PacketStatus {
		WaitingUpload, WaitingUploadConfirmation, WaitingZipDelete, ZipDeleted
	}

	@Column(name = "install_id", type = Type.String, id = true)
	private final static Object INSTALL_ID = new Object();

	@Column(name = "packet_id", type = Type.Integer, id = true)
	private final static Object PACKET_ID = new Object();

	@Column(name = "status", type = Type.Integer)
	private final static Object STATUS = new Object();

	@Column(name = "session_id", type = Type.Integer)
	private final static Object SESSION_ID = new Object();

	@Column(name = "license", type = Type.Integer)
	private final static Object LICENSE = new Object();

	@Column(name = "session_trigger", type = Type.Integer)
	private final static Object SESSION_TRIGGER = new Object();

	@Column(name = "zip_path", type = Type.String)
	private final static Object ZIP_PATH = new Object();

	@Column(name = "begin_timestamp", type = Type.String)
	private final static Object BEGIN_TIMESTAMP = new Object();

	@Column(name = "end_timestamp", type = Type.String)
	private final static Object END_TIMESTAP = new Object();

	@Column(name = "user_profile", type = Type.String)
	private final static Object USER_PROFILE = new Object();

	@Column(name = "part_trigger", type = Type.Integer)
	private final static Object PART_TRIGGER = new Object();

	public String getBeginTimestamp() {
		return (String) this.get(BEGIN_TIMESTAMP);
	}

	public String getEndtimestamp() {
		return (String) this.get(END_TIMESTAP);
	}

	public String getInstallId() {
		return (String) this.get(INSTALL_ID);
	}

	public LicenseType getLicense() {
		return LicenseType.fromParcelValue((Integer) this.get(LICENSE));
	}

	public Integer getPacketId() {
		return (Integer) this.get(PACKET_ID);
	}

	/**
	 * A null column value goes straight to TriggerReason.Unknown, and only a stored Integer is
	 * passed to fromCode.
	 */
	public TriggerReason getPartTrigger() {
		if (this.get(PART_TRIGGER) != null) {
			return TriggerReason.fromCode((Integer) this.get(PART_TRIGGER));
		} else {
			return TriggerReason.Unknown;
		}
	}

	public Integer getSessionId() {
		return (Integer) this.get(SESSION_ID);
	}

	/**
	 * The column holds the Integer from SessionTrigger.toValue, converted back here.
	 */
	public SessionTrigger getSessionTrigger() {
		return SessionTrigger.fromValue((Integer) this.get(SESSION_TRIGGER));
	}

	/**
	 * Decodes the stored code. null gives null, 1 to 4 give the constants in declaration order,
	 * and any other Integer, such as 0 or 99, throws IllegalStateException with the value in the
	 * message.
	 */
	public PacketStatus getStatus() {
		final Integer status = (Integer) this.get(STATUS);

		if (status == null) {
			return null;
		} else {
			switch (status) {
			case 1:
				return PacketStatus.WaitingUpload;
			case 2:
				return PacketStatus.WaitingUploadConfirmation;
			case 3:
				return PacketStatus.WaitingZipDelete;
			case 4:
				return PacketStatus.ZipDeleted;
			default:
				throw new IllegalStateException("Unknown Status parcel value " + status);
			}
		}
	}

	public String getUserProfile() {
		return (String) this.get(USER_PROFILE);
	}

	public String getZipPath() {
		return (String) this.get(ZIP_PATH);
	}

	public void setBeginTimestamp(final String timestamp) {
		this.set(BEGIN_TIMESTAMP, timestamp);
	}

	public void setEndTimestamp(final String timestamp) {
		this.set(END_TIMESTAP, timestamp);
	}

	public void setInstallId(final String value) {
		this.set(INSTALL_ID, value);
	}

	public void setLicense(final LicenseType license) {
		this.set(LICENSE, LicenseType.toParcelValue(license));
	}

	public void setPacketId(final Integer value) {
		this.set(PACKET_ID, value);
	}

	public void setPartTrigger(final TriggerReason reason) {
		this.set(PART_TRIGGER, TriggerReason.getCode(reason));
	}

	public void setSessionId(final Integer value) {
		this.set(SESSION_ID, value);
	}

	public void setSessionTrigger(final SessionTrigger trigger) {
		this.set(SESSION_TRIGGER, SessionTrigger.toValue(trigger));
	}

	/**
	 * Applies the reverse mapping, for example WaitingZipDelete to 3. A null argument throws
	 * NullPointerException from the enum switch before anything is stored.
	 */
	public void setStatus(final PacketStatus value) {
		int intVal;
		switch (value) {
		case WaitingUpload:
			intVal = 1;
			break;
		case WaitingUploadConfirmation:
			intVal = 2;
			break;
		case WaitingZipDelete:
			intVal = 3;
			break;
		case ZipDeleted:
			intVal = 4;
			break;
		default:
			// Every current constant has its own case, so this branch is not reached with the four
			// values defined now.
			intVal = 99;
			break;
		}

		this.set(STATUS, intVal);
	}

	public void setUserProfile(final String userProfile) {
		this.set(USER_PROFILE, userProfile);
	}

	public void setZipPath(final String value) {
		this.set(ZIP_PATH, value);
	}
}
