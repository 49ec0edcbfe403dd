package app.ui.touch;

/**
 * A view holder that can be notified of item touch events.
 */
public interface ItemTouchViewHolder {
    /**
     * Paired with onItemClear, which resets what selection changed.
     */
    void onItemSelected();

    /**
     * Called when the item's view has been reset after a touch.
     */
    void onItemClear();
}
