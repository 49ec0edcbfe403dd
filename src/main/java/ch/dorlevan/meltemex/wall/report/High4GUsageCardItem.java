/*
 * Report item for a high 4G usage card with seconds on 2G, 3G and 4G and a timeframe held as
 * primitive longs that are never null. getType returns High4GUsage.
 */
package ch.dorlevan.meltemex.wall.report;

import ch.dorlevan.meltemex.wall.logic.CardType;

public class High4GUsageCardItem extends CardItem {
    public final long seconds2G;
    public final long seconds3G;
    public final long seconds4G;
    public final long timeframe;

    public High4GUsageCardItem(final int cardId, final long createdAt, final long seconds2G, final long seconds3G, final long seconds4G, final long timeframe) {
        super(cardId, createdAt);
        this.seconds2G = seconds2G;
        this.seconds3G = seconds3G;
        this.seconds4G = seconds4G;
        this.timeframe = timeframe;
    }

    @Override
    public CardType getType() {
        return CardType.High4GUsage;
    }

    /**
     * Each call autoboxes the primitive to Long, so compare results with equals rather than ==.
     */
    public Long getSeconds2G() {
        return this.seconds2G;
    }

    public Long getSeconds3G() {
        return this.seconds3G;
    }

    public Long getSeconds4G() {
        return this.seconds4G;
    }

    public Long getTimeframe() {
        return this.timeframe;
    }

}
