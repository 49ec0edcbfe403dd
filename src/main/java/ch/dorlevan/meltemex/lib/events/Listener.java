package ch.dorlevan.meltemex.lib.events;

/**
 * Marker type of every listener that an EventDispatcher holds. Each dispatcher casts it to its own
 * listener class.
 */
public interface Listener {
}
