package ch.dorlevan.meltemex.lib.events.listener;

import ch.dorlevan.meltemex.lib.events.Listener;
import ch.dorlevan.meltemex.lib.reports.EventReport;
import ch.dorlevan.meltemex.lib.reports.TaskReport;

public abstract class ReportListener implements Listener {

    public abstract void onLogAgentJobReport();

    public abstract void onLogAgentFeedbackReport();

    public abstract void onLogAgentCallReport();

    public abstract void onEventReport(EventReport report);

    public abstract void onNewTaskReport(TaskReport report);
}
