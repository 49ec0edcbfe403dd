/*
 * Report item for data plan information: a plan size named in bytes and the plan's first day, both
 * nullable and stored unchanged. getType returns DataPlanInformation.
 */
package ch.dorlevan.meltemex.wall.report;

import ch.dorlevan.meltemex.wall.logic.CardType;

public class DataPlanInformationCardItem extends CardItem {
    public final Long monthlyPlanBytes;
    public final Integer monthlyPlanFirstDay;

    /**
     * monthlyPlanFirstDay gets no range check; any Integer, including null, is kept.
     */
    public DataPlanInformationCardItem(final int cardId, final long createdAt, final Long monthlyPlanBytes, final Integer monthlyPlanFirstDay) {
        super(cardId, createdAt);
        this.monthlyPlanBytes = monthlyPlanBytes;
        this.monthlyPlanFirstDay = monthlyPlanFirstDay;
    }

    @Override
    public CardType getType() {
        return CardType.DataPlanInformation;
    }

    public Long getMonthlyPlanBytes() {
        return this.monthlyPlanBytes;
    }

    public Integer getMonthlyPlanFirstDay() {
        return this.monthlyPlanFirstDay;
    }
}
