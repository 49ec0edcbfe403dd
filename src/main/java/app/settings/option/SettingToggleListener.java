/*
 * Row click handler that shows or hides the second row of the setting option it was built with,
 * flipping it between GONE and VISIBLE on each click.
 */
package app.settings.option;

import android.view.View;
import android.widget.LinearLayout;

import ch.dorlevan.meltemex.app.ui.settings.settingWidget.SettingOptionBase;

public class SettingToggleListener implements SettingOptionBase.RowClickListener {
    public final SettingOptionBase optionBase;

    public SettingToggleListener(SettingOptionBase settingOptionBase) {
        this.optionBase = settingOptionBase;
    }

    @Override
    public void onRowClicked(View view) {
        LinearLayout linearLayout = this.optionBase.secondRow;
        // Only GONE counts as hidden, so a row that is INVISIBLE becomes GONE on click rather than
        // VISIBLE.
        linearLayout.setVisibility(linearLayout.getVisibility() == View.GONE ? View.VISIBLE
                                                                             : View.GONE);
    }
}
