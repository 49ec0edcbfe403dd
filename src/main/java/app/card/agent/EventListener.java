package app.card.agent;

import java.util.List;

public interface EventListener {
    /**
     * Gets the set of {@link app.card.agent.EventType} to be associated with the logics.
     *
     * @return  The set of event types associated to the logic.
     */
    List<EventType> getEventTypes();

    /**
     * CardAgent calls this for each event to choose which registered logics to run.
     */
    boolean listensTo(EventType type);
}
