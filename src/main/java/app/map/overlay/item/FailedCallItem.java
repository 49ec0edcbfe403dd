/*
 * Places a failed-call report on the map at the report's location and timestamp. Its title is the
 * timestamp as a short date and time in the default locale. Its snippet is a fixed localized
 * string read through the stored context.
 */
package app.map.overlay.item;

import android.content.Context;

import ch.dorlevan.meltemex.lib.reports.CallReport;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import pe.com.claro.qoe.selfcare.R;

public class FailedCallItem extends ReportMarker {
    public CallReport callReport;

    /**
     * Kept so getSnippet can resolve the string resource each time it is called.
     */
    public Context context;

    @Override
    public String getSnippet() {
        return this.context.getString(R.string.failed_call);
    }

    public FailedCallItem(CallReport report, Context context) {
        super(report.getLocation().getLatitude(), report.getLocation().getLongitude(), report.getTimestamp());

        this.callReport = report;
        this.context = context;
    }

    @Override
    public String getTitle() {
        DateFormat fmtDate = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
        DateFormat fmtTime = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());

        Date dt = new Date(this.timestamp);

        return fmtDate.format(dt) + " " + fmtTime.format(dt);
    }
}
