/*
 * Card details asking for a data plan to be configured: a card id plus a string IMSI column, both
 * read and written through the static column keys.
 */
package ch.dorlevan.meltemex.wall.persistence.entity.card;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

public class ConfigureDataPlanEntity extends Entity {

	@Column(name = "card_id", type = Column.Type.Integer, id = true)
	public static final Object CARD_ID = new Object();
	@Column(name = "imsi", type = Column.Type.String)
	public static final Object IMSI = new Object();

	public Integer getCardId() {
		return (Integer) get(CARD_ID);
	}

	public String getIMSI() {
		return (String) get(IMSI);
	}

	public void setCardId(Integer cardId) {
		set(CARD_ID, cardId);
	}

	public void setIMSI(String imsi) {
		set(IMSI, imsi);
	}
}
