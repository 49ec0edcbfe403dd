/*
 * Reports the progress of a connectivity test run to registered listeners. The three convenience
 * methods fill dispatchMessage's unused arguments with null and a fresh empty Bundle.
 * dispatchMessage copies the listener list under the subscriber's monitor and queues one task on
 * the inherited executor, which picks the callback from the message and passes it only the
 * arguments it takes.
 */
package ch.dorlevan.meltemex.core.subscribers;

import android.os.Bundle;

import app.connectivity.ConnectivityError;
import app.connectivity.ConnectivityWarning;
import app.connectivity.TestKind;
import app.call.model.BearerType;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ConnectivityTestSubscriber extends Subscriber<ConnectivityTestSubscriber.Listener> {

    public static final int defaultValue = 0;

    public static enum Message {
        MSG_START,
        MSG_TASK_START,
        MSG_TASK_END,
        MSG_ON_NETWORK_CONDITION_STATUS_CHANGED,
        MSG_END
    }

    public static interface Listener {
        void onNetworkConditionStatusChanged(BearerType bearerTyp);
        void onTaskEnded(TestKind test, List<ConnectivityWarning> warnings, List<ConnectivityError> errors, Bundle result);
        void onStart(BearerType type);
        void onEnd();
        void onTaskStarted(TestKind test);
    }

    /**
     * Fits MSG_TASK_START; with MSG_TASK_END, listeners would receive null warnings and errors and
     * an empty Bundle.
     */
    public synchronized void dispatchMessageWithTask(Message message, TestKind task) {
        dispatchMessage(message, null, null, task, null, new Bundle());
    }

    public synchronized void dispatchMessageWithResults(Message message, TestKind task, List<ConnectivityWarning> warnings, List<ConnectivityError> errors, Bundle result) {
        dispatchMessage(message, warnings, errors, task, null, result);
    }

    /**
     * Fits MSG_START and MSG_ON_NETWORK_CONDITION_STATUS_CHANGED, the two messages that read the
     * condition.
     */
    public synchronized void dispatchMessageWithCondition(Message message, BearerType condition) {
        dispatchMessage(message, null, null, null, condition, new Bundle());
    }

    public synchronized void dispatchMessage(final Message message, final List<ConnectivityWarning> warnings, final List<ConnectivityError> errors, final TestKind test, final BearerType condition, final Bundle result) {
        // The monitor covers only this copy and the hand-off; the callbacks run later on the
        // executor thread, against the listeners present at call time.
        final LinkedList listeners = new LinkedList(this.listeners);
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    for (Iterator it = listeners.iterator(); it.hasNext();) {
                        Listener listener = (Listener) it.next();
                        // An exception from any listener ends the loop and is swallowed by the
                        // catch, so later listeners miss this message.
                        if (message == Message.MSG_START)
                            listener.onStart(condition);
                        else
                        if (message == Message.MSG_TASK_START)
                            listener.onTaskStarted(test);
                        else
                        if (message == Message.MSG_TASK_END)
                            listener.onTaskEnded(test, warnings, errors, result);
                        else
                        if (message == Message.MSG_ON_NETWORK_CONDITION_STATUS_CHANGED)
                            listener.onNetworkConditionStatusChanged(condition);
                        else
                        if (message == Message.MSG_END)
                            listener.onEnd();
                    }

                } catch (Exception e) {}
            }

        });
    }
}
