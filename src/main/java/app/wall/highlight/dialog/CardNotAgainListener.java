/*
 * Click handler for the option that hides a card type. It looks up the card at the holder's
 * current position and stores the card's prior state for undo. It then disables the type and its
 * notifications, animates the card away, records an analytics event and closes the dialog.
 */
package app.wall.highlight.dialog;

import android.content.Context;
import android.view.View;

import app.analytics.CommonUtils;
import app.wall.CardAdapter;
import app.wall.WallFragment;
import app.meltemex.util.NxUtils;

import ch.dorlevan.meltemex.wall.logic.CardType;
import ch.dorlevan.meltemex.wall.report.CardItem;

public class CardNotAgainListener implements View.OnClickListener {
    public final CardOptionsDialog dialog;

    public CardNotAgainListener(CardOptionsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        int position = this.dialog.controller.getAdapterPosition();
        CardType cardType = this.dialog.cardType;
        CardAdapter cardAdapter = this.dialog.cards;

        CardItem item;
        synchronized (cardAdapter.lock) {
            item = cardAdapter.cards.get(position);
        }

        WallFragment frag = (WallFragment) cardAdapter.source;
        boolean currentPrefs = NxUtils.areNotificationsEnabled(cardType, frag.getContext());

        frag.pendingUndo = true;
        // The saved state records the notification setting as it was before the lines below turn
        // it off. The adapter's source must be a WallFragment, or the cast throws.
        frag.pendingCards.put(item, frag.new CardState(cardType, true, currentPrefs));
        frag.wall.requestCardTypes(frag);
        Context context = frag.getContext();

        NxUtils.setCardTypeEnabled(false, cardType);
        NxUtils.setNotificationPref(false, cardType, context);

        frag.animateCardRemoval(item);

        CommonUtils.trackEventWithLabel("Cards", "Don't show again", this.dialog.cardType.toString());

        dialog.dismiss();
    }
}
