/*
 * Converts retainability-status codes to enum constants and back for each call direction, and
 * gives display text. Code 99 stands for null and 101 for JobDurationExceeded in both directions.
 */
package app.call.model;

public enum RetainabilityStatus {
	Ok,
	UnknownError,
	Drop,
	CancelledUser,
	NoAnswer,
	BReject,
	TaskTimeout,
	JobDurationExceeded;

	public static RetainabilityStatus fromValue(CallDirection direction, Integer value){
		if (value == null) return null;
		int integerValue = value;
		// Any direction other than Moc, including null, uses the shorter table below.
		if (direction == CallDirection.Moc){
			switch (integerValue){
				case 99: return null;
				case 101: return JobDurationExceeded;
				case 0: return Ok;
				case 1: return UnknownError;
				case 2: return Drop;
				case 3: return CancelledUser;
				case 4: return NoAnswer;
				case 5: return BReject;
				case 6: return TaskTimeout;
			}
			throw new IllegalStateException("Unknown MOCRetainabilityStatus parcel value " + integerValue);
		} else {
			// This table has no codes 4 and 5, so fromValue(Mtc, 4) throws, even though 4 means
			// NoAnswer for Moc.
			switch (integerValue){
				case 99: return null;
				case 101: return JobDurationExceeded;
				case 0: return Ok;
				case 1: return UnknownError;
				case 2: return Drop;
				case 3: return CancelledUser;
				case 6: return TaskTimeout;
			}
			throw new IllegalStateException("Unknown MTCRetainabilityStatus parcel value " + integerValue);
		}
	}

	public static int toValue(CallDirection direction, RetainabilityStatus accessStatus){
		if (accessStatus == null) return 99;
		if (direction == CallDirection.Moc){
			switch (accessStatus){
				case Ok: return 0;
				case UnknownError: return 1;
				case Drop: return 2;
				case CancelledUser: return 3;
				case NoAnswer: return 4;
				case BReject: return 5;
				case TaskTimeout: return 6;
				case JobDurationExceeded: return 101;
				// The switch covers all eight constants, so default is reached only if a constant
				// is added without a case.
				default: return 99;
			}
		} else {
			switch (accessStatus){
				case Ok: return 0;
				case UnknownError: return 1;
				case Drop: return 2;
				case CancelledUser: return 3;
				case TaskTimeout: return 6;
				case JobDurationExceeded: return 101;
				// NoAnswer and BReject land here: toValue(Mtc, BReject) gives 99, which fromValue
				// then reads back as null.
				default: return 99;
			}
		}
	}

	@Override
	public String toString(){
		switch (this){
			case Ok: return "OK";
			case UnknownError: return "Unknown error";
			case Drop: return "Drop";
			case CancelledUser: return "Cancelled by user";
			case NoAnswer: return "No answer";
			case BReject: return "B Reject";
			case TaskTimeout: return "Task timeout";
			case JobDurationExceeded: return "Job duration exceeded";
		}
		return "";
	}
}
