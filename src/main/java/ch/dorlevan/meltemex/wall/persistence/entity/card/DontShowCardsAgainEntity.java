package ch.dorlevan.meltemex.wall.persistence.entity.card;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * Detail row of a "don't show cards again" card; it holds the key only.
 */
public class DontShowCardsAgainEntity extends Entity {

	@Column(name = "card_id", type = Column.Type.Integer, id = true)
	public static final Object CARD_ID = new Object();

	public DontShowCardsAgainEntity() {
	}

	public Integer getCardId() {
		return (Integer) get(CARD_ID);
	}

	public void setCardId(Integer cardId) {
		set(CARD_ID, cardId);
	}
}
