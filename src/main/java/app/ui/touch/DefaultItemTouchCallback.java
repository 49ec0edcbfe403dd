/*
 * ItemTouchHelper callback that lets wall cards be swiped left or right but never dragged, and
 * passes each finished swipe to an ItemTouchUiUtil by adapter position. While a card is under the
 * finger, onChildDraw raises it above its siblings and saves its old elevation in a view tag.
 * clearView restores that elevation and resets the translation when the gesture ends. During a
 * swipe the card fades in proportion to how far it has moved across the list's width.
 */
package app.ui.touch;

import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.cards.WallCardHolder;
import app.wall.highlight.HighlightViewHolder;

import pe.com.claro.qoe.selfcare.R;

public class DefaultItemTouchCallback extends ItemTouchHelper.Callback {

    /**
     * Receives swiped positions. AnimationSettleRunnable also reads this field and casts it to
     * CardAdapter.
     */
    public final ItemTouchUiUtil ui;

    public DefaultItemTouchCallback(ItemTouchUiUtil ui) {
        this.ui = ui;
    }

    /**
     * Cards swipe sideways; the highlight at the top of the wall does not move.
     */
    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Any holder that is not a WallCardHolder gets 0, which turns off both drag and swipe for
        // it.
        if (viewHolder instanceof WallCardHolder) {
            return makeMovementFlags(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        }
        return 0;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                          RecyclerView.ViewHolder target) {
        // Returning false refuses every reorder request.
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The position is read from the holder at the moment the swipe completes.
        ui.onItemSwiped(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Only holders that implement ItemTouchViewHolder are notified. ItemTouchHelper passes a
        // null holder when selection ends, and instanceof filters that out.
        if (viewHolder instanceof ItemTouchViewHolder) {
            ((ItemTouchViewHolder) viewHolder).onItemSelected();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        View itemView = viewHolder.itemView;

        // Restore the elevation for this element.
        Object originalElevation = itemView.getTag(R.id.item_touch_helper_previous_elevation);
        // instanceof already rules out null; only a Float saved by onChildDraw is restored.
        if (originalElevation != null && originalElevation instanceof Float) {
            itemView.setElevation((Float) originalElevation);
        }
        // Clearing the tag lets the next gesture record a fresh original elevation.
        itemView.setTag(R.id.item_touch_helper_previous_elevation, null);

        // Zeroing the translation puts a cancelled card back in place. The cast that follows
        // requires the holder to implement ItemTouchViewHolder.
        itemView.setTranslationX(0f);
        itemView.setTranslationY(0f);

        ((ItemTouchViewHolder) viewHolder).onItemClear();
    }

    @Override
    public void onChildDraw(Canvas canvas, RecyclerView recyclerView,
                            RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        View itemView = viewHolder.itemView;

        // If this element is being moved we can improve the effect by elevating its parent.
        if (isCurrentlyActive) {
            Object originalElevation = itemView.getTag(R.id.item_touch_helper_previous_elevation);
            // The tag also serves as an already-raised flag: only the first active frame saves the
            // elevation and raises the card.
            if (originalElevation == null) {
                originalElevation = itemView.getElevation();
                // Highest elevation among the other children.
                float maxElevation = 0f;
                int childCount = recyclerView.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View child = recyclerView.getChildAt(i);
                    if (child != itemView) {
                        float elevation = child.getElevation();
                        if (elevation > maxElevation) {
                            maxElevation = elevation;
                        }
                    }
                }
                // One above the highest sibling. For example, siblings at 2 and 4 give 5, so the
                // moving card draws over all of them.
                float newElevation = 1f + maxElevation;
                itemView.setElevation(newElevation);
                itemView.setTag(R.id.item_touch_helper_previous_elevation, originalElevation);
            }
        }

        // dX and dY are applied on every frame, active or not, so the card also follows the settle
        // animation after release.
        itemView.setTranslationX(dX);
        itemView.setTranslationY(dY);

        boolean isCardAdapter = viewHolder instanceof HighlightViewHolder;

        // swipe
        if (actionState == 1) {
            float alpha = 1.0f;
            // Alpha falls with the horizontal distance; a 540 px move on a 1080 px wide list gives
            // 0.5. The cast below relies on getMovementFlags, which allows swipes only for
            // WallCardHolder.
            final float alphaDelta = Math.abs(dX) / recyclerView.getWidth();
            float finalAlpha = alpha - alphaDelta;
            ((WallCardHolder) viewHolder).view.setAlpha(finalAlpha);
        }
    }
}
