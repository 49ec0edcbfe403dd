/*
 * Holds one feedback report with a context and turns it into display text: short date and time
 * formats in the default locale, and a string resource chosen from the report's feedback type.
 */
package app.feedback.summary;

import android.content.Context;
import android.content.res.Resources;

import ch.dorlevan.meltemex.lib.reports.UserFeedbackReport;

import java.text.DateFormat;
import java.util.Locale;

import pe.com.claro.qoe.selfcare.R;

public class FeedbackTextFormatter {
	
	/**
	 * Built per instance, so each formatter owns its own formats.
	 */
	public DateFormat dateFormat;
	public DateFormat timeFormat;

	public UserFeedbackReport report;
	public Context context;
	
	
	public FeedbackTextFormatter(UserFeedbackReport report, Context context) {
		
		this.dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
		this.timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
		
		this.report = report;
		this.context = context;
	}
	
	
	/**
	 * Ordinals 0 to 7 each map to one string resource; any other ordinal returns null, which
	 * leaves the row's feedback text empty.
	 */
	public String getFeedbackText() {
		Resources resources = this.context.getResources();
		
		// Cases follow the declaration order of the feedback types.
		switch(this.report.getUserFeedbackType().ordinal()) {
		case 0:
			return resources.getString(R.string.drop_call);
		case 1:
			return resources.getString(R.string.echo_in_call);
		case 2:
			return resources.getString(R.string.impossible_to_hear_call);
		case 3:
			return resources.getString(R.string.impossible_to_call);
		case 4:
			return resources.getString(R.string.slow_connection);
		case 5:
			return resources.getString(R.string.impossible_to_connect);
		case 6:
			return resources.getString(R.string.data_connection_dropped);
		case 7:
			return resources.getString(R.string.bad_video_quality);
		}
		
		return null;
	}
}
