package ch.dorlevan.meltemex.wall.report;

import ch.dorlevan.meltemex.wall.logic.CardType;

public class DorteTorCardItem extends CardItem {

    public DorteTorCardItem(final int cardId, final long createdAt) {
        super(cardId, createdAt);
    }

    @Override
    public CardType getType() {
        return CardType.DorteTorInstalled;
    }

}
