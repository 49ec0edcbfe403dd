package app.card.agent;

import android.os.Bundle;

/**
 * An event dispatched to the card logics.
 */
public class CardEvent {

    public final EventType type;
    /**
     * Neither field is checked for null. The agent reads only type.
     */
    public final Bundle extras;

    /**
     * Constructor. Specifies the type of event triggered.
     */
    public CardEvent(
            EventType type,
            Bundle extras) {
        this.type = type;
        this.extras = extras;
    }
}
