/*
 * Click handler for the per-app hide option: it records an analytics event with the card type and
 * closes the dialog, without changing any settings.
 */
package app.wall.highlight.dialog;

import android.view.View;

import app.analytics.CommonUtils;

public class CardNotAgainAppListener implements View.OnClickListener {
    public final CardOptionsDialog dialog;

    public CardNotAgainAppListener(CardOptionsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        CommonUtils.trackEventWithLabel("Cards", "Don't show again for this app", this.dialog.cardType.toString());
        this.dialog.dismiss();
    }
}
