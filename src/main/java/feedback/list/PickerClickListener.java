/*
 * Opens the given date-time picker on each click; the fragment argument is accepted but not
 * stored.
 */
package feedback.list;

import android.view.View;

import ch.dorlevan.meltemex.app.ui.widget.DateTimePicker;

public class PickerClickListener implements View.OnClickListener
{
    public final DateTimePicker picker;

    public PickerClickListener(SendFormFragment fragment, DateTimePicker picker)
    {
        this.picker = picker;
    }

    @Override
    public void onClick(final View v)
    {
        picker.show();
    }
}
