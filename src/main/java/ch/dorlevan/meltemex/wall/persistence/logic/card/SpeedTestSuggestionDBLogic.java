package ch.dorlevan.meltemex.wall.persistence.logic.card;

/**
 * This card type keeps no rows of its own, so saveCard stores nothing.
 */
public final class SpeedTestSuggestionDBLogic extends CardDBLogic {

    public SpeedTestSuggestionDBLogic(final MainDBLogic mainLogic,
            final Delegate cardPersistor) {
        super(mainLogic, cardPersistor);
    }

    @Override
    public void saveCard(final int cardId) {
        // Nothing card-specific to store for this card type.
    }
}
