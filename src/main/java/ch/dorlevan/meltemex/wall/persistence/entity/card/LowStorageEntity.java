package ch.dorlevan.meltemex.wall.persistence.entity.card;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * Detail row of a low-storage card, keyed by card_id. Storage sizes are in KB.
 */
public class LowStorageEntity extends Entity {

	@Column(name = "card_id", type = Column.Type.Integer, id = true)
	public static final Object CARD_ID = new Object();

	@Column(name = "free_storage", type = Column.Type.Long)
	public static final Object FREE_STORAGE = new Object();

	@Column(name = "total_storage", type = Column.Type.Long)
	public static final Object TOTAL_STORAGE = new Object();

	public LowStorageEntity() {
	}

	public Integer getCardId() {
		return (Integer) get(CARD_ID);
	}

	public Long getFreeStorage() {
		return (Long) get(FREE_STORAGE);
	}

	public Long getTotalStorage() {
		return (Long) get(TOTAL_STORAGE);
	}

	public void setCardId(Integer cardId) {
		set(CARD_ID, cardId);
	}

	public void setFreeStorage(Long freeStorage) {
		set(FREE_STORAGE, freeStorage);
	}

	public void setTotalStorage(Long totalStorage) {
		set(TOTAL_STORAGE, totalStorage);
	}
}
