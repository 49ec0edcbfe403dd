/*
 * Report item for a data plan alert, carrying consumed data, plan size and cycle day counts
 * exactly as passed in, with no checks between them. getType is fixed to DataPlanAlert, and
 * equality still rests on id and timestamp alone.
 */
package ch.dorlevan.meltemex.wall.report;

import ch.dorlevan.meltemex.wall.logic.CardType;

public class DataPlanAlertItem extends CardItem {
    public final Long dataConsumed;
    public final Long monthlyDataPlan;
    public final Integer daysLeftFromCycle;
    public final Integer daysInCycle;

    public DataPlanAlertItem(final int cardId, final long createdAt, final Long dataConsumed, final Long monthlyDataPlan, final Integer daysLeftFromCycle, final Integer daysInCycle) {
        super(cardId, createdAt);
        this.dataConsumed = dataConsumed;
        this.monthlyDataPlan = monthlyDataPlan;
        this.daysLeftFromCycle = daysLeftFromCycle;
        this.daysInCycle = daysInCycle;
    }

    @Override
    public CardType getType() {
        return CardType.DataPlanAlert;
    }

    /**
     * Getters return the stored boxed values, which may be null; unboxing one in arithmetic would
     * throw.
     */
    public Long getDataConsumed() {
        return this.dataConsumed;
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
