/*
 * Links a card-type checkbox to its CardTypeItem. A change enables or disables that card type and
 * sets its notification preference through NxUtils, and the initial state comes from the item's
 * enabled flag.
 */
package ch.dorlevan.meltemex.app.ui.cards;

import android.content.Context;

import app.meltemex.util.NxUtils;

import ch.dorlevan.meltemex.app.ui.settings.settingWidget.SettingOptionCheckbox;
import ch.dorlevan.meltemex.wall.logic.CardType;
import ch.dorlevan.meltemex.wall.report.CardTypeItem;

public class CardTypeToggleListener implements SettingOptionCheckbox.CheckStateListener {
    public final CardTypeItem item;
    public final ShowCardsFragment fragment;

    public CardTypeToggleListener(ShowCardsFragment fragment, CardTypeItem item) {
        this.fragment = fragment;
        this.item = item;
    }

    @Override
    public void onCheckChanged(boolean isChecked) {
        CardType cType = item.getCardType();
        Context context = fragment.getContext();
        // Both calls get the same flag, so the card type and its notification preference change
        // together; the item's own enabled flag is not touched here.
        NxUtils.setCardTypeEnabled(isChecked, cType);
        NxUtils.setNotificationPref(isChecked, cType, context);
    }

    @Override
    public boolean isChecked() {
        return item.getEnabled();
    }
}
