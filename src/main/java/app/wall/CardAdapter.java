package app.wall;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics.CommonUtils;
import app.ui.cards.WallCardHolder;
import app.ui.touch.ItemTouchUiUtil;
import app.wall.highlight.HighlightLoader;
import app.wall.highlight.HighlightViewHolder;

import ch.dorlevan.meltemex.app.wall.highlights.HighlightBase;
import ch.dorlevan.meltemex.app.wall.highlights.HighlightItem;
import ch.dorlevan.meltemex.wall.logic.CardType;
import ch.dorlevan.meltemex.wall.report.CardItem;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarContentLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import pe.com.claro.qoe.selfcare.R;

/**
 * This class is the Wall Adapter providing the cards, and optionally a
 * highlight at position zero, to the RecyclerView. Dismissed cards can be
 * restored through an undo snackbar.
 */
public class CardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchUiUtil {

	/**
	 * Lock guarding the list of cards.
	 */
	public final Object lock = new Object();

	/**
	 * The source of the cards, i.e. the {@link WallFragment} which handles
	 * dismissed cards and card details.
	 */
	public final CardSource source;

	/**
	 * A fragment manager used for the creation of card views.
	 */
	public final FragmentManager fragmentManager;

	/**
	 * A boolean to indicate whether there is a highlight at position zero at
	 * the moment
	 */
	public boolean hasHighlight = false;

	/**
	 * A view factory registry for each {@link CardType}. It provides an
	 * implementation for creating corresponding {@link WallCardHolder}s for a
	 * given viewType (converted to a value).
	 */
	public CardViewFactories cardFactories;

	/**
	 * The cards to be shown, in descending order of their id.
	 */
	public List<CardItem> cards = new ArrayList<CardItem>();

	/**
	 * Create a new {@link CardAdapter} which is the adapter for the RecyclerView
	 * @param source
	 *            The source of the wall cards
	 * @param fragmentManager
	 *            A fragment manager used for the creation of card views
	 */
	public CardAdapter(CardSource source, FragmentManager fragmentManager) {
		this.source = source;
		cardFactories = new CardViewFactories();
		this.fragmentManager = fragmentManager;
	}

	/**
	 * Return the size of the dataset (total number of the cards, necessary)
	 * @return The number of cards that are going to be viewed
	 */
	@Override
	public int getItemCount() {
        synchronized (lock) {return cards.size();}
	}

	/**
	 * Return the view type of the element at the given position; view types
	 * from 10000 on denote highlights
	 * @return The viewType of the element to associate it with the appropriate {@link WallCardHolder}
	 */
	@Override
	public int getItemViewType(int position) {
		// When hasHighlight is set, cards.get(0) must be a HighlightItem. Its view type is 10000
		// plus its highlight type value, so card type values must stay below 10000.
		if (hasHighlight && position == 0) {
			// there is a highlight at position zero
			HighlightItem highlight = (HighlightItem) cards.get(0);
			return 10000
					+ highlight.getHighlightType().value;
		} else {
			// position zero does not contain a highlight (or there is no
			// highlight), just return the real type
			synchronized (lock) {
				return cards.get(position).getType().getValue();
			}
		}
	}

	/**
	 * Update the contents of the {@link RecyclerView.ViewHolder} to reflect
	 * the new contents at the given position.
	 */
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// obtain the data from the correct position
        synchronized (lock) {
			// A holder is bound and its highlight loaded while holding the card lock.
			if (holder  instanceof WallCardHolder) {
				// bind the card and add a reference to this adapter
				WallCardHolder cardHolder = (WallCardHolder) holder;
				cardHolder.bind(cards.get(position), this);
			}

			if (holder instanceof HighlightViewHolder) {
				// load the content of the highlight on its executor
				HighlightViewHolder highlightViewHolder = (HighlightViewHolder) holder;
				HighlightBase highlight = highlightViewHolder.highlight;
				// The loader is handed to the highlight's executor while holding the highlight's
				// monitor.
				synchronized (highlight) {
					HighlightLoader loader = new HighlightLoader(highlight);
					highlight.executor.execute(loader);
				}
			}
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
			int viewTypeU) {
		int viewType = viewTypeU;

		// create a new instance with the parent's context
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());

		// Every type from 10000 on takes the highlight from index 0, so there can be only one
		// highlight and it must be first.
		if (viewType >= 10000) {
			// obtain the highlight
			HighlightItem highlightItem = (HighlightItem) cards
					.get(0);

			return new HighlightViewHolder(parent, inflater,
					highlightItem.getHighlight());
		} else {
			// convert the type back to a CardType
			CardType type = CardType.fromInt(viewType);
			// Each CardType that can appear in cards needs a registered factory; otherwise
			// creating its holder throws NoSuchElementException.
			if (!cardFactories.factories.containsKey(type)) {
				throw new NoSuchElementException();
			}
			return cardFactories.factories.get(type).createView(parent,
					inflater, fragmentManager);
		}
	}

	/**
	 * Binary searches the index of the card with the given id in a list
	 * ordered by descending id.
	 * 
	 * @param list
	 *            The list in which this search is made
	 * @param idToFind
	 *            The id to find in the given ordered list
	 * @return A non-negative number if the id is contained in the list, such
	 *         that list.get(pos).getId().intValue() == idToFind. Otherwise,
	 *         the bitwise complement of the returned number is the index at
	 *         which a card with this id would have to be inserted.
	 */
	public final Integer binarySearchCard(List<CardItem> list, Integer idToFind) {
		// For example, with ids [9, 7, 4], searching 5 ends with low = 2 and returns ~2 = -3,
		// which means insert at index 2.
		int low = 0;
		int high = list.size() - 1;
		while (low <= high) {
			// Shifting rather than dividing prevents an overflow
			int mid = (low + high) >>> 1;
			CardItem midVal = list.get(mid);
			// The comparisons are inverted compared with an ascending search because the list is
			// ordered by descending id.
			if (midVal.getId().intValue() > idToFind) {
				low = mid + 1;
			} else if (midVal.getId().intValue() < idToFind) {
				high = mid - 1;
			} else {
				// an item with an equal id has been found; this is like
				// what Arrays.binarySearch does
				return (mid);
			}
		}
		// the item to find has not been found, return an index where an item
		// with an id equal to idToFind would have to be inserted
		return (~low);
	}

	/**
	 * Show the card at the given position
	 * @param position The position in the dataset/list from where the card can be obtained
	 */
	public void showCardDetails(final int position) {
		// The card is read under the lock, but the wall calls run outside it.
		CardItem card;
		synchronized (lock) {
			card = cards.get(position);
		}

		// let the wall handle the card
		if (card != null) {
			((WallFragment) source).clearUndoState();
			((WallFragment) source).animateCardRemoval(card);
		}
	}


	/**
	 * Remove the card with the given id, if present, and notify the RecyclerView of the removal at its position
	 * @param id The id of the card to remove
	 */
	public void removeCardById(int id) {
		synchronized (lock) {
			// Callers must hold lock, because the search indexes into cards.
			Integer index = binarySearchCard(cards, id);
			if (index >= 0) {
				// intValue() selects remove(int), so the card is removed by position and not
				// through remove(Object) with the Integer.
				cards.remove(index.intValue());

				// notify that an item has been removed
				notifyItemRangeRemoved(index.intValue(), 1);
			}
		}
	}

	/**
	 * Obtain the card position in the adapter dataset according to the search algorithm (by card id). If a card with that id is not present, returned number is negative.
	 * @param id Id of the card for which we want to find the position in the dataset
	 * @return Position of the card in the dataset
	 */
	public int findCardPosition(int id) {
		synchronized (lock) {
			// The result is negative when the id is absent; its complement is the insert position.
			return binarySearchCard(cards, id);
		}
	}

	@Override
	public void onItemSwiped(int position) {
		dismissCard(position);
	}

	/**
	 * Dismiss the card at the given position and show a snackbar allowing to undo the dismissal
	 * @param position The position of the card to dismiss
	 */
	public void dismissCard(int position) {
		final CardItem removedCard;
		// Removal and notification happen under the lock; the wall, tracking and snackbar work is
		// done after releasing it.
		synchronized (lock) {
			// first remove the card from the adapter list
			removedCard = cards.get(position);

			// remove the item at the given position
			cards.remove(position);

			// notify that an item has been removed
			notifyItemRangeRemoved(position, 1);
		}

		// then quit this with the appropriate actions to perform
		WallFragment wall = (WallFragment) source;

		final View wallView = wall.getView();
		// Without a wall view, the card has already left the adapter but is not removed from the
		// wall and no undo is offered.
		if (wallView != null && removedCard != null) {
			// remove the card from the wall
			wall.wall.removeCard(removedCard.getId(), (WallFragment) source);
			CommonUtils.trackEventWithLabel("Cards", "Dismissed", removedCard.getType()
					.toString());

			// show the undo snackbar
			int messageRes = R.string.snackbar_title;
			// A pending undo on the wall selects the alternative snackbar title.
			if (wall.pendingUndo) {
				messageRes = R.string.snackbar_disable_title;
			}

			Snackbar snackbar = Snackbar.make(wallView,
					messageRes, 0);

			int textColor = ContextCompat.getColor(wall.getContext(),
					R.color.wall_undo);
			SnackbarContentLayout contentLayout = (SnackbarContentLayout) ((ViewGroup) snackbar
					.getView()).getChildAt(0);
			TextView tv = contentLayout.getActionView();
			tv.setTextColor(textColor);

			// replace the former callback of the snackbar by the undo callback
			UndoSnackbarCallback undoCallback = new UndoSnackbarCallback(
					wall);
			snackbar.setCallback(undoCallback);

			snackbar.setAction(R.string.snackbar_action,
					new UndoClickListener(wall, removedCard));
			snackbar.show();

			// update the visibility
			wall.updateWallVisibility();
		}
	}

	/**
	 * Dismiss the card with the given id, if present
	 * @param id Id of the card to dismiss
	 */
	public void dismissCardById(int id) {
		int foundCard;
		synchronized (lock) {
			// Only the search is locked. dismissCard takes the lock again itself, so it must not
			// be called while holding it.
			foundCard = binarySearchCard(cards, id);
		}

		if (foundCard >= 0) {
			dismissCard(foundCard);
		}
	}
}
