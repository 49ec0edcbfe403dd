/*
 * Card holder built with no fragment manager or inflater.
 */
package app.ui.cards;

import android.view.View;

public abstract class SimpleCardHolder extends WallCardHolder {
    public SimpleCardHolder(View view) {
        super(view, null, null);
    }
}
