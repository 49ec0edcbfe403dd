package ch.dorlevan.meltemex.core.persistence.entities;

import app.call.model.BearerType;
import app.call.model.CallDirection;
import app.call.model.JobResult;
import app.call.model.NetDirection;
import app.call.model.ReportTaskType;
import app.call.model.SessionTrigger;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

import common.util.text.format.StringBuilders;

/**
 * Task row keyed by install_id, session_id and timestamp together. The first two use the same
 * column names as the ReportSession key.
 */
public class ReportTask extends Entity {
	@Column(name = "install_id", type = Column.Type.String, id=true)
	public static final Object INSTALL_ID = new Object();
	
	@Column(name = "session_id", type = Column.Type.Integer, id=true)
	public static final Object SESSION_ID = new Object();
	
	@Column(name = "timestamp", type = Column.Type.String, id=true)
	public static final Object TIMESTAMP = new Object();
	
	@Column(name= "type", type=Column.Type.Integer)
	public static final Object TYPE = new Object();
	
	@Column(name= "session_trigger", type=Column.Type.Integer)
	public static final Object SESSION_TRIGGER = new Object();
	
	@Column(name= "average", type=Column.Type.Integer)
	public static final Object AVERAGE = new Object();
	
	@Column(name = "maximum", type = Column.Type.Integer)
	public static final Object MAXIMUM = new Object();
	
	@Column(name = "transfer_duration", type = Column.Type.Integer)
	public static final Object TRANSFER_DURATION = new Object();
	
	@Column(name = "direction", type = Column.Type.Integer)
	public static final Object DIRECTION = new Object();
	
	@Column(name = "repetitions", type = Column.Type.Integer)
	public static final Object REPETITIONS = new Object();
	
	@Column(name = "exec_repetitions", type = Column.Type.Integer)
	public static final Object EXEC_REPETITIONS = new Object();
	
	@Column(name = "failed_repetitions", type = Column.Type.Integer)
	public static final Object FAILED_REPETITIONS = new Object();
	
	@Column(name = "task_ended", type = Column.Type.Boolean)
	public static final Object TASK_ENDED = new Object();
	
	@Column(name = "latitude", type = Column.Type.Double)
	public static final Object LATITUDE = new Object();
	
	@Column(name = "longitude", type = Column.Type.Double)
	public static final Object LONGITUDE = new Object();
	
	@Column(name = "horizontalAccuracy", type = Column.Type.Double)
	public static final Object HORIZONTAL_ACCURACY = new Object();
	
	@Column(name = "transfer_speed", type = Column.Type.Integer)
	public static final Object TRANSFER_SPEED = new Object();
	
	@Column(name = "failed_accessibility", type = Column.Type.Integer)
	public static final Object FAILED_ACCESSIBILITY = new Object();
	
	@Column(name = "failed_retainability", type = Column.Type.Integer)
	public static final Object FAILED_RETAINABILITY = new Object();
	
	@Column(name = "call_direction", type = Column.Type.Integer)
	public static final Object CALL_DIRECTION = new Object();
	
	@Column(name = "connectivity_type", type = Column.Type.Integer)
	public static final Object CONNECTIVITY_TYPE = new Object();
	
	@Column(name = "connection_status", type = Column.Type.Integer)
	public static final Object CONNECTION_STATUS = new Object();
	
	@Column(name = "transfer_status", type = Column.Type.Integer)
	public static final Object TRANSFER_STATUS = new Object();


	public Integer getAverage() {
		return (Integer) get(AVERAGE);
	}

	/**
	 * Enum fields here are stored as integer codes and converted through each enum's fromValue and
	 * toValue pair. A value survives a round trip only when the pair agrees.
	 */
	public CallDirection getCallDirection() {
		return CallDirection.fromValue((Integer) get(CALL_DIRECTION));
	}
	
	public JobResult getConnectionStatus() {
		return JobResult.fromValue((Integer) get(CONNECTION_STATUS));
	}
	
	/**
	 * A null code stays null. 0 is Mobile and 1 is Wifi. Any other stored code throws
	 * IllegalStateException instead of returning a value, including the 99 that
	 * setConnectivityType writes for other bearer types.
	 */
	public BearerType getConnectivityType() {
		Integer type = (Integer) get(CONNECTIVITY_TYPE);
		BearerType ret;
		
		if (type == null) {
			ret = null;
		} else {
			switch (type) {
			case 0: ret = BearerType.Mobile; break;
			case 1: ret = BearerType.Wifi; break;
			default: throw new IllegalStateException(StringBuilders.concat("Unknown ConnectivityType parcel value ", type));
			}
		}
		
		return ret;
	}
	
	public NetDirection getDirection() {
		return NetDirection.fromParcelValue((Integer) get(DIRECTION));
	}
	
	public Integer getExecRepetitions() {
		return (Integer) get(EXEC_REPETITIONS);
	}

	public Integer getFailedAccessibility() {
		return (Integer) get(FAILED_ACCESSIBILITY);
	}	
	
	public Integer getFailedRepetitions() 
	{
		return (Integer) get(FAILED_REPETITIONS);
	}
	
	public Integer getFailedRetainability() 
	{
		return (Integer) get(FAILED_RETAINABILITY);
	}
	
	
	public Double getHorizontalAccuracy() {
		return (Double) get(HORIZONTAL_ACCURACY);
	}	
	
	public String getInstallId() {
		return (String) get(INSTALL_ID);
	}
	
	public Double getLatitude() {
		return (Double) get(LATITUDE);
	}
	
	public Double getLongitude() {
		return (Double) get(LONGITUDE);
	}

	public Integer getMaximum() {
		return (Integer) get(MAXIMUM);
	}

	public Integer getRepetitions() {
		return (Integer) get(REPETITIONS);
	}
	
	public Integer getSessionId() {
		return (Integer) get(SESSION_ID);
	}
	
	public SessionTrigger getSessionTrigger() {
		return SessionTrigger.fromValue((Integer) get(SESSION_TRIGGER));
	}
	
	public Boolean getTaskEnded() {
		return (Boolean) get(TASK_ENDED);
	}
	
	public String getTimestamp() {
		return (String) get(TIMESTAMP);	
	}

	public Integer getTransferDuration() {
		return (Integer) get(TRANSFER_DURATION);
	}
	
	public Integer getTransferSpeed() {
		return (Integer) get(TRANSFER_SPEED);
	}
	
	public JobResult getTransferStatus() {
		return JobResult.fromValue((Integer) get(TRANSFER_STATUS));
	}
	
	/**
	 * A null code stays null here, unlike ReportEvent.getType, which maps null to Unknown. Codes 1
	 * to 11 map to named types and anything else reads as Unknown. The cases must match
	 * ReportTaskType.toValue, which setType uses, or a stored type comes back as a different one.
	 */
	public ReportTaskType getType() {
		Integer int_type = (Integer) get(TYPE);
		ReportTaskType ret;
		
		if (int_type == null) {
			ret = null;
		} else {
			switch (int_type) {
			case 1: ret = ReportTaskType.Ftp; break;
			case 2: ret = ReportTaskType.Ping; break;
			case 3: ret = ReportTaskType.Http; break;
			case 4: ret = ReportTaskType.Browsing; break;
			case 5: ret = ReportTaskType.MOCall; break;
			case 6: ret = ReportTaskType.MTCall; break;
			case 7: ret = ReportTaskType.HttpStreams; break;
			case 8: ret = ReportTaskType.VideoStreaming; break;
			case 9: ret = ReportTaskType.SmsA; break;
			case 10: ret = ReportTaskType.SmsB; break;
			case 11: ret = ReportTaskType.Udp; break;
			default: ret = ReportTaskType.Unknown; break;
			}
		}
		
		return ret;
	}
	
	
	public void setAverage(Integer val) {
		set(AVERAGE, val);
	}
	
	public void setCallDirection(CallDirection val) {
		set(CALL_DIRECTION, CallDirection.toValue(val)); 
	}
	
	public void setConnectionStatus(JobResult val) {
		set(CONNECTION_STATUS, JobResult.toValue(val));
	}
	
	/**
	 * Switching on a null enum throws NullPointerException, so unlike the other setters this one
	 * does not accept null. Mobile is written as 0, Wifi as 1, and every other bearer type as 99.
	 */
	public void setConnectivityType(BearerType val) {
		int intVal;
		
		switch(val) {
		case Mobile: intVal = 0; break;
		case Wifi: intVal = 1; break;
		default: intVal = 99; break;
		}
		
		set(CONNECTIVITY_TYPE, intVal);
	}
	
	public void setDirection(NetDirection val) {
		set(DIRECTION, NetDirection.toParcelValue(val));
	}
	
	public void setExecRepetitions(Integer val) {
		set(EXEC_REPETITIONS, val);
	}	

	public void setFailedAccessibility(Integer val) {
		set(FAILED_ACCESSIBILITY, val);
	}	
	
	public void setFailedRepetitions(Integer val) {
		set(FAILED_REPETITIONS, val);
	}
	
	public void setFailedRetainability(Integer val) {
		set(FAILED_RETAINABILITY, val);
	}
	
	public void setHorizontalAccuracy(Double val) {
		set(HORIZONTAL_ACCURACY, val);
	}
	
	public void setInstallId(String val) {
		set(INSTALL_ID, val);
	}
	
	public void setLatitude(Double val) {
		set(LATITUDE, val);
	}
	
	public void setLongitude(Double val) {
		set(LONGITUDE, val);
	}

	public void setMaximum(Integer val) {
		set(MAXIMUM, val);
	}

	public void setRepetitions(Integer val) {
		set(REPETITIONS, val);
	}

	public void setSessionId(Integer val) {
		set(SESSION_ID, val);
	}
	
	public void setSessionTrigger(SessionTrigger val) {
		set(SESSION_TRIGGER, SessionTrigger.toValue(val));
	}
	
	public void setTaskEnded(Boolean val) {
		set(TASK_ENDED, val);
	}
	
	public void setTimestamp(String val) {
		set(TIMESTAMP, val);
	}

	public void setTransferDuration(Integer val) {
		set(TRANSFER_DURATION, val);
	}
	
	public void setTransferSpeed(Integer val) {
		set(TRANSFER_SPEED, val);
	}
	
	public void setTransferStatus(JobResult val) {
		set(TRANSFER_STATUS, JobResult.toValue(val));
	}

	public void setType(ReportTaskType val) {
		set(TYPE, ReportTaskType.toValue(val));
	}
}
