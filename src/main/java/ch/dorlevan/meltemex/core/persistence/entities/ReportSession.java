/*
 * Holds one stored report session, identified by an install id together with an integer session
 * id. As in the other entities here, each annotated static token names a column, and the accessors
 * read and write through the inherited get and set with a cast. The trigger and the status are
 * stored as integers: the setters write them through SessionTrigger.toValue and JobStatus.toValue,
 * and the getters turn them back with the matching fromValue.
 */
package ch.dorlevan.meltemex.core.persistence.entities;

import app.call.model.JobStatus;
import app.call.model.SessionTrigger;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

public class ReportSession extends Entity {
	/**
	 * install_id and session_id are the only id=true columns, so db_id is not part of the identity
	 * even though it also holds an integer.
	 */
	@Column(name = "install_id", type = Column.Type.String, id=true)
	public static final Object INSTALL_ID = new Object();
	
	@Column(name = "session_id", type = Column.Type.Integer, id=true)
	public static final Object SESSION_ID = new Object();
	
	@Column(name = "session_trigger", type = Column.Type.Integer)
	public static final Object SESSION_TRIGGER = new Object();
	
	@Column(name = "timestamp", type = Column.Type.String)
	public static final Object TIMESTAMP = new Object();

	@Column(name = "job_name", type = Column.Type.String)
	public static final Object JOB_NAME = new Object();

	@Column(name = "db_id", type = Column.Type.Integer)
	public static final Object DB_ID = new Object();
	
	@Column(name = "report_ended", type = Column.Type.Boolean)
	public static final Object REPORT_ENDED = new Object();
	
	@Column(name = "status", type = Column.Type.Integer)
	public static final Object STATUS = new Object();
	
	@Column(name = "latitude", type = Column.Type.Double)
	public static final Object LATITUDE = new Object();
	
	@Column(name = "longitude", type = Column.Type.Double)
	public static final Object LONGITUDE = new Object();
	
	@Column(name = "data_technologies", type = Column.Type.Integer)
	public static final Object DATA_TECHNOLOGIES = new Object();
	
	/**
	 * This column name is written in camel case, unlike the snake case names around it; the
	 * annotation string is what ties the field to its column, so it has to stay exactly as
	 * written.
	 */
	@Column(name = "horizontalAccuracy", type = Column.Type.Double)
	public static final Object HORIZONTAL_ACCURACY = new Object();
	

	public Integer getDataTechnologies() {
		return (Integer) get(DATA_TECHNOLOGIES);
	}

	public Integer getDbId() {
		return (Integer) get(DB_ID);
	}
	
	public Double getHorizontalAccuracy() {
		return (Double) get(HORIZONTAL_ACCURACY);
	}
	
	public String getInstallId() {
		return (String) get(INSTALL_ID);
	}
	
	public String getJobName() {
		return (String) get(JOB_NAME);
	}
	
	public Double getLatitude() {
		return (Double) get(LATITUDE);
	}
	
	public Double getLongitude() {
		return (Double) get(LONGITUDE);
	}
	
	
	public Boolean getReportEnded() {
		return (Boolean) get(REPORT_ENDED);
	}
	
	public Integer getSessionId() {
		return (Integer) get(SESSION_ID);
	}
	
	/**
	 * Whatever fromValue does with a stored code, it must invert the toValue used by
	 * setSessionTrigger, or a saved trigger reads back as a different one.
	 */
	public SessionTrigger getSessionTrigger() {
		return SessionTrigger.fromValue((Integer) get(SESSION_TRIGGER));
	}
	
	/**
	 * Status round-trips through JobStatus.toValue in setStatus and JobStatus.fromValue here, so
	 * the two must agree on every code.
	 */
	public JobStatus getStatus() {
		return JobStatus.fromValue((Integer) get(STATUS));
	}
	
	public String getTimestamp() {
		return (String) get(TIMESTAMP);
	}
	
	
	public void setDataTechnologies(Integer val) {
		set(DATA_TECHNOLOGIES, val);
	}
	
	public void setDbId(Integer val) {
		set(DB_ID, val);
	}

	public void setHorizontalAccuracy(Double val) {
		set(HORIZONTAL_ACCURACY, val);
	}

	public void setInstallId(String val) {
		set(INSTALL_ID, val);
	}
	
	public void setJobName(String val) {
		set(JOB_NAME, val);
	}
	
	public void setLatitude(Double val) {
		set(LATITUDE, val);
	}
	
	public void setLongitude(Double val) {
		set(LONGITUDE, val);
	}

	public void setReportEnded(Boolean val) {
		set(REPORT_ENDED, val);
	}

	public void setSessionId(Integer val) {
		set(SESSION_ID, val);
	}

	public void setSessionTrigger(SessionTrigger val) {
		set(SESSION_TRIGGER, SessionTrigger.toValue(val));
	}

	public void setStatus(JobStatus val) {
		set(STATUS, JobStatus.toValue(val));
	}

	public void setTimestamp(String val) {
		set(TIMESTAMP, val);
	}
}
