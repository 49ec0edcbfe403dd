/*
 * Waits for a swiped card's animations to settle, then reports the swipe to the card adapter. run
 * first checks three things: the RecyclerView is attached, the recover animation was not
 * overridden, and the holder still has an adapter position. If the item animator or any recover
 * animation in touchHelper is still running, run reposts itself to the RecyclerView and tries
 * again later.
 */
package app.ui.touch;

import androidx.recyclerview.widget.RecyclerView;

import app.wall.CardAdapter;

public class AnimationSettleRunnable implements Runnable {

    public final CardSwipeTouchHelper touchHelper;
    public final CardSwipeTouchHelper.RecoverAnimation recoverAnimation;
    public final int index;

    public AnimationSettleRunnable(CardSwipeTouchHelper touchHelper, CardSwipeTouchHelper.RecoverAnimation recoverAnimation, int index) {
        this.touchHelper = touchHelper;
        this.recoverAnimation = recoverAnimation;
        this.index = index;
    }

    @Override
    public void run() {
        if (touchHelper.recyclerView != null && touchHelper.recyclerView.isAttachedToWindow()
                && !recoverAnimation.overridden && recoverAnimation.viewHolder.getAdapterPosition() != -1) {
            final RecyclerView.ItemAnimator animator = touchHelper.recyclerView.getItemAnimator();
            // Wait while the item animator or another recover animation is still running.
            if (animator == null || !animator.isRunning()) {
                boolean hasRunningRecoverAnim = false;
                int size = touchHelper.recoverAnimations.size();
                for (int i = 0; i < size; i++) {
                    if (!touchHelper.recoverAnimations.get(i).ended) {
                        hasRunningRecoverAnim = true;
                        break;
                    }
                }
                if (!hasRunningRecoverAnim) {
                    // These casts need touchHelper.callback to be a DefaultItemTouchCallback whose
                    // ui is a CardAdapter; any other setup throws ClassCastException.
                    ItemTouchUiUtil ui = ((DefaultItemTouchCallback) touchHelper.callback).ui;
                    ((CardAdapter) ui).onItemSwiped(recoverAnimation.viewHolder.getAdapterPosition());
                    return;
                }
            }
            // Reposting keeps the runnable polling until the animations finish. If the outer guard
            // fails, nothing reposts and the loop stops.
            touchHelper.recyclerView.post(AnimationSettleRunnable.this);
        }
    }
}
