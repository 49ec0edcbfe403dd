package ch.dorlevan.meltemex.wall.persistence.entity.card;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * Detail row of a monthly most used app card, keyed by card_id.
 */
public class MonthlyMostUsedAppEntity extends Entity {

	@Column(name = "card_id", type = Column.Type.Integer, id = true)
	public static final Object CARD_ID = new Object();

	@Column(name = "app_name", type = Column.Type.String)
	public static final Object APP_NAME = new Object();

	@Column(name = "foreground_seconds", type = Column.Type.Integer)
	public static final Object FOREGROUND_SECONDS = new Object();

	@Column(name = "background_cellular_traffic", type = Column.Type.Long)
	public static final Object BACKGROUND_CELLULAR_TRAFFIC = new Object();

	@Column(name = "foreground_cellular_traffic", type = Column.Type.Long)
	public static final Object FOREGROUND_CELLULAR_TRAFFIC = new Object();

	@Column(name = "background_wifi_traffic", type = Column.Type.Long)
	public static final Object BACKGROUND_WIFI_TRAFFIC = new Object();

	@Column(name = "foreground_wifi_traffic", type = Column.Type.Long)
	public static final Object FOREGROUND_WIFI_TRAFFIC = new Object();

	public MonthlyMostUsedAppEntity() {
	}

	public String getAppName() {
		return (String) get(APP_NAME);
	}

	public Long getBackgroundCellularTraffic() {
		return (Long) get(BACKGROUND_CELLULAR_TRAFFIC);
	}

	public Long getBackgroundWifiTraffic() {
		return (Long) get(BACKGROUND_WIFI_TRAFFIC);
	}

	public Integer getCardId() {
		return (Integer) get(CARD_ID);
	}

	public Long getForegroundCellularTraffic() {
		return (Long) get(FOREGROUND_CELLULAR_TRAFFIC);
	}

	public Integer getForegroundSeconds() {
		return (Integer) get(FOREGROUND_SECONDS);
	}

	public Long getForegroundWifiTraffic() {
		return (Long) get(FOREGROUND_WIFI_TRAFFIC);
	}

	public void setAppName(String appName) {
		set(APP_NAME, appName);
	}

	public void setBackgroundCellularTraffic(Long backgroundCellularTraffic) {
		set(BACKGROUND_CELLULAR_TRAFFIC, backgroundCellularTraffic);
	}

	public void setBackgroundWifiTraffic(Long backgroundWifiTraffic) {
		set(BACKGROUND_WIFI_TRAFFIC, backgroundWifiTraffic);
	}

	public void setCardId(Integer cardId) {
		set(CARD_ID, cardId);
	}

	public void setForegroundCellularTraffic(Long foregroundCellularTraffic) {
		set(FOREGROUND_CELLULAR_TRAFFIC, foregroundCellularTraffic);
	}

	public void setForegroundSeconds(Integer foregroundSeconds) {
		set(FOREGROUND_SECONDS, foregroundSeconds);
	}

	public void setForegroundWifiTraffic(Long foregroundWifiTraffic) {
		set(FOREGROUND_WIFI_TRAFFIC, foregroundWifiTraffic);
	}
}
