/*
 * Card details describing the configured data plan: its size in bytes as a Long and its first day
 * as an Integer, keyed by card id.
 */
package ch.dorlevan.meltemex.wall.persistence.entity.card;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

public class DataPlanInformationEntity extends Entity {

	@Column(name = "card_id", type = Column.Type.Integer, id = true)
	public static final Object CARD_ID = new Object();

	@Column(name = "monthly_plan_bytes", type = Column.Type.Long)
	public static final Object MONTHLY_PLAN_BYTES = new Object();

	/**
	 * The key MONTHLY_PLAN_FIRST_DAY maps to the column monthly_plan_day, which
	 * getMonthlyPlanFirstDay and setMonthlyPlanFirstDay read and write.
	 */
	@Column(name = "monthly_plan_day", type = Column.Type.Integer)
	public static final Object MONTHLY_PLAN_FIRST_DAY = new Object();

	public DataPlanInformationEntity() {
	}

	public Integer getCardId() {
		return (Integer) get(CARD_ID);
	}

	public Long getMonthlyPlanBytes() {
		return (Long) get(MONTHLY_PLAN_BYTES);
	}

	public Integer getMonthlyPlanFirstDay() {
		return (Integer) get(MONTHLY_PLAN_FIRST_DAY);
	}

	public void setCardId(Integer cardId) {
		set(CARD_ID, cardId);
	}

	public void setMonthlyPlanBytes(Long monthlyPlanBytes) {
		set(MONTHLY_PLAN_BYTES, monthlyPlanBytes);
	}

	public void setMonthlyPlanFirstDay(Integer monthlyPlanFirstDay) {
		set(MONTHLY_PLAN_FIRST_DAY, monthlyPlanFirstDay);
	}
}
