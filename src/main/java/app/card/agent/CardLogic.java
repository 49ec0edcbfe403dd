package app.card.agent;

/**
 * CardAgent registers subclasses that also implement EventListener, PeriodicCard, or both.
 */
public abstract class CardLogic {
    /**
     * Receiver of the reports produced by a card logic.
     */
    public interface CardLogicListener {


    }

    /**
     * A false value drops that logic's reports in CardReportSender.
     */
    public abstract boolean isAvailable();

    /**
     * Executes the logic in question.
     *
     * @param sender Reference to be notified by state changes.
     */
    public abstract void execute(
            CardLogicListener sender);

    /**
     * event is null when the trigger is PERIODIC.
     */
    public abstract boolean meetsCriteria(
            CardEvent event,
            CardAgent.TriggerKind trigger);

    /**
     * Called when the criteria hasn't been met.
     */
    public final void skipUnmetCriteria() {
    }
}
