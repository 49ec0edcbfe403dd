/*
 * Report item for a no-connectivity card holding a nullable period Integer; getType returns
 * NoConnectivity, and equality uses only id and timestamp.
 */
package ch.dorlevan.meltemex.wall.report;

import ch.dorlevan.meltemex.wall.logic.CardType;

public class NoConnectivityCardItem extends CardItem {
    public final Integer period;

    public NoConnectivityCardItem(final int cardId, final long createdAt, final Integer period) {
        super(cardId, createdAt);
        this.period = period;
    }

    @Override
    public CardType getType() {
        return CardType.NoConnectivity;
    }

    public Integer getPeriod() {
        return this.period;
    }

}
