/*
 * Passes report events to Listener objects, using the event type to choose among five callbacks.
 * The three list messages carry no data. Event and task reports take their entity from the event's
 * extras. A failure inside the callback branch is logged and not rethrown, so dispatch returns
 * normally.
 */
package ch.dorlevan.meltemex.core.subscribers;

import android.util.Log;

import app.eventbus.EventData;
import app.eventbus.EventQueue;
import app.log.Logger;

import ch.dorlevan.meltemex.core.persistence.entities.ReportEvent;
import ch.dorlevan.meltemex.core.persistence.entities.ReportTask;

public class ReportSubscriber extends EventQueue {

    public ReportSubscriber(Logger log) { super(log); }

    @Override
    public void dispatch(Object o, EventData data) {
        // o must implement Listener. This cast sits outside the try, so a mismatch propagates out
        // of dispatch.
        ReportSubscriber.Listener listener = (ReportSubscriber.Listener) o;
        try {
            // The list messages ignore data.extras. A type not named here falls through with no
            // call.
            if (data.type == ReportMessage.MSG_NEW_JOB_LIST) {
                listener.onJobList();
            } else if (data.type == ReportMessage.MSG_NEW_CALL_LIST) {
                listener.onCallList();
            } else if (data.type == ReportMessage.MSG_NEW_FEEDBACK_LIST) {
                listener.onFeedbackList();
            } else if (data.type == ReportMessage.MSG_NEW_EVENT_REPORT) {
                // If event_report holds a type other than ReportEvent, the cast throws inside the
                // try and is logged. A missing key passes null to the listener.
                listener.onEventReport((ReportEvent) data.extras.get("event_report"));
            } else if (data.type == ReportMessage.MSG_NEW_TASK_REPORT) {
                listener.onTaskReport((ReportTask) data.extras.get("task_report"));
            }
        } catch (Exception e) { Log.e("ReportSubscriber", "Failed to deliver report", e); }
    }

    public enum ReportMessage {
        MSG_NEW_JOB_LIST,
        MSG_NEW_CALL_LIST,
        MSG_NEW_FEEDBACK_LIST,
        MSG_NEW_EVENT_REPORT,
        MSG_NEW_TASK_REPORT
    }

    public interface Listener {
        void onJobList();

        void onCallList();

        void onFeedbackList();

        void onEventReport(ReportEvent event);

        void onTaskReport(ReportTask task);
    }
}
