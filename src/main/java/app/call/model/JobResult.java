package app.call.model;

/**
 * Outcome of one task repetition. The codes of toValue are the ones Types.StatusTask.toInt gives to
 * the same constants; None has no code and is stored as null.
 */
public enum JobResult {
	Ok,
	UnknownError,
	Timeout,
	CancelledUser,
	JobDurationExceeded,
	Invalidate,
	Buffering,
	None;

	/**
	 * A null code gives None; an unknown code gives UnknownError.
	 */
	public static JobResult fromValue(Integer value) {
		if (value == null) return None;
		switch (value) {
			case 0: return Ok;
			case 1: return UnknownError;
			case 2: return Timeout;
			case 3: return CancelledUser;
			case 4: return Invalidate;
			case 5: return Buffering;
			case 9: return JobDurationExceeded;
		}
		return UnknownError;
	}

	public static Integer toValue(JobResult result) {
		if (result == null) return null;
		switch (result) {
			case Ok: return 0;
			case UnknownError: return 1;
			case Timeout: return 2;
			case CancelledUser: return 3;
			case Invalidate: return 4;
			case Buffering: return 5;
			case JobDurationExceeded: return 9;
		}
		return null;
	}
}
