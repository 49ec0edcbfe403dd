/*
 * Delivers session start and end events to LogAgentListener objects. The event's type picks the
 * callback, and the session trigger and success flag are read from the event's extras.
 */
package ch.dorlevan.meltemex.core.subscribers;

import app.call.model.SessionTrigger;
import app.eventbus.EventData;
import app.eventbus.EventQueue;
import app.log.Logger;

public class LogAgentSubscriber extends EventQueue {
    public LogAgentSubscriber(Logger log) {
        super(log);
    }

    @Override
    public void dispatch(Object o, EventData data) {
        // The cast throws ClassCastException if o does not implement LogAgentListener. Event types
        // other than the two below make no call.
        LogAgentListener subscriber = (LogAgentListener) o;
        if (data.type == LogAgentMessage.MSG_SESSION_START) {
            // param_success is unboxed to boolean, so a start event whose extras lack it throws
            // NullPointerException.
            subscriber.onSessionStart((SessionTrigger) data.extras.get("param_cyle_report"), (Boolean) data.extras.get("param_success"));
        } else if (data.type == LogAgentMessage.MSG_SESSION_END) {
            subscriber.onSessionEnd((SessionTrigger) data.extras.get("param_cyle_report"));
        }
    }

    public enum LogAgentMessage {
        MSG_SESSION_START,
        MSG_SESSION_END
    }

    public interface LogAgentListener {
        void onSessionStart(SessionTrigger sessionTrigger, boolean success);

        void onSessionEnd(SessionTrigger sessionTrigger);
    }
}
