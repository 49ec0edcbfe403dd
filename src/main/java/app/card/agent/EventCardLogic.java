/*
 * Base for event-driven logics: a type matches when getEventTypes contains it.
 */
package app.card.agent;

public abstract class EventCardLogic extends CardLogic implements EventListener {

    @Override
    final public boolean listensTo(
            EventType type) {
        return getEventTypes().contains(type);
    }
}
