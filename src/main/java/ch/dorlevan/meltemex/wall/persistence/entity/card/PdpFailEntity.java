package ch.dorlevan.meltemex.wall.persistence.entity.card;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * Detail row of a PDP fail card, keyed by card_id.
 */
public class PdpFailEntity extends Entity {

	@Column(name = "card_id", type = Column.Type.Integer, id = true)
	public static final Object CARD_ID = new Object();

	@Column(name = "reason", type = Column.Type.String)
	public static final Object REASON = new Object();

	@Column(name = "process", type = Column.Type.String)
	public static final Object PROCESS = new Object();

	public PdpFailEntity() {
	}

	public Integer getCardId() {
		return (Integer) get(CARD_ID);
	}

	public String getProcess() {
		return (String) get(PROCESS);
	}

	public String getReason() {
		return (String) get(REASON);
	}

	public void setCardId(Integer cardId) {
		set(CARD_ID, cardId);
	}

	public void setProcess(String process) {
		set(PROCESS, process);
	}

	public void setReason(String reason) {
		set(REASON, reason);
	}
}
