/*
 * Card item for the SuggestSpeedTest4G type, with no fields beyond id and timestamp.
 */
package ch.dorlevan.meltemex.wall.report;

import ch.dorlevan.meltemex.wall.logic.CardType;

public class SpeedTestSuggestion4gCardItem extends CardItem {
    public SpeedTestSuggestion4gCardItem(final int cardId, final long createdAt) {
        super(cardId, createdAt);
    }

    @Override
    public CardType getType() {
        return CardType.SuggestSpeedTest4G;
    }
}
