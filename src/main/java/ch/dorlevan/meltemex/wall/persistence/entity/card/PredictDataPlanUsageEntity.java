package ch.dorlevan.meltemex.wall.persistence.entity.card;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * Detail row of a data plan usage prediction card, keyed by card_id.
 */
public class PredictDataPlanUsageEntity extends Entity {

	@Column(name = "card_id", type = Column.Type.Integer, id = true)
	public static final Object CARD_ID = new Object();

	@Column(name = "start", type = Column.Type.Long)
	public static final Object START = new Object();

	@Column(name = "consumed", type = Column.Type.Long)
	public static final Object CONSUMED = new Object();

	@Column(name = "data_plan", type = Column.Type.Long)
	public static final Object DATA_PLAN = new Object();

	@Column(name = "is_good_prediction", type = Column.Type.Boolean)
	public static final Object IS_GOOD_PREDICTION = new Object();

	@Column(name = "estimated_day", type = Column.Type.Long)
	public static final Object ESTIMATED_DAY = new Object();

	@Column(name = "estimated_consumption", type = Column.Type.Long)
	public static final Object ESTIMATED_CONSUMPTION = new Object();

	public PredictDataPlanUsageEntity() {
	}

	public Integer getCardId() {
		return (Integer) get(CARD_ID);
	}

	public Long getConsumed() {
		return (Long) get(CONSUMED);
	}

	public Long getDataPlan() {
		return (Long) get(DATA_PLAN);
	}

	public Long getEstimatedConsumption() {
		return (Long) get(ESTIMATED_CONSUMPTION);
	}

	public Long getEstimatedDay() {
		return (Long) get(ESTIMATED_DAY);
	}

	public Boolean getIsGoodPrediction() {
		return (Boolean) get(IS_GOOD_PREDICTION);
	}

	public Long getStart() {
		return (Long) get(START);
	}

	public void setCardId(Integer cardId) {
		set(CARD_ID, cardId);
	}

	public void setConsumed(Long consumed) {
		set(CONSUMED, consumed);
	}

	public void setDataPlan(Long dataPlan) {
		set(DATA_PLAN, dataPlan);
	}

	public void setEstimatedConsumption(Long estimatedConsumption) {
		set(ESTIMATED_CONSUMPTION, estimatedConsumption);
	}

	public void setEstimatedDay(Long estimatedDay) {
		set(ESTIMATED_DAY, estimatedDay);
	}

	public void setIsGoodPrediction(Boolean isGoodPrediction) {
		set(IS_GOOD_PREDICTION, isGoodPrediction);
	}

	public void setStart(Long start) {
		set(START, start);
	}
}
