package app.call.model;

/**
 * Outcome of a job cycle. A null code stays null; an unknown code gives UnknownError.
 */
public enum JobStatus {
	Ok,
	UnknownError,
	CancelledUser,
	JobDurationExceeded;

	public static JobStatus fromValue(Integer value) {
		if (value == null) return null;
		switch (value) {
			case 0: return Ok;
			case 1: return UnknownError;
			case 3: return CancelledUser;
			case 9: return JobDurationExceeded;
		}
		return UnknownError;
	}

	public static Integer toValue(JobStatus status) {
		if (status == null) return null;
		switch (status) {
			case Ok: return 0;
			case UnknownError: return 1;
			case CancelledUser: return 3;
			case JobDurationExceeded: return 9;
		}
		return null;
	}
}
