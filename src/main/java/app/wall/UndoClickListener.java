/*
 * Handles a click on the undo action for a swiped card. It first puts back the card type's enabled
 * flag and notification preference, but only if onCardTypes has already resolved them. It then
 * clears the fragment's undo state and reinserts the card into the adapter's list in sorted order
 * under the adapter's lock. Finally it tells the wall to restore the card, refreshes the wall's
 * visibility, scrolls to the card and logs the undo.
 */
package app.wall;

import android.content.Context;
import android.view.View;

import app.meltemex.util.NxUtils;
import app.analytics.CommonUtils;

import ch.dorlevan.meltemex.wall.logic.CardType;
import ch.dorlevan.meltemex.wall.report.CardItem;

import java.util.Collections;

public class UndoClickListener implements View.OnClickListener
{
    private final CardItem card;
    private final WallFragment fragment;

    public UndoClickListener(WallFragment fragment, CardItem card)
    {
        this.fragment = fragment;
        this.card = card;
    }

    @Override
    public void onClick(View view)
    {
        if (fragment.pendingUndo)
        {
            WallFragment.CardState state = fragment.pendingCards.get(card);
            // An unresolved state means onCardTypes has not yet reported this type's enabled flag,
            // so the preferences are left untouched.
            if (state.resolved)
            {
                boolean previouslyDisabled = state.enabled;
                boolean previouslyEnabled = state.wasEnabled;

                CardType t = state.cardType;

                Context ctx = fragment.getContext();

                // Restore the card type's enabled state and its notification preference
                boolean updateNotification = previouslyDisabled & previouslyEnabled;
                // The flag written back is the enabled value that onCardTypes copied from the
                // wall.
                NxUtils.setCardTypeEnabled(previouslyDisabled, t);
                NxUtils.setNotificationPref(updateNotification, t, ctx);
            }
        }

        // Remove from pending cards
        fragment.clearUndoState();

        // Put the card back into view
        CardAdapter adapter = fragment.cardAdapter;
        Integer pos = null;

        // Put the card back to the list
        // if still not present.
        synchronized (adapter.lock)
        {
            // binarySearch needs adapter.cards to be sorted in CardIdComparator order; a
            // non-negative result means the card is already in the list and is not added twice.
            pos =  Collections.binarySearch(adapter.cards, card, new CardIdComparator(adapter));
            if (pos < 0)
            {
                // Turns the negative insertion point into an index, e.g. -3 becomes 2, so the card
                // goes between the items that sort before and after it.
                pos = (-pos) - 1;
                adapter.cards.add(pos, card);
                adapter.notifyItemInserted(pos);
            }
        }

        // The card is put back in the local list first, and only then is the wall told to restore
        // it by id.
        fragment.wall.restoreCard(card.getId(), fragment);

        fragment.updateWallVisibility();

        if (pos >= 0)
        {
            fragment.recyclerView.scrollToPosition(pos);
        }

        CommonUtils.trackEventWithLabel("Cards", "Undo", card.getType().toString());
    }
}
