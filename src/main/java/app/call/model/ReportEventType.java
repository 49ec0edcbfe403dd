package app.call.model;

/**
 * Type of a stored report event. ReportEventHandler dispatches on the ordinal, and ReportEvent.getType
 * reads back the codes of toValue (ordinal + 1, Unknown 0).
 */
public enum ReportEventType {
	MemoryLow,
	BatteryDrainage,
	HighTemperature,
	CallFail,
	CallDrop,
	PdpFail,
	PdpDrop,
	LowStorageAvailable,
	DataPlanLimit,
	DataPlanThreshold,
	MemoryLowOut,
	Unknown;

	public static int toValue(ReportEventType type) {
		if (type == null || type == Unknown) return 0;
		return type.ordinal() + 1;
	}
}
