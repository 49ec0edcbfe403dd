/*
 * Places a user-feedback report on the map at the report's location and timestamp. Its title shows
 * the timestamp as a short date and time in the default locale.
 */
package app.map.overlay.item;

import ch.dorlevan.meltemex.lib.reports.UserFeedbackReport;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class UserFeedbackItem extends ReportMarker {
    public UserFeedbackReport feedbackReport;

    public String text;

    @Override
    public String getSnippet() {
        return text;
    }

    public UserFeedbackItem(String thanks, String text, UserFeedbackReport report) {
        super(report.getLocation().getLatitude(), report.getLocation().getLongitude(), report.getTimestamp());

        this.feedbackReport = report;
        // The snippet shows this field, which holds the first constructor argument.
        this.text = thanks;
    }

    @Override
    public String getTitle() {
        DateFormat fmtDate = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
        DateFormat fmtTime = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());

        Date dt = new Date(this.timestamp);

        return fmtDate.format(dt) + " " + fmtTime.format(dt);
    }
}
