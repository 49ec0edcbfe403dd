/*
 * Settings row with a checkbox whose value is kept elsewhere and reached through a
 * CheckStateListener. A row click flips the box, reports the new value through that listener, and
 * then passes it to any CheckedRowClickListener. addSecondRow nests another row below and shows it
 * only if the box is checked when it is added.
 */
package ch.dorlevan.meltemex.app.ui.settings.settingWidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import app.styles.StyleableAttributes;
import app.settings.option.SettingToggleListener;

import pe.com.claro.qoe.selfcare.R;

public class SettingOptionCheckbox extends SettingOptionBase {
    public CheckBox checkBox;
    public CheckStateListener checkListener;

    public SettingOptionCheckbox(Context context) {
        super(context, null, 0);
    }

    public SettingOptionCheckbox(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public SettingOptionCheckbox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void initChildViews() {
        this.checkBox = (CheckBox)this.selectableRow.findViewById(R.id.setting_option_check);
    }

    public int[] getStyleable() {
        return StyleableAttributes.indicatorSubsetAttributes;
    }

    public int getLayout() {
        return R.layout.setting_option_checkbox;
    }

    public int getStyleableTitle() {
        return 1;
    }

    public int getStyleableDescription() {
        return 0;
    }

    /**
     * Order on each click: first onRowClicked for every listener, then the flip, then
     * onCheckedRowClicked with the new value. Example: clicking a checked box calls onRowClicked,
     * then onCheckChanged(false), then onCheckedRowClicked(view, false).
     */
    public void notifyRowClick(View viewClicked) {
        super.notifyRowClick(viewClicked);
        boolean isChecked = !this.checkBox.isChecked();
        setCheckedState(isChecked);
        for (RowClickListener rowClickListener : rowClickListeners) {
            if (rowClickListener instanceof CheckedRowClickListener) {
                ((CheckedRowClickListener) rowClickListener).onCheckedRowClicked(viewClicked, isChecked);
            }
        }
    }

    public interface CheckStateListener {
        void onCheckChanged(boolean checked);
        boolean isChecked();
    }

    public interface CheckedRowClickListener extends RowClickListener {
        void onCheckedRowClicked(View view, boolean checked);
    }

    public void addSecondRow(SettingOptionBase secondRow) {
        // checkListener must already be set because it is read here, and each call registers one
        // more SettingToggleListener.
        boolean secondOptionState = !checkListener.isChecked();
        this.secondRow = (LinearLayout) this.rootView.findViewById(R.id.second_row);
        this.secondRow.addView(secondRow);
        this.secondRow.setVisibility(secondOptionState ? View.GONE : View.VISIBLE);
        this.setOnRowClickListener(new SettingToggleListener(this));
    }

    /**
     * If a CheckStateListener is set it will be notified about the changed state
     **/
    public void setCheckedState(boolean checked) {
        // The listener receives the new value before the box shows it; with no listener set, only
        // the box changes.
        if (checkListener != null) {
            checkListener.onCheckChanged(checked);
        }
        this.checkBox.setChecked(checked);
    }

}
