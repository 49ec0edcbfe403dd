/*
 * Card item for the ConfigureDataPlan type with no fields beyond id and timestamp.
 */
package ch.dorlevan.meltemex.wall.report;

import ch.dorlevan.meltemex.wall.logic.CardType;

public class ConfigureDataPlanCardItem extends CardItem {

    public ConfigureDataPlanCardItem(final int cardId, final long createdAt) {
        super(cardId, createdAt);
    }

    @Override
    public CardType getType() {
        return CardType.ConfigureDataPlan;
    }
}
