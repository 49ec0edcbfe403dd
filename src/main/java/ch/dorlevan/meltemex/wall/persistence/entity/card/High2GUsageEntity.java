package ch.dorlevan.meltemex.wall.persistence.entity.card;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * Detail row of a high 2G usage card, keyed by card_id.
 */
public class High2GUsageEntity extends Entity {

	@Column(name = "card_id", type = Column.Type.Integer, id = true)
	public static final Object CARD_ID = new Object();

	@Column(name = "seconds2g", type = Column.Type.Long)
	public static final Object SECONDS2G = new Object();

	@Column(name = "seconds3g", type = Column.Type.Long)
	public static final Object SECONDS3G = new Object();

	@Column(name = "seconds4g", type = Column.Type.Long)
	public static final Object SECONDS4G = new Object();

	@Column(name = "timeframe", type = Column.Type.Long)
	public static final Object TIMEFRAME = new Object();

	public High2GUsageEntity() {
	}

	public Integer getCardId() {
		return (Integer) get(CARD_ID);
	}

	public Long getSeconds2G() {
		return (Long) get(SECONDS2G);
	}

	public Long getSeconds3G() {
		return (Long) get(SECONDS3G);
	}

	public Long getSeconds4G() {
		return (Long) get(SECONDS4G);
	}

	public Long getTimeframe() {
		return (Long) get(TIMEFRAME);
	}

	public void setCardId(Integer cardId) {
		set(CARD_ID, cardId);
	}

	public void setSeconds2G(Long seconds2G) {
		set(SECONDS2G, seconds2G);
	}

	public void setSeconds3G(Long seconds3G) {
		set(SECONDS3G, seconds3G);
	}

	public void setSeconds4G(Long seconds4G) {
		set(SECONDS4G, seconds4G);
	}

	public void setTimeframe(Long timeframe) {
		set(TIMEFRAME, timeframe);
	}
}
