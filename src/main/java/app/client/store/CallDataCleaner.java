/*
 * Deletes the current client's stored per-day call results up to a cutoff three months before the
 * given day. It takes the lock of the shared sequence counter and resolves the current client
 * through the client service. It then turns the cutoff date into a numeric day id and selects rows
 * matching both the client's install id and that cutoff. Each selected row is then deleted. If no
 * current client resolves, it deletes nothing.
 */
package app.client.store;

import app.analytics.CommonUtils;
import app.core.SdkCore;
import app.persistence.Condition;
import app.persistence.Selection;
import ch.dorlevan.meltemex.core.persistence.entities.Client;
import ch.dorlevan.meltemex.core.persistence.entities.DayCallResults;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class CallDataCleaner
{
    public SdkCore core = SdkCore.instance;

    /**
     * Reused by every call and changed only inside the sequenceCounter lock in deleteOldCallData.
     */
    public GregorianCalendar calendar = new GregorianCalendar();

    public SimpleDateFormat dateFormat = CommonUtils.createGmtDateFormat("dd/MM/yyyy", Locale.US);

    public void deleteOldCallData(int dayOfYear, int year)
    {
        synchronized (core.defaultService.sequenceCounter)
        {
            Client client = core.repositories.clientService.getCurrentClient();
            if(client == null)
                return;

            // Starting from now fills the time-of-day fields. The year and day are then
            // overwritten, and subtracting three months lets the calendar roll back across a year
            // boundary.
            this.calendar.setTime(new Date(System.currentTimeMillis()));
            this.calendar.set(Calendar.YEAR, year);
            this.calendar.set(Calendar.DAY_OF_YEAR, dayOfYear);
            this.calendar.add(Calendar.MONTH, -3);

            // Encodes year*1000 + day-of-year, so numeric order matches calendar order; for
            // example, day 75 of year 20 gives 20075.
            int dayId = this.calendar.get(Calendar.DAY_OF_YEAR) + this.calendar.get(Calendar.YEAR) * 1000;

            core.logManager.defaultTarget.log("Delete old call data until: " + dateFormat.format(this.calendar.getTime()));

            Selection selection = new Selection();

            // Both conditions come from one query and go into andClauses, so a row must match this
            // install and have a day id at or below the cutoff.
            Condition<DayCallResults> query = core.defaultService.sequenceCounter.callResults.query();
            Condition<DayCallResults> installCondition = query.equalTo(DayCallResults.INSTALL_ID,
                            client.getInstallId());
            selection.andClauses.add(installCondition);

            Condition<DayCallResults> upToDateCondition = query.lessOrEqual(DayCallResults.DAY_ID, dayId);
            selection.andClauses.add(upToDateCondition);

            // Rows are deleted one at a time by entity.
            for(DayCallResults results : core.defaultService.sequenceCounter.callResults.select(selection))
                core.defaultService.sequenceCounter.callResults.deleteById(results);

        }
    }
}
