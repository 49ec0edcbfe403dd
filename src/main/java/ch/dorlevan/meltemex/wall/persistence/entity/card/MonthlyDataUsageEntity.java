package ch.dorlevan.meltemex.wall.persistence.entity.card;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * Detail row of a monthly data usage card, keyed by card_id.
 */
public class MonthlyDataUsageEntity extends Entity {

	@Column(name = "card_id", type = Column.Type.Integer, id = true)
	public static final Object CARD_ID = new Object();

	@Column(name = "start", type = Column.Type.Long)
	public static final Object START = new Object();

	@Column(name = "end", type = Column.Type.Long)
	public static final Object END = new Object();

	@Column(name = "use_start", type = Column.Type.Boolean)
	public static final Object USE_START = new Object();

	@Column(name = "consumed", type = Column.Type.Long)
	public static final Object CONSUMED = new Object();

	@Column(name = "data_plan", type = Column.Type.Long)
	public static final Object DATA_PLAN = new Object();

	public MonthlyDataUsageEntity() {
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

	public Long getEnd() {
		return (Long) get(END);
	}

	public Long getStart() {
		return (Long) get(START);
	}

	public Boolean getUseStart() {
		return (Boolean) get(USE_START);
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

	public void setEnd(Long end) {
		set(END, end);
	}

	public void setStart(Long start) {
		set(START, start);
	}

	public void setUseStart(Boolean useStart) {
		set(USE_START, useStart);
	}
}
