package app.call.model;

/**
 * Task type of a report. The declaration order is the ordinal switch of Job(ResourceSpec); the
 * codes of toValue are the ones ReportTask.getType reads back.
 */
public enum ReportTaskType {
	Ftp,
	Ping,
	Http,
	HttpStreams,
	Browsing,
	MOCall,
	MTCall,
	Unknown,
	VideoStreaming,
	SmsA,
	SmsB,
	Udp;

	public static Integer toValue(ReportTaskType type) {
		if (type == null) return null;
		switch (type) {
			case Ftp: return 1;
			case Ping: return 2;
			case Http: return 3;
			case Browsing: return 4;
			case MOCall: return 5;
			case MTCall: return 6;
			case HttpStreams: return 7;
			case VideoStreaming: return 8;
			case SmsA: return 9;
			case SmsB: return 10;
			case Udp: return 11;
		}
		return 0;
	}
}
