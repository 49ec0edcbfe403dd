package ch.dorlevan.meltemex.lib;

import app.call.model.JobResult;
import app.call.model.JobStatus;

/**
 * Public enums of the library API. StatusTask, StatusJob and PersistentNotificationType also
 * convert from or to job and core types; the others are plain value sets.
 */
public class Types {
	
	/**
	 * DataTechnology defines any type of technology which can
	 * be used for transmitting Data packets via network.
	 */
	public enum DataTechnology {
		
		Gprs,
		
		Edge,
		
		UmtsR99,
		
		Hsdpa,
		
		Hsupa,
		
		HspaPlus,
		
		Wifi,
		
		HspaDC,
		
		Lte,
		
		None,
		
		Unknown
		
	}
	
	/**
	 * Separate from DataTechnology; both declare a Wifi constant, but the two are not
	 * interchangeable.
	 */
	public enum ConnectivityType {
		
		/**
		 * Connectivity is mobile based (GPRS, EDGE, UMTS, HSDPA, HSUPA, LTE
		 * or CDMA).
		 */
		Mobile,
		
		/**
		 * Connectivity is wifi based.
		 */
		Wifi,
		
		/**
		 * Connectivity might be made using other connectivity types which are
		 * currently not supported by the Nx service.
		 */
		Unknown
	}
	
	/**
	 * Constant names start with an underscore because a Java identifier cannot begin with a digit.
	 */
	public enum RadioAccessTechnology {
		
		/**
		 * Network is using 2G technology.
		 */
		_2g,	
		/**
		 * Network is using 3G technology.
		 */
		_3g,	
		/**
		 * Network is using 4G technology.
		 */
		_4g,

		/**
		 * The user has no cellular coverage.
		 */
		None,			
		
		/**
		 * All technologies.
		 */
		All,
		
		/**
		 * Unknown technology.
		 */
		Unknown,			
	}
	
	public enum ConnectivityTestWarning {
		
		/**
		* Poor network coverage detected.
		*/
		WarningPoorCoverage,	
				
		/**
		* The network selection mode is set to Manual.
		*/
		WarningNetworkSelectionManual,	
		
		/**
		* 2G detected.
		*/
		Warning2gDetected,	
						
		/**
		* The radio access technology changed.
		*/
		WarningRATChanged,
		
		/**
		* No APN detected for the mobile data connection.
		*/
		WarningNoApnDetected,
		
		/**
		* Data roaming has been detected.
		*/
		WarningDataRoamingDetected,
		
		/**
		* Data roaming disabled.
		*/
		WarningDataRoamingDisabled,
		
		/**
		* If an active connection via Virtual Private Network connection is detected.
		*/
		WarningVpnDetected,
		
		/**
		* If a mobile hotspot is created.
		*/
		WarningWifiHotSpot,
		
		/**
		* If the device is running in tethering mode.
		*/
		WarningTetheringEnabled
			
	}
	
	public enum ConnectivityTestError {
		
		/**
		* SIM card is not detected.
		*/
		ErrorNoSim,
		
		/**
		 * WIFI is not established.
		 */
		ErrorNoWifiEstablished,
		
		/**
		 * SIM card is PIN locked.
		 */
		ErrorSimPinRequired,
		
		/**
		* SSID information detection failed.
		*/
		ErrorNoWifiSSIDDetected,
		
		/**
		* SIM card is PUK locked.
		*/
		ErrorSimPukRequired,
		
		/**
		* Phone is unable to read the SIM card.
		*/
		ErrorSimStatusUnknown,
		
		/**
		* SIM card is locked.
		*/
		ErrorSimLocked,
		
		/**
		 * Airplane mode is ON.
		 */
		ErrorAirplaneMode,
		
		/**
		 * Device is not registered in network or does not have a Network Operator Name.
		 */
		ErrorNoNetOperatorName,
		
		/**
		 * The device has no service.
		 */
		ErrorNoService,
		
		/**
		 *  If only emergency calls are allowed.
		 */
		ErrorEmergencyOnly,
		
		/**
		 * If no valid IP address is allocated to the attached network interfaces.
		 */
		ErrorNoIpAllocated,
		
		/**
		 * Mobile data is disabled.
		 */
		ErrorDataDisabled,
		
		/**
		 * No connectivity detected.
		 */
		ErrorNoConnectivity,
		
		/**
		 * The PDP context dropped.
		 */
		ErrorPdpDrop,
		
		/**
		 * The PDP context setup failed.
		 */
		ErrorPdpFail,
		
		/**
		 * Data Transfer test failed.
		 */
		ErrorDataTransfer,
		
		/**
		 * No known data technology could be gathered. 
		 */
		ErrorNoDataTechnologyDetected
		
	}
	
	public enum ConnectivityTaskType {

		/**
		 * NetworkAvailability test.
		 */
		NetworkAvailability,
		
		/**
		 * MobileSettings test.
		 */
		MobileSettings,
		
		/**
		 * SignalLevel test.
		 */
		SignalLevel,
		
		/**
		 * DataTransfer test.
		 */
		DataTransfer
		
	}
	
	/**
	 * The status of all PDP drop statuses.
	 */
	public enum RetainabilityStatus {
		
		/**
		* PDP established successfully.
		*/
		Ok,	
		
		/**
		* Unknown error.
		*/
		UnknownError,
		
		/**
		* The connection dropped.
		*/
		Drop,
		
		/**
		* If the PDP test has been cancelled by the user.
		*/
		CancelledUser,
		
		/**
		* No answer.
		*/
		NoAnswer,
		
		/**
		* Rejected.
		*/
		BReject,
		
		/**
		* Timeout occurred during the test. 
		*/
		TaskTimeout,
		
		/**
		* Total job duration was exceeded.
		*/
		JobDurationExceeded
		
	}
	
	/**
	 * The status of all Call Drop and Call Fail tests.
	 */
	public enum CallAccessStatus {
		
		/**
		* Call established successfully
		*/
		Ok,
		
		/**
		* Unknown error.
		*/
		UnknownError,
		
		/**
		* Call setup failed.
		*/
		Fail,
		
		/**
		* The call was cancelled by the user.
		*/
		UserAbort,
		
		/**
		* Cancelled after no alerting.
		*/
		CancelAfterNoAlerting,
		
		/**
		* The called party is busy.
		*/
		BBusy,
		
		/**
		* Incoming call missed.
		*/
		IncomingMissed,
		
		/**
		* Incoming call rejected.
		*/
		IncomingRejected,
		
		/**
		* If the MO call can’t get a network connection.
		*/
		AccessTimeout,
		
		/**
		* The job has reached its timeout.
		*/
		JobDurationExceeded,
			
		/**
		 * No service.
		 */
		NoService
		
	}
	
	/**
	 * The roaming status. Is it enabled, disabled
	 */
	public enum RoamingStatus {
		
		/**
		* Roaming is enabled.
		*/
		Enabled,
		
		/**
		* Roaming is disabled.
		*/
		Disabled,
		
		/**
		* includes both enabled and disabled.
		*/
		All
		
	}
	
	public enum UserFeedbackType {
		
		/**
		* Call was suddenly ended while speaking to the other party.
		*/
		DropCall,
		
		/**
		* The other party was suddenly perceived as echoing.
		*/
		EchoInCall,
		
		/**
		* The other party could not be heard.
		*/
		ImpossibleToHear,
		
		/**
		* Not possible to call someone.
		*/
		ImpossibleToCall,
		
		/**
		* Slow connection speed while web browsing.
		*/
		SlowConnection,
		
		/**
		* Impossible to connect to the internet.
		*/
		ImpossibleToConnect,
		
		/**
		* Dropped data connection.
		*/
		DataConnectionDropped,
		
		/**
		* Low quality video.
		*/
		BadVideoQuality,
		
		/**
		* Feedback for network quality not covered by any other type
		*/
		OtherEvent
		
	}
	
	/**
	 * The user feedback category.
	 * To which category does the user feedback belong to.
	 */
	public enum UserFeedbackCategory {
		
		Voice,
		
		Data,
		
		/**
		* Category not defined or application is not sending category parameter.
		*/
		Unknown			
		
	}
	
	/**
	 * The call direction.
	 */
	public enum CallDirection {
		
		/**
		 * Mobile Originated.
		 */
		Moc,
		
		/**
		 * Mobile Terminated.
		 */
		Mtc,
		
		Unknown
		
	}

	/**
	 * The network direction.
	 */
	public enum NetDirection { 
		
		/**
		* The value is representing the results for the data upload.
		*/
		Upload,
		
		/**
		* Same, but related to download link.
		*/
		Download,
		
		/**
		* There is no direction related to the piece of information.
		*/
		Unknown		
		
	}
	
	/**
	 * Status of the job cycle.
	 */
	public enum CycleStatus {
		
		/**
		* Job was processed successfully.
		*/
		Ok,
		
		/**
		* An error occurred while processing the job.
		*/
		UnknownError,
		
		/**
		* Execution of the Job exceeded the allowed time.
		*/
		JobDurationExceeded,
		
		/**
		 * The test has been manually cancelled by the user.
		 */
		CancelledUser
		
	}
	
	public enum TaskType {
		
		Unknown,
		
		/**
		* FTP task.
		*/
		Ftp,
		
		/**
		* HTTP data transfer task.
		*/
		Http,
		
		/**
		* If the optional HTTP streams data transfer task has been started.
		*/
		HttpStreams,			
		
		/**
		* If the optional Ping task has been started.
		*/
		Ping,
		
		/**
		* If the optional browsing task has been started.
		*/
		Browsing,
		
		/**
		* If a MOC call has been started.
		*/
		MocCall,
		
		/**
		* If a MTC call has been started.
		*/
		MtcCall,
		
		/**
		* Video streaming.
		*/
		VideoStreaming,
		
		/**
		* SMS.
		*/
		SmsA,
		
		/**
		* UDP.
		*/
		Udp
			
	}
	
	/**
	 * The status of the job Task.
	 */
	public enum StatusTask {
		
		/**
		* The Task has finished successfully.
		*/
		Ok,
		
		/**
		* An error occurred while executing the Task.
		*/
		UnknownError,			
		
		/**
		* Any type of timeout occured.
		*/
		Timeout,
		
		/**
		* The test has been manually cancelled by the user.
		*/
		CancelledUser,
		
		/**
		* Execution of the Job exceeded the allowed time. Job might consist of one or several Tasks.
		*/
		JobDurationExceeded,
		
		/**
		* The task result is invalid.
		*/
		Invalidate,
		
		/**
		* Still buffering.
		*/
		Buffering,
		
		/**
		 * Null the status is null.
		 */
		Null;
		
		/**
		 * null maps to Null. Any JobResult value without a matching case maps to UnknownError, not
		 * Null.
		 */
		public static StatusTask fromTaskStatus(JobResult status) {
			StatusTask result = StatusTask.Null;
			if (status == null) {
				return result;
				
			} else {
				switch (status) {
					case Ok: result = StatusTask.Ok; break;
					case UnknownError: result = StatusTask.UnknownError; break;
					case Timeout: result = StatusTask.Timeout; break;
					case CancelledUser: result = StatusTask.CancelledUser; break;
					case JobDurationExceeded: result = StatusTask.JobDurationExceeded; break;
					case Invalidate: result = StatusTask.Invalidate; break;
					case Buffering : result = StatusTask.Buffering; break;
					default: result = StatusTask.UnknownError; break;
				}
			}

			return result;
		}
		/**
		 * These codes are fixed and are not ordinals: JobDurationExceeded is 9 although it is
		 * declared fifth, and Null is -1. Keep these values when reordering or adding constants.
		 */
		public int toInt() {
			switch (this) {
				case Ok: return 0;
				case UnknownError: return 1;
				case Timeout: return 2;
				case CancelledUser: return 3;
				case Invalidate: return 4;
				case Buffering: return 5;
				case Null: return -1;
				case JobDurationExceeded: return 9;
			}

			// Unreachable for the current constants but required because the switch has no
			// default. A constant added without a case also gets -1.
			return -1;
		}
	}
	
	/**
	 * The job status.
	 */
	public enum StatusJob {
		
		/**
		* Job was processed successfully.
		*/
		Ok,
		
		/**
		* An error occurred while processing the job.
		*/
		UnknownError,
		
		/**
		* Execution of the Job exceeded the allowed time.
		*/
		JobDurationExceeded,
		
		/**
		* The Job has been manually cancelled by the user.
		*/
		CancelledUser,
		
		/**
		 * Null the status is null.
		 */
		Null;
		
		/**
		 * null maps to Null, and JobStatus values without a case map to UnknownError.
		 */
		public static StatusJob fromJobStatus(JobStatus status) {
			StatusJob result = StatusJob.Null;
			if (status == null) {
				return result;
				
			} else {
				switch (status) {
					case Ok: result = StatusJob.Ok; break;
					case UnknownError: result = StatusJob.UnknownError; break;
					case JobDurationExceeded: result = StatusJob.JobDurationExceeded; break;
					case CancelledUser: result = StatusJob.CancelledUser; break;
					default: result = StatusJob.UnknownError; break;
				}
			}
			
			return result;
		}
	}
	
	public enum OverlayType {
		
		Global2g,
		
		Global3g,
		
		Global4g,
		
		GlobalAggregated,
		
		Local2g,
		
		Local3g,
		
		Local4g,
		
		LocalAggregated
		
	}
	
	/**
	 * Each constant carries its status code. The constants are not in code order (464 comes before
	 * 442), so match on code, never on ordinal. ResponseUnknown uses 0, which is not an HTTP
	 * status.
	 */
	public enum HttpResponse {
		
		ResponseUnknown(0),
		
		ResponseOk(200),
		
		ResponseInvalidRequest(400), 
		
		ResponseUnauthorized(401),			
		
		ResponseNotFound(404), 
		
		// Profile exists already.
		ResponseAlreadyRegistered(406), 
		
		// If an invalid XML is submitted to the portal.
		ResponseInvalidXml(427),
		
		// The install id was not valid and not registered.
		ResponseInvalidInstallId(436),
		
		// If the number of mobile devices associated to the valid operator token has already been reached.
		ResponseTooManyRegisteredUsers(440),
		
		// Profile does not match with the install_id transmitted for the registration.
		ResponseUserProfileIncompatiblity(464),
		
		ResponseMissingMessages(442),
		
		ResponseInvalidAccessToCompany(445),
		
		ResponseUserBlacklisted(447),
		
		ResponseUnsupportedDevice(480),
		
		ResponseUnsupportedOperator(481),
		
		ResponseInternalServerException(500),			
		
		ResponseServerNotAvailable(502),
		
		ResponseServerTemporarilyUnavailable(503), 
		
		/**
		 * The lone semicolon ends the constant list after the trailing comma so that members can
		 * follow.
		 */
		;			
		
		/**
		 * Returns the same value as the public code field.
		 */
		public int getValue() {
			return this.code;	
		}
		
		public final int code;			
		private HttpResponse(int code) {
			this.code = code;
		}

	}	
	
	/**
	 * Mirror of the core enum with the same simple name. The two types are converted only through
	 * fromCoreType and toCoreType.
	 */
	public enum PersistentNotificationType {
		None,
		DataPlanUsage;	
		
		public static PersistentNotificationType fromCoreType(
				app.call.model.AlertType type) {
			// Switching on a null enum throws NullPointerException. Every value other than None,
			// including any constant later added to the core type, becomes DataPlanUsage.
			switch (type) {
			case None:
				return PersistentNotificationType.None;
			case DataPlanUsage:
			default:
				return PersistentNotificationType.DataPlanUsage;
			}
		}
		
		public static app.call.model.AlertType toCoreType(
				PersistentNotificationType type) {
			// Same rules in reverse: null throws, and anything but None maps to the core
			// DataPlanUsage.
			switch (type) {
			case None:
				return app.call.model.AlertType.None;
			case DataPlanUsage:
			default:
				return app.call.model.AlertType.DataPlanUsage;
			}
		}
	}

	/**
	 * The event types used for creating different events.
	 */
	public enum EventType {

		LowRam, LowRamOut, 
		
		BatteryDrainage,
		HighTemperature,
		
		Unknown,			
		
		/// Connection dropped while call was active.
		CallDrop,
		
		/// Device was not able to set up a call.
		CallFail,
		
		/// The PDP context has been lost.
		PdpDrop,
		
		/// The PDP context setup failed.
		PdpFail,
		
		LowStorageAvailable,
		
		DataPlanLimit,
		
		DataPlanThresholdReached,
		
		WeeklyDataUsage,
		
		MonthlyDataUsage,
		
		PredictDataPlanUsage;
	}

	/**
	 * The parameter types of events.
	 */
	public enum EventParamType {
	
		Timestamp, 
		
		InitBatteryLevel,
		
		DrainagePeriod,
		
		BatteryLevel,
		
		Cpu,
	
		UsedApp,
		
		UptimeMillis,
		
		FailCause,
		
		DataEnabled,
		
		FreeStorage,
		
		TotalStorage,
		
		DataPlanConsumed,
		
		/**
		 * A separate constant from EventType.DataPlanLimit despite the shared name.
		 */
		DataPlanLimit,
		
		Apn,
		
		DataPlan;		
	
	}

	/**
	 * The system permission type.
	 */
	public enum PermissionType {

		ReadPhoneState,

		Location,
		
		WriteExternal
		
	}
}
