/*
 * Carries one event: its enum type plus a map of named extra values, where put adds a key or
 * overwrites it.
 */
package app.eventbus;

import java.util.HashMap;

public class EventData {
    public Enum<?> type;
    public HashMap<String, Object> extras;

    public EventData(Enum<?> type) {
        this.type = type;
        extras = new HashMap<String, Object>();
    }

    public void put(String key, Object value) {
        extras.put(key, value);
    }
}
