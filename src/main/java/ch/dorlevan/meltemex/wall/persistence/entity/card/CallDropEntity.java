/*
 * Card details for a dropped call: a string reason stored against the card id, read and written
 * through the CARD_ID and REASON keys passed to the base Entity.
 */
package ch.dorlevan.meltemex.wall.persistence.entity.card;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

public class CallDropEntity extends Entity {

	@Column(name = "card_id", type = Column.Type.Integer, id = true)
	public static final Object CARD_ID = new Object();
	@Column(name = "reason", type = Column.Type.String)
	public static final Object REASON = new Object();

	public CallDropEntity() {
	}

	public Integer getCardId() {
		return (Integer) get(CARD_ID);
	}

	public String getReason() {
		return (String) get(REASON);
	}

	public void setCardId(Integer cardId) {
		set(CARD_ID, cardId);
	}

	public void setReason(String reason) {
		set(REASON, reason);
	}
}
