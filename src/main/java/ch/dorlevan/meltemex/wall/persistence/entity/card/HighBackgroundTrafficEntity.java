package ch.dorlevan.meltemex.wall.persistence.entity.card;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * Detail row of a high background traffic card, keyed by card_id.
 */
public class HighBackgroundTrafficEntity extends Entity {

	@Column(name = "card_id", type = Column.Type.Integer, id = true)
	public static final Object CARD_ID = new Object();

	@Column(name = "app_name", type = Column.Type.String)
	public static final Object APP_NAME = new Object();

	@Column(name = "background_traffic_consumed", type = Column.Type.Long)
	public static final Object BACKGROUND_TRAFFIC_CONSUMED = new Object();

	@Column(name = "seconds_in_foreground", type = Column.Type.Long)
	public static final Object SECONDS_IN_FOREGROUND = new Object();

	@Column(name = "time_frame", type = Column.Type.Long)
	public static final Object TIME_FRAME = new Object();

	@Column(name = "data_plan", type = Column.Type.Long)
	public static final Object DATA_PLAN = new Object();

	public HighBackgroundTrafficEntity() {
	}

	public String getAppName() {
		return (String) get(APP_NAME);
	}

	public Long getBackgroundTrafficConsumed() {
		return (Long) get(BACKGROUND_TRAFFIC_CONSUMED);
	}

	public Integer getCardId() {
		return (Integer) get(CARD_ID);
	}

	public Long getDataPlan() {
		return (Long) get(DATA_PLAN);
	}

	public Long getSecondsInForeground() {
		return (Long) get(SECONDS_IN_FOREGROUND);
	}

	public Long getTimeFrame() {
		return (Long) get(TIME_FRAME);
	}

	public void setAppName(String appName) {
		set(APP_NAME, appName);
	}

	public void setBackgroundTrafficConsumed(Long backgroundTrafficConsumed) {
		set(BACKGROUND_TRAFFIC_CONSUMED, backgroundTrafficConsumed);
	}

	public void setCardId(Integer cardId) {
		set(CARD_ID, cardId);
	}

	public void setDataPlan(Long dataPlan) {
		set(DATA_PLAN, dataPlan);
	}

	public void setSecondsInForeground(Long secondsInForeground) {
		set(SECONDS_IN_FOREGROUND, secondsInForeground);
	}

	public void setTimeFrame(Long timeFrame) {
		set(TIME_FRAME, timeFrame);
	}
}
