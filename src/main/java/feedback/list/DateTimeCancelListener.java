/*
 * Cancel-button handler for the date-time dialog: it resets the form's time to the current moment
 * and closes the dialog.
 */
package feedback.list;

import android.app.Dialog;
import android.view.View;

public class DateTimeCancelListener implements View.OnClickListener {

	public final SendFormFragment owner;
	public final Dialog dialog;
	public DateTimeCancelListener(SendFormFragment owner, Dialog dialog) {
		this.owner = owner;
		this.dialog = dialog;
	}

	@Override
	public void onClick(final View view) {		owner.setTime(null);
		dialog.cancel();
	}

}
