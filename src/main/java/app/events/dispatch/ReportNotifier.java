/*
 * Turns report subscriber callbacks into typed EventData messages and queues each one as a
 * DispatchTask on the inherited executor, instead of calling a listener directly. dispatch later
 * maps a message type back to the matching ReportListener callback. Event and task reports travel
 * as EventReport and TaskReport wrappers in the payload under fixed string keys, and dispatch
 * reads them back under the same keys. The three list callbacks carry no payload.
 */
package app.events.dispatch;

import app.events.DispatchTask;
import app.events.EventData;
import app.events.EventDispatcher;

import ch.dorlevan.meltemex.core.persistence.entities.ReportEvent;
import ch.dorlevan.meltemex.core.persistence.entities.ReportTask;
import ch.dorlevan.meltemex.core.subscribers.ReportSubscriber;
import ch.dorlevan.meltemex.lib.events.Listener;
import ch.dorlevan.meltemex.lib.events.listener.ReportListener;
import ch.dorlevan.meltemex.lib.reports.EventReport;
import ch.dorlevan.meltemex.lib.reports.TaskReport;

public final class ReportNotifier
    extends EventDispatcher
    implements ReportSubscriber.Listener
{
    ///////////////////////////////////////////////////////////////////////////
    // Messages
    ///////////////////////////////////////////////////////////////////////////

    public enum ReportMessage
    {
        /**
         * Type tags stored in EventData and compared by identity in dispatch; a constant without a
         * branch there is ignored when dispatched.
         */
        MSG_LOG_AGENT_NEW_REPORT,
        MSG_LOG_AGENT_NEW_FEEDBACK,
        MSG_LOG_AGENT_NEW_CALL,

        MSG_NEW_EVENT_REPORT,
        MSG_LOG_AGENT_NEW_TASK_REPORT
    }

    ///////////////////////////////////////////////////////////////////////////
    // Individual notifiers.
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onEventReport(ReportEvent eventReport) {
        EventData event = new EventData(ReportMessage.MSG_NEW_EVENT_REPORT);
        // The persistence entity is wrapped in its report form before queuing, so listeners
        // receive an EventReport and not the entity.
        EventReport report = new EventReport(eventReport);
        // This key must match the one read back in dispatch, or the listener is handed whatever
        // the payload returns for a missing key.
        event.payload.put("eventReportKey", report);
        executor.execute(new DispatchTask(this, event));
    }

    @Override
    public void onFeedbackList() {
        EventData event = new EventData(ReportMessage.MSG_LOG_AGENT_NEW_FEEDBACK);
        executor.execute(new DispatchTask(this, event));
    }

    @Override
    public void onJobList() {
        // A job-list change goes out as MSG_LOG_AGENT_NEW_REPORT, which dispatch delivers as
        // onLogAgentJobReport.
        EventData event = new EventData(ReportMessage.MSG_LOG_AGENT_NEW_REPORT);
        executor.execute(new DispatchTask(this, event));
    }

    @Override
    public void onTaskReport(ReportTask taskReport) {
        EventData event = new EventData(ReportMessage.MSG_LOG_AGENT_NEW_TASK_REPORT);
        TaskReport report = new TaskReport(taskReport);
        // Stored under the key that dispatch reads in its task-report branch.
        event.payload.put("taskReportKey", report);
        executor.execute(new DispatchTask(this, event));
    }

    @Override
    public void onCallList() {
        EventData event = new EventData(ReportMessage.MSG_LOG_AGENT_NEW_CALL);
        executor.execute(new DispatchTask(this, event));
    }

    @Override
    public void dispatch(Listener listener, EventData event) {
        // Every listener passed here must be a ReportListener; any other type makes this cast
        // throw ClassCastException.
        ReportListener reportListener = (ReportListener) listener;

        final Enum type = event.type;

        if (type == ReportMessage.MSG_LOG_AGENT_NEW_REPORT) {
            reportListener.onLogAgentJobReport();
        } else if (type == ReportMessage.MSG_LOG_AGENT_NEW_FEEDBACK) {
            reportListener.onLogAgentFeedbackReport();
        } else if (type == ReportMessage.MSG_LOG_AGENT_NEW_CALL) {
            reportListener.onLogAgentCallReport();
        } else if (type == ReportMessage.MSG_NEW_EVENT_REPORT) {
            // The payload value is cast back to EventReport, so only the wrapper stored by
            // onEventReport may sit under this key.
            reportListener.onEventReport((EventReport) event.payload.get("eventReportKey"));
        } else if (type == ReportMessage.MSG_LOG_AGENT_NEW_TASK_REPORT) {
            reportListener.onNewTaskReport((TaskReport) event.payload.get("taskReportKey"));
        }
    }
}
