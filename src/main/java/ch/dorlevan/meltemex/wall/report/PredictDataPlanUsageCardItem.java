/*
 * Report item for a predicted data plan usage card: consumed data, start, plan size, a prediction
 * flag, an estimated day and an estimated consumption, all nullable and stored unchanged. getType
 * returns PredictDataPlanUsage, and equality rests on id and timestamp only.
 */
package ch.dorlevan.meltemex.wall.report;

import ch.dorlevan.meltemex.wall.logic.CardType;

public class PredictDataPlanUsageCardItem extends CardItem {
    public final Long consumed;
    public final Long start;
    public final Long dataPlan;
    public final Boolean isGoodPrediction;
    public final Long estimatedDay;
    public final Long estimatedConsumption;

    /**
     * Three Long parameters come before the Boolean and two after it; only their order tells
     * consumed, start and dataPlan apart.
     */
    public PredictDataPlanUsageCardItem(final int cardId, final long createdAt, final Long consumed, final Long start, final Long dataPlan, final Boolean isGoodPrediction, final Long estimatedDay, final Long estimatedConsumption) {
        super(cardId, createdAt);
        this.consumed = consumed;
        this.start = start;
        this.dataPlan = dataPlan;
        this.isGoodPrediction = isGoodPrediction;
        this.estimatedDay = estimatedDay;
        this.estimatedConsumption = estimatedConsumption;
    }

    @Override
    public CardType getType() {
        return CardType.PredictDataPlanUsage;
    }

    public Long getConsumed() {
        return this.consumed;
    }

    public Long getDataPlan() {
        return this.dataPlan;
    }

    public Long getEstimatedConsumption() {
        return this.estimatedConsumption;
    }

    public Long getEstimatedDay() {
        return this.estimatedDay;
    }

    /**
     * May return null; using it directly as a condition would throw on unboxing.
     */
    public Boolean getIsGoodPrediction() {
        return this.isGoodPrediction;
    }

    public Long getStart() {
        return this.start;
    }

}
