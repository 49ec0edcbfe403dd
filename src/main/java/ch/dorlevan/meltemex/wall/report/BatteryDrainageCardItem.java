/*
 * Report item for a battery drainage card, holding initial and final battery levels and a period
 * as nullable Integers; getType is fixed to BatteryDrainage. Equality and hashing come from
 * CardItem, so these fields play no part.
 */
package ch.dorlevan.meltemex.wall.report;

import ch.dorlevan.meltemex.wall.logic.CardType;

public class BatteryDrainageCardItem extends CardItem {
    public final Integer initialBatteryLevel;
    public final Integer finalBatteryLevel;
    public final Integer period;
    /**
     * Always holds the same value as the inherited timestamp, because the constructor writes
     * createdAt to both.
     */
    public final long createdAt;

    public BatteryDrainageCardItem(final int cardId, final long createdAt, final Integer initialBatteryLevel, final Integer finalBatteryLevel, final Integer period) {
        super(cardId, createdAt);
        this.initialBatteryLevel = initialBatteryLevel;
        this.finalBatteryLevel = finalBatteryLevel;
        this.period = period;
        this.createdAt = createdAt;
    }

    @Override
    public CardType getType() {
        return CardType.BatteryDrainage;
    }

    public long getCreatedAt() {
        return this.createdAt;
    }

    public Integer getFinalBatteryLevel() {
        return this.finalBatteryLevel;
    }

    public Integer getInitialBatteryLevel() {
        return this.initialBatteryLevel;
    }

    public Integer getPeriod() {
        return this.period;
    }

}
