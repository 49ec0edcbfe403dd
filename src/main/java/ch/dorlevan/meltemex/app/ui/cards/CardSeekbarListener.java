/*
 * Connects a seekbar to the wall API's no-connectivity check time, treating the bar's value as
 * minutes and storing it as milliseconds.
 */
package ch.dorlevan.meltemex.app.ui.cards;

import ch.dorlevan.meltemex.app.ui.settings.settingWidget.SettingOptionSeekbar;

public class CardSeekbarListener implements SettingOptionSeekbar.SeekValueListener {

    public final ShowCardsFragment fragment;

    public CardSeekbarListener(ShowCardsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onValueChanged(int progress) {
        // Example: a value of 10 minutes is stored as 10 * 60 * 1000 = 600000 ms, and getValue
        // turns that back into 10.
        fragment.wallApi.settings().setNoConnectivityCheckTime(progress * 60 * 1000);
    }

    @Override
    public int getValue() {
        return (int) fragment.wallApi.settings().getNoConnectivityCheckTime() / 60000;
    }
}
