package ch.dorlevan.meltemex.core.persistence.logentities;

import app.call.model.JobStatus;
import app.call.model.LicenseType;
import app.call.model.SessionTrigger;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * Header of a session, one row per session: who recorded it, under which licence and trigger, with
 * the activity thresholds of its config. Job sessions also record the job, its cycles and the
 * seconds elapsed.
 */
public class LogNxRay extends Entity {
	@Column(id = true, name = "session_id", type = Column.Type.Integer)
	public static final Object SESSION_ID = new Object();
	@Column(name = "secs_elapsed", type = Column.Type.Integer)
	private static final Object SECS_ELAPSED = new Object();
	@Column(name = "install_id", type = Column.Type.String)
	private static final Object INSTALL_ID = new Object();
	@Column(name = "license", type = Column.Type.Integer)
	private static final Object LICENSE = new Object();
	@Column(name = "session_trigger", type = Column.Type.Integer)
	private static final Object SESSION_TRIGGER = new Object();
	@Column(name = "user_profile", type = Column.Type.String)
	private static final Object USER_PROFILE = new Object();
	@Column(name = "version", type = Column.Type.String)
	private static final Object VERSION = new Object();
	@Column(name = "job_id", type = Column.Type.Integer)
	private static final Object JOB_ID = new Object();
	@Column(name = "job_name", type = Column.Type.String)
	private static final Object JOB_NAME = new Object();
	@Column(name = "job_cycle", type = Column.Type.Integer)
	private static final Object JOB_CYCLE = new Object();
	@Column(name = "total_cycles", type = Column.Type.Integer)
	private static final Object TOTAL_CYCLES = new Object();
	@Column(name = "job_status", type = Column.Type.Integer)
	private static final Object JOB_STATUS = new Object();
	@Column(name = "activity_ip_download_threshold", type = Column.Type.Integer)
	private static final Object ACTIVITY_IP_DOWNLOAD_THRESHOLD = new Object();
	@Column(name = "activity_ip_upload_threshold", type = Column.Type.Integer)
	private static final Object ACTIVITY_IP_UPLOAD_THRESHOLD = new Object();
	@Column(name = "activity_radio_download_threshold", type = Column.Type.Integer)
	private static final Object ACTIVITY_RADIO_DOWNLOAD_THRESHOLD = new Object();
	@Column(name = "activity_radio_upload_threshold", type = Column.Type.Integer)
	private static final Object ACTIVITY_RADIO_UPLOAD_THRESHOLD = new Object();

	public Integer getActivityIpDownloadThreshold() {
		return (Integer) get(ACTIVITY_IP_DOWNLOAD_THRESHOLD);
	}

	public Integer getActivityIpUploadThreshold() {
		return (Integer) get(ACTIVITY_IP_UPLOAD_THRESHOLD);
	}

	public Integer getActivityRadioDownloadThreshold() {
		return (Integer) get(ACTIVITY_RADIO_DOWNLOAD_THRESHOLD);
	}

	public Integer getActivityRadioUploadThreshold() {
		return (Integer) get(ACTIVITY_RADIO_UPLOAD_THRESHOLD);
	}

	public String getInstallId() {
		return (String) get(INSTALL_ID);
	}

	public Integer getJobCycle() {
		return (Integer) get(JOB_CYCLE);
	}

	public Integer getJobId() {
		return (Integer) get(JOB_ID);
	}

	public String getJobName() {
		return (String) get(JOB_NAME);
	}

	public JobStatus getJobStatus() {
		return JobStatus.fromValue((Integer) get(JOB_STATUS));
	}

	public LicenseType getLicense() {
		return LicenseType.fromParcelValue((Integer) get(LICENSE));
	}

	public Integer getSecsElapsed() {
		return (Integer) get(SECS_ELAPSED);
	}

	public Integer getSessionId() {
		return (Integer) get(SESSION_ID);
	}

	public SessionTrigger getSessionTrigger() {
		return SessionTrigger.fromValue((Integer) get(SESSION_TRIGGER));
	}

	public Integer getTotalCycles() {
		return (Integer) get(TOTAL_CYCLES);
	}

	public String getUserProfile() {
		return (String) get(USER_PROFILE);
	}

	public String getVersion() {
		return (String) get(VERSION);
	}

	public void setActivityIpDownloadThreshold(Integer value) {
		set(ACTIVITY_IP_DOWNLOAD_THRESHOLD, value);
	}

	public void setActivityIpUploadThreshold(Integer value) {
		set(ACTIVITY_IP_UPLOAD_THRESHOLD, value);
	}

	public void setActivityRadioDownloadThreshold(Integer value) {
		set(ACTIVITY_RADIO_DOWNLOAD_THRESHOLD, value);
	}

	public void setActivityRadioUploadThreshold(Integer value) {
		set(ACTIVITY_RADIO_UPLOAD_THRESHOLD, value);
	}

	public void setInstallId(String value) {
		set(INSTALL_ID, value);
	}

	public void setJobCycle(Integer value) {
		set(JOB_CYCLE, value);
	}

	public void setJobId(Integer value) {
		set(JOB_ID, value);
	}

	public void setJobName(String value) {
		set(JOB_NAME, value);
	}

	public void setJobStatus(JobStatus value) {
		set(JOB_STATUS, JobStatus.toValue(value));
	}

	public void setLicense(LicenseType value) {
		set(LICENSE, LicenseType.toParcelValue(value));
	}

	public void setSecsElapsed(Integer value) {
		set(SECS_ELAPSED, value);
	}

	public void setSessionId(Integer value) {
		set(SESSION_ID, value);
	}

	public void setSessionTrigger(SessionTrigger value) {
		set(SESSION_TRIGGER, SessionTrigger.toValue(value));
	}

	public void setTotalCycles(Integer value) {
		set(TOTAL_CYCLES, value);
	}

	public void setUserProfile(String value) {
		set(USER_PROFILE, value);
	}

	public void setVersion(String value) {
		set(VERSION, value);
	}
}
