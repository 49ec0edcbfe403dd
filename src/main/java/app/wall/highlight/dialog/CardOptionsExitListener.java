/*
 * Click handler for the exit button; it only dismisses the dialog and records nothing.
 */
package app.wall.highlight.dialog;

import android.view.View;

public class CardOptionsExitListener implements View.OnClickListener {
    public final CardOptionsDialog dialog;

    public CardOptionsExitListener(CardOptionsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        this.dialog.dismiss();
    }
}
