package ch.dorlevan.meltemex.wall.report;

import ch.dorlevan.meltemex.wall.logic.CardType;

public class WeeklyMostUsepAppCardItem extends CardItem {
    public final String appName;
    public final Integer foregroundSeconds;
    public final Long backgroundCellularTraffic;
    public final Long foregroundCellularTraffic;
    public final Long backgroundWifiTraffic;
    public final Long foregroundWifiTraffic;

    public WeeklyMostUsepAppCardItem(final int cardId, final long createdAt, final String appName, final Integer foregroundSeconds, final Long backgroundCellularTraffic, final Long foregroundCellularTraffic, final Long backgroundWifiTraffic, final Long foregroundWifiTraffic) {
        super(cardId, createdAt);
        this.appName = appName;
        this.foregroundSeconds = foregroundSeconds;
        this.backgroundCellularTraffic = backgroundCellularTraffic;
        this.foregroundCellularTraffic = foregroundCellularTraffic;
        this.backgroundWifiTraffic = backgroundWifiTraffic;
        this.foregroundWifiTraffic = foregroundWifiTraffic;
    }

    @Override
    public CardType getType() {
        return CardType.WeeklyMostUsedApp;
    }

}
