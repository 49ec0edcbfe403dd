/*
 * Service-level event of one ServiceEventType, whose toString is that type's label; startTime and
 * endTime start out null.
 */
package app.events;

public class ServiceEvent extends EventInfo {
	
	public final ServiceEventType type;
	public Long startTime = null;
	public Long endTime = null;
	
	public ServiceEvent(long timestamp, ServiceEventType type, boolean updateMobileLocation) {
		super(timestamp, null, null, false, updateMobileLocation);
		this.type = type;
	}

    public String toString() {
        return this.type.toString();
    }
}
