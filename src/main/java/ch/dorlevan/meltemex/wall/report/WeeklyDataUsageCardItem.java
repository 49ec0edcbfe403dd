package ch.dorlevan.meltemex.wall.report;

import ch.dorlevan.meltemex.wall.logic.CardType;

public class WeeklyDataUsageCardItem extends CardItem {
    public final Integer day;
    public final Integer daysInCycle;
    public final Long consumedWeek;
    public final Long consumedUntilNow;
    public final Long dataPlan;

    public WeeklyDataUsageCardItem(final int cardId, final long createdAt, final Integer day, final Integer daysInCycle, final Long consumedWeek, final Long consumedUntilNow, final Long dataPlan) {
        super(cardId, createdAt);
        this.day = day;
        this.daysInCycle = daysInCycle;
        this.consumedWeek = consumedWeek;
        this.consumedUntilNow = consumedUntilNow;
        this.dataPlan = dataPlan;
    }

    @Override
    public CardType getType() {
        return CardType.WeeklyDataUsage;
    }

    public Integer getDay() {
        return this.day;
    }

    public Integer getDaysInCycle() {
        return this.daysInCycle;
    }

    public Long getConsumedWeek() {
        return this.consumedWeek;
    }

    public Long getConsumedUntilNow() {
        return this.consumedUntilNow;
    }

    public Long getDataPlan() {
        return this.dataPlan;
    }

}
