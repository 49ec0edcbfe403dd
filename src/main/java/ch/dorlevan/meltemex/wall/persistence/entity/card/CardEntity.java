/*
 * Base card row holding id, type, visibility and click flags, and a timestamp. The type is kept as
 * the integer from CardType.getValue and turned back with CardType.fromInt, so setType needs a
 * non-null type.
 */
package ch.dorlevan.meltemex.wall.persistence.entity.card;

import ch.dorlevan.meltemex.wall.logic.CardType;
import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

public class CardEntity extends Entity {

	@Column(name = "card_id", type = Column.Type.Integer, id = true)
	public static final Object CARD_ID = new Object();
	@Column(name = "type", type = Column.Type.Integer)
	public static final Object TYPE = new Object();
	@Column(name = "visible", type = Column.Type.Boolean)
	public static final Object VISIBLE = new Object();
	/**
	 * Boolean here, unlike the Integer clicked column in CardTypeEntity.
	 */
	@Column(name = "clicked", type = Column.Type.Boolean)
	public static final Object CLICKED = new Object();
	@Column(name = "timestamp", type = Column.Type.Long)
	public static final Object TIMESTAMP = new Object();

	public CardEntity() {
	}

	public Integer getCardId() {
		return (Integer) get(CARD_ID);
	}

	public Boolean getClicked() {
		return (Boolean) get(CLICKED);
	}

	public Long getTimestamp() {
		return (Long) get(TIMESTAMP);
	}

	public CardType getType() {
		Integer tmp = (Integer) get(TYPE);
		return CardType.fromInt(tmp);
	}

	public Boolean getVisible() {
		return (Boolean) get(VISIBLE);
	}

	public void setCardId(Integer cardId) {
		set(CARD_ID, cardId);
	}

	public void setClicked(Boolean clicked) {
		set(CLICKED, clicked);
	}

	public void setTimestamp(Long timestamp) {
		set(TIMESTAMP, timestamp);
	}

	/**
	 * Stores getValue() so the row holds an integer, matching the Integer type declared for the
	 * TYPE column.
	 */
	public void setType(CardType type) {
		set(TYPE, type.getValue());
	}

	public void setVisible(Boolean visible) {
		set(VISIBLE, visible);
	}
}
