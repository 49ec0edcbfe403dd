/*
 * Opens the card options dialog when a card's more button is tapped. The click reads the bound
 * card's id, type, default icon and title, then passes them with the holder's adapter and callback
 * holder to a new CardOptionsDialog, which is shown through the holder's fragment manager. The
 * holder must already be bound, because bind sets the card item and adapter.
 */
package app.ui.cards;

import android.view.View;

import app.wall.CardAdapter;
import app.wall.highlight.dialog.CardOptionsDialog;

import ch.dorlevan.meltemex.wall.logic.CardType;

import pe.com.claro.qoe.selfcare.R;

public class CardOptionsClickListener implements View.OnClickListener {
    public final WallCardHolder holder;
    public final WallCardHolder callbackHolder;

    public CardOptionsClickListener(WallCardHolder holder, WallCardHolder callbackHolder) {
        this.holder = holder;
        this.callbackHolder = callbackHolder;
    }

    @Override
    public void onClick(View v) {
        final int cardId = holder.cardItem.getId();
        final WallCardHolder callback = callbackHolder;
        final CardAdapter cards = holder.listener;
        final CardType cardType = holder.cardItem.getType();
        final int iconRes = holder.getDefaultIconResId();
        final CharSequence title = holder.getTitle();

        holder.resources.getString(R.string.contextual_generic_app);

        CardOptionsDialog optionsDialog = new CardOptionsDialog();
        optionsDialog.controller = callback;
        optionsDialog.cards = cards;
        optionsDialog.cardType = cardType;
        optionsDialog.iconRes = iconRes;
        optionsDialog.title = title;

        // The checks run after the dialog is built but before show, so a missing icon or empty
        // title throws and no menu appears. The default icon id is checked here, not the card's
        // regular icon.
        if (iconRes <= 0) {
            throw new IllegalArgumentException("No app icon provided to show the contextual menu for the card. (id: " + cardId + ", type: " + cardType + ")");
        }
        if (title == null || title.length() == 0) {
            throw new IllegalArgumentException("No title provided to show the contextual menu for the card. (id: " + cardId + ", type: " + cardType + ")");
        }

        optionsDialog.show(holder.fragmentManager, "");
    }
}
