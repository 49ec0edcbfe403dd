/*
 * Settings row with a button and a spinner view. initChildViews finds both inside the selectable
 * row, hides the spinner, takes the button text from XML when present, and registers a row
 * listener that shows the spinner on each click. Because that listener is added first, it runs
 * before any row listener a caller adds later; callers hide the spinner again with hideSpinner.
 */
package ch.dorlevan.meltemex.app.ui.settings.settingWidget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import app.styles.StyleableAttributes;

import ch.dorlevan.meltemex.app.ui.widget.CircleButton;

import pe.com.claro.qoe.selfcare.R;

public class SettingOptionButton extends SettingOptionBase {
    public Button optionButton;
    public CircleButton spinner;

    public SettingOptionButton(Context context, boolean secondRow) {
        super(context, secondRow);
    }

    public SettingOptionButton(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public SettingOptionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void initChildViews() {
        this.optionButton = (Button)this.selectableRow.findViewById(R.id.setting_option_button);
        this.spinner = (CircleButton) this.selectableRow.findViewById(R.id.setting_option_spinner);
        spinner.setVisibility(GONE);

        // The getters below define the attribute indices: 0 for the button text, 1 for the
        // description and 2 for the title.
        if (this.attributeSet != null) {
            TypedArray a = this.context.getTheme().obtainStyledAttributes(this.attributeSet, getStyleable(), 0, 0);
            try{
                this.optionButton.setText(a.getString(getStyleableButtonTitle()));
            } finally {
                a.recycle();
            }
        }
        setOnRowClickListener(new RowClickListener() {
            @Override
            public void onRowClicked(View view) {
                showSpinner();
            }
        });
    }


    public void hideSpinner() {
        spinner.setVisibility(GONE);
    }

    public void showSpinner() {
        spinner.setVisibility(VISIBLE);
    }

    public int[] getStyleable() {
        return StyleableAttributes.indicatorAttributes;
    }

    public int getLayout() {
        return R.layout.setting_option_button;
    }

    public int getStyleableTitle() {
        return 2;
    }

    public int getStyleableDescription() {
        return 1;
    }

    public int getStyleableButtonTitle() {
        return 0;
    }

    public void setSettingButtonTitle(String text) {
        this.optionButton.setText(text);
    }

    /**
     * Unlike the base version, this only sets the text and leaves the description's visibility as
     * it was.
     */
    @Override
    public void setSettingDescription(String text) {
        this.descriptionView.setText(text);
    }

    @Override
    public void setSettingTitle(String text) {
        this.titleView.setText(text);
    }
}
