/*
 * Stores nothing per card for the 4G speed-test suggestion type. removeSuggestions deletes every
 * card of that type through mainLogic's card cache.
 */
package ch.dorlevan.meltemex.wall.persistence.logic.card;

import ch.dorlevan.meltemex.wall.logic.CardType;
import ch.dorlevan.meltemex.wall.persistence.entity.card.CardEntity;

public class SpeedTestSuggestion4gDBLogic extends CardDBLogic {

    public SpeedTestSuggestion4gDBLogic(final MainDBLogic mainLogic,
            final Delegate cardPersistor) {
        super(mainLogic, cardPersistor);
    }

    @Override
    public void saveCard(final int cardId) {
        // Nothing card-specific to store for this card type.
    }

    /**
     * Gets all SuggestSpeedTest4G cards from mainLogic and deletes each through mainLogic.cardDao;
     * with no such cards, the loop does nothing.
     */
    public void removeSuggestions() {
        for(final CardEntity card : mainLogic.getCardsOfType(CardType.SuggestSpeedTest4G)) {
            mainLogic.cardDao.deleteById(card);
        }
    }
}
