package ch.dorlevan.meltemex.wall.persistence.entity.card;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * Detail row of a data plan threshold card, keyed by card_id.
 */
public class DataPlanThresholdEntity extends Entity {

	@Column(name = "card_id", type = Column.Type.Integer, id = true)
	public static final Object CARD_ID = new Object();

	@Column(name = "data_consumed", type = Column.Type.Long)
	public static final Object DATA_CONSUMED = new Object();

	@Column(name = "total_monthly_data_plan", type = Column.Type.Long)
	public static final Object MONTHLY_DATA_PLAN = new Object();

	@Column(name = "days_left_from_cycle", type = Column.Type.Integer)
	public static final Object DAYS_LEFT_FROM_CYCLE = new Object();

	@Column(name = "days_in_cycle", type = Column.Type.Integer)
	public static final Object DAYS_IN_CYCLE = new Object();

	@Column(name = "data_threshold", type = Column.Type.Long)
	public static final Object DATA_THRESHOLD = new Object();

	public DataPlanThresholdEntity() {
	}

	public Integer getCardId() {
		return (Integer) get(CARD_ID);
	}

	public Long getDataConsumed() {
		return (Long) get(DATA_CONSUMED);
	}

	public Long getDataThreshold() {
		return (Long) get(DATA_THRESHOLD);
	}

	public Integer getDaysInCycle() {
		return (Integer) get(DAYS_IN_CYCLE);
	}

	public Integer getDaysLeftFromCycle() {
		return (Integer) get(DAYS_LEFT_FROM_CYCLE);
	}

	public Long getMonthlyDataPlan() {
		return (Long) get(MONTHLY_DATA_PLAN);
	}

	public void setCardId(Integer cardId) {
		set(CARD_ID, cardId);
	}

	public void setDataConsumed(Long dataConsumed) {
		set(DATA_CONSUMED, dataConsumed);
	}

	public void setDataThreshold(Long dataThreshold) {
		set(DATA_THRESHOLD, dataThreshold);
	}

	public void setDaysInCycle(Integer daysInCycle) {
		set(DAYS_IN_CYCLE, daysInCycle);
	}

	public void setDaysLeftFromCycle(Integer daysLeftFromCycle) {
		set(DAYS_LEFT_FROM_CYCLE, daysLeftFromCycle);
	}

	public void setMonthlyDataPlan(Long monthlyDataPlan) {
		set(MONTHLY_DATA_PLAN, monthlyDataPlan);
	}
}
