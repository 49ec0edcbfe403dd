/*
 * Routes call events from the inherited EventQueue to listeners: dispatch casts the target object
 * to Listener and calls onCallStarted or onCallEnded by event type. Any other type is ignored, and
 * a target that isn't a Listener throws ClassCastException.
 */
package ch.dorlevan.meltemex.core.subscribers;

import app.eventbus.EventData;
import app.eventbus.EventQueue;
import app.log.Logger;

public class CallDetectorSubscriber extends EventQueue {

    public static enum CallDetectorMessage {
        MSG_CALL_STARTED,
        MSG_CALL_ENDED
    }

    public interface Listener {
        public abstract void onCallEnded();

        public abstract void onCallStarted();
    }

    public CallDetectorSubscriber(Logger logger) {
        super(null);
    }

    @Override
    public void dispatch(Object obj, EventData eventdata) {
        Listener listener = (Listener) obj;
        Enum eventType = eventdata.type;
        if (eventType == CallDetectorMessage.MSG_CALL_STARTED)
            listener.onCallStarted();
        else
        if (eventType == CallDetectorMessage.MSG_CALL_ENDED)
            listener.onCallEnded();
    }
}
