package app.ui.touch;

/**
 * Receives the swipe gestures that DefaultItemTouchCallback detects on the list.
 */
public interface ItemTouchUiUtil {
    /**
     * Called once the swiped item has settled, with its adapter position.
     */
    void onItemSwiped(int position);
}
