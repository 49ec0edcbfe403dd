/*
 * Card item for the AllCardsDisabled type; it adds no fields, so only its id and timestamp matter.
 */
package ch.dorlevan.meltemex.wall.report;

import ch.dorlevan.meltemex.wall.logic.CardType;

public class AllCardsDisabledCardItem extends CardItem {

    public AllCardsDisabledCardItem(final int cardId, final long createdAt) {
        super(cardId, createdAt);
    }

    @Override
    public CardType getType() {
        return CardType.AllCardsDisabled;
    }

}
