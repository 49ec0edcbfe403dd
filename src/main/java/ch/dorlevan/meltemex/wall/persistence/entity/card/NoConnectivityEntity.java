package ch.dorlevan.meltemex.wall.persistence.entity.card;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * Detail row of a no-connectivity card, keyed by card_id. The period is in milliseconds.
 */
public class NoConnectivityEntity extends Entity {

	@Column(name = "card_id", type = Column.Type.Integer, id = true)
	public static final Object CARD_ID = new Object();

	@Column(name = "period", type = Column.Type.Integer)
	public static final Object PERIOD = new Object();

	public NoConnectivityEntity() {
	}

	public Integer getCardId() {
		return (Integer) get(CARD_ID);
	}

	public Integer getPeriod() {
		return (Integer) get(PERIOD);
	}

	public void setCardId(Integer cardId) {
		set(CARD_ID, cardId);
	}

	public void setPeriod(Integer period) {
		set(PERIOD, period);
	}
}
