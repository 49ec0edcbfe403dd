/*
 * Orders feedback reports by timestamp, newest first; the fragment argument is not used.
 */
package app.feedback.summary;

import ch.dorlevan.meltemex.lib.reports.UserFeedbackReport;

import java.util.Comparator;

public class FeedbackTimestampComparator implements Comparator {
	
	public FeedbackTimestampComparator(FeedbackListFragment listFragment) {}

	@Override
	public int compare(Object object1, Object object2) {

		UserFeedbackReport report1 = (UserFeedbackReport) object1;
		UserFeedbackReport report2 = (UserFeedbackReport) object2;

		// Swapped operands: a 09:00 report against a 10:00 one compares positive, so 10:00 sorts
		// first.
		return report2.getTimestamp().compareTo(report1.getTimestamp());
	}
}
