package ch.dorlevan.meltemex.wall.persistence.entity.card;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * Detail row of a weekly data usage card, keyed by card_id.
 */
public class WeeklyDataUsageEntity extends Entity {

	@Column(name = "card_id", type = Column.Type.Integer, id = true)
	public static final Object CARD_ID = new Object();

	@Column(name = "day_in_cycle", type = Column.Type.Integer)
	public static final Object DAY_IN_CYCLE = new Object();

	@Column(name = "days_in_cycle", type = Column.Type.Integer)
	public static final Object DAYS_IN_CYCLE = new Object();

	@Column(name = "consumed_week", type = Column.Type.Long)
	public static final Object CONSUMED_WEEK = new Object();

	@Column(name = "consumed_until_now", type = Column.Type.Long)
	public static final Object CONSUMED_UNTIL_NOW = new Object();

	@Column(name = "data_plan", type = Column.Type.Long)
	public static final Object DATA_PLAN = new Object();

	public WeeklyDataUsageEntity() {
	}

	public Integer getCardId() {
		return (Integer) get(CARD_ID);
	}

	public Long getConsumedUntilNow() {
		return (Long) get(CONSUMED_UNTIL_NOW);
	}

	public Long getConsumedWeek() {
		return (Long) get(CONSUMED_WEEK);
	}

	public Long getDataPlan() {
		return (Long) get(DATA_PLAN);
	}

	public Integer getDayInCycle() {
		return (Integer) get(DAY_IN_CYCLE);
	}

	public Integer getDaysInCycle() {
		return (Integer) get(DAYS_IN_CYCLE);
	}

	public void setCardId(Integer cardId) {
		set(CARD_ID, cardId);
	}

	public void setConsumedUntilNow(Long consumedUntilNow) {
		set(CONSUMED_UNTIL_NOW, consumedUntilNow);
	}

	public void setConsumedWeek(Long consumedWeek) {
		set(CONSUMED_WEEK, consumedWeek);
	}

	public void setDataPlan(Long dataPlan) {
		set(DATA_PLAN, dataPlan);
	}

	public void setDayInCycle(Integer dayInCycle) {
		set(DAY_IN_CYCLE, dayInCycle);
	}

	public void setDaysInCycle(Integer daysInCycle) {
		set(DAYS_IN_CYCLE, daysInCycle);
	}
}
