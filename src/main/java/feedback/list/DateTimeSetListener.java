/*
 * Confirm-button handler for the date-time dialog that accepts the picked time only when it is not
 * later than the current clock.
 */
package feedback.list;

import android.app.Dialog;
import android.view.View;
import android.widget.Toast;

import ch.dorlevan.meltemex.app.ui.widget.DateTimePicker;

import pe.com.claro.qoe.selfcare.R;

public class DateTimeSetListener implements View.OnClickListener {


	public final SendFormFragment owner;
	public final DateTimePicker picker;
	public final Dialog dialog;

	public DateTimeSetListener(SendFormFragment owner, DateTimePicker picker, Dialog dialog) {
		this.owner = owner;
		this.picker = picker;
		this.dialog = dialog;
	}

	@Override
	public void onClick(final View view) {

		picker.clearFocus();

		long pickedDate = picker.getDateTimeMillis();

		// A future time shows a toast and leaves the dialog open for another try; any time up to
		// now is stored on the form and closes the dialog.
		if(pickedDate > System.currentTimeMillis()) {
			Toast.makeText(owner.getActivity().getBaseContext(), owner.getResources().getString(R.string.invalid_date_time), Toast.LENGTH_SHORT).show();
		} else {
			owner.setTime(pickedDate);
			dialog.dismiss();
		}
	}
}
