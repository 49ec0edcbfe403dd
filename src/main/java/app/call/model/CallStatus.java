/*
 * Translates access-status codes to enum constants and back, with a separate code table for each
 * call direction, and supplies display text. For codes in a direction's table, fromValue and
 * toValue are inverses, and 99 stands for null in both.
 */
package app.call.model;

public enum CallStatus {
	Ok,
	UnknownError,
	Fail,
	UserAbort,
	CancelAfterNoAlerting,
	BBusy,
	IncomingMissed,
	IncomingRejected,
	AccessTimeout,
	JobDurationExceeded,
	NoService;

    public static CallStatus fromValue(CallDirection direction, Integer value){
    	if (value == null) return null;
    	int integerValue = value;
    	// Only Moc selects this table; Mtc and a null direction both use the second one.
    	if (direction == CallDirection.Moc){
		    // Codes 3, 4 and 5 mean UserAbort, CancelAfterNoAlerting and BBusy here, but
		    // IncomingMissed, IncomingRejected and UserAbort in the Mtc table, so a code must
		    // always be read together with its direction.
		    switch (integerValue){
			    case 99: return null;
			    case 0: return Ok;
			    case 1: return UnknownError;
			    case 2: return Fail;
			    case 3: return UserAbort;
			    case 4: return CancelAfterNoAlerting;
			    case 5: return BBusy;
			    case 6: return AccessTimeout;
			    case 101: return JobDurationExceeded;
			    case 7: return NoService;
		    }
		    throw new IllegalStateException("Unknown MOCAccessStatus parcel value " + integerValue);
	    } else {
		    switch (integerValue){
			    case 99: return null;
			    case 0: return Ok;
			    case 1: return UnknownError;
			    case 2: return Fail;
			    case 3: return IncomingMissed;
			    case 4: return IncomingRejected;
			    case 5: return UserAbort;
			    case 6: return AccessTimeout;
			    case 101: return JobDurationExceeded;
			    case 7: return NoService;
		    }
		    throw new IllegalStateException("Unknown MTCAccessStatus parcel value " + integerValue);
	    }
    }

    public static int toValue(CallDirection direction, CallStatus accessStatus){
    	// A null status is written as 99, which is the code fromValue turns back into null.
    	if (accessStatus == null) return 99;
    	if (direction == CallDirection.Moc){
		    switch (accessStatus){
			    case JobDurationExceeded: return 101;
			    case Ok: return 0;
			    case UnknownError: return 1;
			    case Fail: return 2;
			    case UserAbort: return 3;
			    case CancelAfterNoAlerting: return 4;
			    case BBusy: return 5;
			    case AccessTimeout: return 6;
			    case NoService: return 7;
		    }
    	} else {
		    switch (accessStatus){
			    case JobDurationExceeded: return 101;
			    case Ok: return 0;
			    case UnknownError: return 1;
			    case Fail: return 2;
			    case IncomingMissed: return 3;
			    case IncomingRejected: return 4;
			    case UserAbort: return 5;
			    case AccessTimeout: return 6;
			    case NoService: return 7;
		    }

    	}
	    // Reached when the status has no code for the direction: toValue(Mtc, BBusy) falls through
	    // to 99, and fromValue(Mtc, 99) then returns null, so the status is lost on a round trip.
	    return 99;
    }

	@Override
	public String toString(){
		switch (this){
			case Ok: return "OK";
			case UnknownError: return "Unknown error";
			case Fail: return "Fail";
			case UserAbort: return "User abort";
			case CancelAfterNoAlerting: return "Cancelled by user after no alerting";
			case BBusy: return "B Busy";
			case IncomingMissed: return "Incomming missed";
			case IncomingRejected: return "Incomming rejected";
			case AccessTimeout: return "Access timeout";
			case JobDurationExceeded: return "Job duration exceeded";
			case NoService: return "No service";
		}
		return "";
	}
}
