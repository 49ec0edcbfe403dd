/*
 * Holds consumed data, plan size, cycle day counts and a data threshold for a data plan threshold
 * card, all boxed, final and possibly null. getType returns DataPlanThreshold; none of these
 * fields affect equality.
 */
package ch.dorlevan.meltemex.wall.report;

import ch.dorlevan.meltemex.wall.logic.CardType;

public class DataPlanThresholdItem extends CardItem {
    public final Long dataConsumed;
    public final Long monthlyDataPlan;
    public final Integer daysLeftFromCycle;
    public final Integer daysInCycle;
    public final Long dataThreshold;

    /**
     * Takes seven arguments; daysLeftFromCycle and daysInCycle are both Integer, so swapping them
     * compiles without error, as does mixing up the three Long values.
     */
    public DataPlanThresholdItem(final int cardId, final long createdAt, final Long dataConsumed, final Long monthlyDataPlan, final Integer daysLeftFromCycle, final Integer daysInCycle, final Long dataThreshold) {
        super(cardId, createdAt);
        this.dataConsumed = dataConsumed;
        this.monthlyDataPlan = monthlyDataPlan;
        this.daysLeftFromCycle = daysLeftFromCycle;
        this.daysInCycle = daysInCycle;
        this.dataThreshold = dataThreshold;
    }

    @Override
    public CardType getType() {
        return CardType.DataPlanThreshold;
    }

    public Long getDataConsumed() {
        return this.dataConsumed;
    }

    public Long getDataThreshold() {
        return this.dataThreshold;
    }

    public Integer getDaysInCycle() {
        return this.daysInCycle;
    }

    public Integer getDaysLeftFromCycle() {
        return this.daysLeftFromCycle;
    }

    public Long getMonthlyDataPlan() {
        return this.monthlyDataPlan;
    }

}
