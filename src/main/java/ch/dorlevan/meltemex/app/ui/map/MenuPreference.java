/*
 * Makes a list preference that shows its choices as a popup menu anchored to its own row instead
 * of the usual list dialog. The popup lists the entries as checkable items whose ids are their
 * indices in the entry array. Picking a different entry stores the matching entry value, provided
 * the change listener accepts it.
 */
package ch.dorlevan.meltemex.app.ui.map;

import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.PopupMenu;

public class MenuPreference extends ListPreference {

    /**
     * Set when the row view is created; showDialog anchors the popup to it.
     */
    public View anchorView;

    public MenuPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MenuPreference(Context context) {
        super(context);
    }

    @Override
    public View onCreateView(ViewGroup parent) {
        anchorView = super.onCreateView(parent);
        return anchorView;
    }

    // Shows the entries as a popup menu anchored to the preference view instead of a dialog
    @Override
    public void showDialog(Bundle state) {
        PopupMenu popup = new PopupMenu(getContext(), anchorView, Gravity.TOP);

        Menu menu = popup.getMenu();
        // Each item's id is its entry index, which the click handler uses to look up the label and
        // the value.
        for (int i = 0; i < getEntries().length; i++) {
            MenuItem item = menu.add(1, i, Menu.NONE, getEntries()[i]);
            // An item starts checked when its label equals the label of the current value.
            item.setChecked(item.getTitle().equals(getEntry()));
        }
        // Making group 1 exclusive shows the items as radio-style single choices.
        menu.setGroupCheckable(1, true, true);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                int index = menuItem.getItemId();
                String newValue = getEntries()[index].toString();
                // Change the value of the preference list if the selection changed and it did not fail to change
                if (!newValue.equals(getEntry()) && callChangeListener(getEntryValues()[index])) {
                    // Stores the value, not the label. For example, choosing index 1 stores entry
                    // value 1 while the summary shows entry label 1.
                    setValue(getEntryValues()[index].toString());
                }
                // Returning false does not mark the click as consumed.
                return false;
            }
        });
        popup.show();
    }

}
