/*
 * Clears the fragment's pending undo state when the undo snackbar is dismissed, for whatever
 * reason it was dismissed.
 */
package app.wall;

import com.google.android.material.snackbar.Snackbar;

public class UndoSnackbarCallback extends Snackbar.Callback
{
    private final WallFragment fragment;

    public UndoSnackbarCallback(WallFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onDismissed(Snackbar transientBottomBar, int event)
    {
        fragment.clearUndoState();
    }
}
