/*
 * Holds one cycle report's task reports in timestamp order, plus the job nickname and the cycle
 * time formatted as a short date and time. loadReport replaces the list contents, sorts them, then
 * copies the nickname and time text. For timestamps 30, null and 10, the list becomes 10, 30,
 * null.
 */
package app.callresults.detail;

import android.util.Log;

import ch.dorlevan.meltemex.lib.reports.CycleReport;
import ch.dorlevan.meltemex.lib.reports.TaskReport;

import java.text.DateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class TaskReportList {
    public LinkedList<TaskReport> taskReports = new LinkedList<>();
    public String nickName;
    public String timeText;
    public DateFormat dateFormat;

    //region constructor_s
    public TaskReportList() {
        dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
        taskReports = new LinkedList<>();
    }
    //endregion constructor_e

    public void loadReport(CycleReport report) {
        // A null report leaves the previous list, nickname and time text unchanged.
        if (report == null) return;
        // Any exception is logged and swallowed, so the list may be left cleared or unsorted with
        // the old nickname and time text.
        try {
            List<TaskReport> newList = report.getTaskReportList();
            taskReports.clear();
            taskReports.addAll(newList);

            // Collections.sort is stable, so tasks with equal timestamps and tasks without one
            // keep their original relative order.
            Collections.sort(taskReports, new Comparator() {
                public int compare(Object o1, Object o2) {
                    TaskReport p1 = (TaskReport) o1;
                    TaskReport p2 = (TaskReport) o2;

                    // Sorts ascending by timestamp. Tasks with a null timestamp are placed
                    // after all timestamped tasks and compare as equal among themselves.
                    if (p1.getTimestamp() != null && p2.getTimestamp() != null) {
                        if (p1.getTimestamp() > p2.getTimestamp())
                            return 1;
                        else if (p1.getTimestamp() < p2.getTimestamp())
                            return -1;
                    }
                    if (p1.getTimestamp() == null && p2.getTimestamp() != null)
                        return 1;
                    if (p1.getTimestamp() != null && p2.getTimestamp() == null)
                        return -1;
                    return 0;
                }
            });

            nickName = report.getJobNickName();
            // timeText is only overwritten when the cycle has a timestamp, so it can keep the
            // value from an earlier load.
            if (report.getTimestamp() != null)
                timeText = dateFormat.format(report.getTimestamp());

        } catch (Exception ex) {
            Log.e("MelteMex", ex.toString());
        }
    }
}
