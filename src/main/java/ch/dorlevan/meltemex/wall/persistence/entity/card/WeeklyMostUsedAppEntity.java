/*
 * Holds one row of weekly usage for an app tied to a card: foreground time, plus cellular and
 * Wi-Fi traffic split into background and foreground. Each column is keyed by a static Object
 * token whose @Column annotation gives the column name, type and whether it is the id. The getters
 * and setters pass that token to the inherited get and set, so the token is the only link between
 * an accessor and its column.
 */
package ch.dorlevan.meltemex.wall.persistence.entity.card;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

public class WeeklyMostUsedAppEntity extends Entity {

	/**
	 * card_id is the only column marked as id, so it is the key by which this row is found and
	 * deleted.
	 */
	@Column(name = "card_id", type = Column.Type.Integer, id = true)
	public static final Object CARD_ID = new Object();

	@Column(name = "app_name", type = Column.Type.String)
	public static final Object APP_NAME = new Object();

	@Column(name = "foreground_seconds", type = Column.Type.Integer)
	public static final Object FOREGROUND_SECONDS = new Object();

	/**
	 * The four traffic columns are declared Long while foreground_seconds is Integer, and the
	 * getter casts must match these declared types.
	 */
	@Column(name = "background_cellular_traffic", type = Column.Type.Long)
	public static final Object BACKGROUND_CELLULAR_TRAFFIC = new Object();

	@Column(name = "foreground_cellular_traffic", type = Column.Type.Long)
	public static final Object FOREGROUND_CELLULAR_TRAFFIC = new Object();

	@Column(name = "background_wifi_traffic", type = Column.Type.Long)
	public static final Object BACKGROUND_WIFI_TRAFFIC = new Object();

	@Column(name = "foreground_wifi_traffic", type = Column.Type.Long)
	public static final Object FOREGROUND_WIFI_TRAFFIC = new Object();

	public String getAppName() {
		// The cast applies to whatever get returns for the token, so a stored value of another
		// type throws ClassCastException here.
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

	public void setBackgroundCellularTraffic(Long backgroundTraffic) {
		set(BACKGROUND_CELLULAR_TRAFFIC, backgroundTraffic);
	}

	public void setBackgroundWifiTraffic(Long traffic) {
		set(BACKGROUND_WIFI_TRAFFIC, traffic);
	}

	public void setCardId(Integer cardId) {
		set(CARD_ID, cardId);
	}

	public void setForegroundCellularTraffic(Long foregroundTraffic) {
		set(FOREGROUND_CELLULAR_TRAFFIC, foregroundTraffic);
	}

	public void setForegroundSeconds(Integer foregroundSeconds) {
		set(FOREGROUND_SECONDS, foregroundSeconds);
	}

	public void setForegroundWifiTraffic(Long traffic) {
		set(FOREGROUND_WIFI_TRAFFIC, traffic);
	}

}
