package app.events;

import java.util.HashMap;

/**
 *  Encapsulates the details of an internal event to the application. The type
 *  is an enum and the payload a hash map.
 */

public class EventData
{
	public Enum<?> type;
	public HashMap<String, Object> payload;

	public EventData(Enum<?> type)
	{
		this.type = type;
		// The payload starts empty and is never null after construction.
		this.payload = new HashMap<String, Object>();
	}
}
