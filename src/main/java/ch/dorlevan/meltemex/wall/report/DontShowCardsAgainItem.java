package ch.dorlevan.meltemex.wall.report;

import ch.dorlevan.meltemex.wall.logic.CardType;

public class DontShowCardsAgainItem extends CardItem {

    public DontShowCardsAgainItem(final int cardId, final long createdAt) {
        super(cardId, createdAt);
    }

    @Override
    public CardType getType() {
        return CardType.DontShowCardsAgain;
    }

}
