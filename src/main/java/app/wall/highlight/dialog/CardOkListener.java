/*
 * Click handler for the Understood option: it opens details for the card at the holder's current
 * position, records an analytics event and closes the dialog.
 */
package app.wall.highlight.dialog;

import android.view.View;

import app.analytics.CommonUtils;

public class CardOkListener implements View.OnClickListener {
    public final CardOptionsDialog dialog;

    public CardOkListener(CardOptionsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        this.dialog.cards.showCardDetails(this.dialog.controller.getAdapterPosition());
        CommonUtils.trackEventWithLabel("Cards", "Understood", this.dialog.cardType.toString());
        this.dialog.dismiss();
    }
}
