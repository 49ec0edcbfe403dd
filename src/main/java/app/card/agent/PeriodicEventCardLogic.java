package app.card.agent;

import app.monitor.WallManager;
import ch.dorlevan.meltemex.wall.logic.impl.DorteTorInstalledCardLogic;

public abstract class PeriodicEventCardLogic extends PeriodicCardLogic implements EventListener {

    public PeriodicEventCardLogic(WallManager.WallComponents environment) {
        super(environment);
    }


    /**
     * Checks if the event type is one of the trigger events of {@link DorteTorInstalledCardLogic}.
     *
     * @param type the event in question.
     * @return true when the card listens to the event.
     */
    @Override
    final public boolean listensTo(
            EventType type) {
        // Every subclass matches DorteTorInstalledCardLogic.triggerEvents, regardless of its own
        // getEventTypes. The method is final.
        return DorteTorInstalledCardLogic.triggerEvents.contains(type);
    }
}
