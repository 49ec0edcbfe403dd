/*
 * Report item for an app's high background traffic: app name, background traffic consumed, seconds
 * in foreground, a time frame and the data plan, all stored as passed. getType gives
 * HighBackgroundTraffic, and equality ignores these fields.
 */
package ch.dorlevan.meltemex.wall.report;

import ch.dorlevan.meltemex.wall.logic.CardType;

public class HighBackgroundTrafficCardItem extends CardItem {

    /**
     * Not checked, so it may be null.
     */
    public final String appName;
    public final Long backgroundTrafficConsumed;
    public final Long secondsInForeground;
    public final Long timeFrame;
    public final Long dataPlan;

    /**
     * The name comes first, then four Long values; the compiler cannot catch a swap among them,
     * such as timeFrame and dataPlan.
     */
    public HighBackgroundTrafficCardItem(final int cardId, final long createdAt, final String appName, final Long backgroundTrafficConsumed, final Long secondsInForeground, final Long timeFrame, final Long dataPlan) {
        super(cardId, createdAt);
        this.appName = appName;
        this.backgroundTrafficConsumed = backgroundTrafficConsumed;
        this.secondsInForeground = secondsInForeground;
        this.timeFrame = timeFrame;
        this.dataPlan = dataPlan;
    }

    @Override
    public CardType getType() {
        return CardType.HighBackgroundTraffic;
    }

    public String getAppName() {
        return this.appName;
    }

    public Long getBackgroundTrafficConsumed() {
        return this.backgroundTrafficConsumed;
    }

    public Long getDataPlan() {
        return this.dataPlan;
    }

    public Long getSecondsInForeground() {
        return this.secondsInForeground;
    }

    public Long getTimeFrame() {
        return this.timeFrame;
    }

}
