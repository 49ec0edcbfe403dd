package app.analytics;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Finishes every activity in the task, then ends the process with status 0. The owner's context
 * must be an Activity.
 */
public class ExitClickListener implements DialogInterface.OnClickListener {

	// Reference to the outer class
    public final DebugPanel.DatabasePullTask owner;
    
    public ExitClickListener(DebugPanel.DatabasePullTask _owner) {
        owner = _owner;
    }
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// remove activity stack from history
		Activity activity = (Activity) this.owner.debugPanel.context;
   		activity.finishAffinity();
		
		// clean exit
		Runtime.getRuntime().exit(0);
	}
}
