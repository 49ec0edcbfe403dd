/*
 * Report item for monthly data usage: start and end values, a useStart flag, consumed data and the
 * data plan, all kept as given. getType returns MonthlyDataUsage, and equality ignores these
 * fields.
 */
package ch.dorlevan.meltemex.wall.report;

import ch.dorlevan.meltemex.wall.logic.CardType;

public class MonthlyDataUsageCardItem extends CardItem {
    public final Long start;
    public final Long end;
    /**
     * Boolean, not boolean, so it can be null; testing it directly in a condition would throw
     * NullPointerException on unboxing.
     */
    public final Boolean useStart;
    public final Long consumed;
    public final Long dataPlan;

    public MonthlyDataUsageCardItem(final int cardId, final long createdAt, final Long start, final Long end, final Boolean useStart, final Long consumed, final Long dataPlan) {
        super(cardId, createdAt);
        this.start = start;
        this.end = end;
        this.useStart = useStart;
        this.consumed = consumed;
        this.dataPlan = dataPlan;
    }

    @Override
    public CardType getType() {
        return CardType.MonthlyDataUsage;
    }

    public Long getConsumed() {
        return this.consumed;
    }

    public Long getDataPlan() {
        return this.dataPlan;
    }

    public Long getEnd() {
        return this.end;
    }

    public Long getStart() {
        return this.start;
    }

    public Boolean getUseStart() {
        return this.useStart;
    }

}
