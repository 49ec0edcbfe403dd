package app.call.model;

/**
 * What started a measurement session. toValue gives the code stored in the session, report and
 * log packet tables; fromValue reverses it and reads a null or unknown code as Unknown.
 */
public enum SessionTrigger {
	Passive,
	Manual,
	Onebutton,
	Scheduled,
	Sms,
	Feedback,
	Unknown;

	public static SessionTrigger fromValue(Integer value) {
		if (value == null) return Unknown;
		switch (value) {
			case 0: return Passive;
			case 1: return Manual;
			case 2: return Onebutton;
			case 3: return Scheduled;
			case 4: return Sms;
			case 5: return Feedback;
		}
		return Unknown;
	}

	public static int toValue(SessionTrigger trigger) {
		if (trigger == null) return 99;
		switch (trigger) {
			case Passive: return 0;
			case Manual: return 1;
			case Onebutton: return 2;
			case Scheduled: return 3;
			case Sms: return 4;
			case Feedback: return 5;
		}
		return 99;
	}

	public static String describe(SessionTrigger trigger) {
		return trigger == null ? "null" : trigger.name();
	}
}
