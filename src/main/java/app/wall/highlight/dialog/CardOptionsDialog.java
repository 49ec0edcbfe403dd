/*
 * Dialog of options for one wall card. It shows the given title and icon and wires the exit,
 * Understood and hide buttons to listener classes that read this dialog's public fields. Those
 * fields are not saved or restored here, so callers must set them before showing the dialog. The
 * per-app option appears only when showNotAgainApp is true.
 */
package app.wall.highlight.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.wall.CardAdapter;
import app.ui.cards.WallCardHolder;

import ch.dorlevan.meltemex.wall.logic.CardType;

import pe.com.claro.qoe.selfcare.R;

public class CardOptionsDialog extends DialogFragment {

    /**
     * Read in onCreateView and by the listeners; the listeners use cards and controller to find
     * the card in the list.
     */
    public int iconRes;
    public CharSequence title;
    public boolean showNotAgainApp;
    public CardType cardType;
    public CardAdapter cards;
    public WallCardHolder controller;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View dialog = inflater.inflate(R.layout.card_options_dialog, container, false);

        ((TextView)dialog.findViewById(R.id.informativeDialogTitle)).setText(this.title);
        ((ImageView)dialog.findViewById(R.id.informativeDialogIcon)).setImageResource(this.iconRes);

        ((ImageButton) dialog.findViewById(R.id.informativeExitButton)).setOnClickListener(new CardOptionsExitListener(this));

        dialog.findViewById(R.id.optionOk).setOnClickListener(new CardOkListener(this));
        dialog.findViewById(R.id.optionNotAgain).setOnClickListener(new CardNotAgainListener(this));

        View v = dialog.findViewById(R.id.optionNotAgainApp);
        // GONE, not INVISIBLE, so the hidden option takes no space; it gets a listener only when
        // shown.
        v.setVisibility(showNotAgainApp ? View.VISIBLE : View.GONE);
        if (showNotAgainApp) {
            v.setOnClickListener(new CardNotAgainAppListener(this));
        }

        return dialog;
    }

}
