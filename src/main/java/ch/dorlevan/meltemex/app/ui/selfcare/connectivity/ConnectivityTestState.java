/*
 * Collects the progress of a connectivity test from listener callbacks. The inner
 * ConnectivityStateListener writes into the enclosing object's fields, and both those writes and
 * reset lock the enclosing instance. onStart clears everything and records the starting
 * connectivity type. A task's start sets the current task type and its end clears it again, and
 * the test's end sets finished. Code that reads the public fields directly gets no lock unless it
 * synchronizes on this object itself.
 */
package ch.dorlevan.meltemex.app.ui.selfcare.connectivity;

import ch.dorlevan.meltemex.lib.Types;
import ch.dorlevan.meltemex.lib.events.listener.ConnectivityTestListener;
import ch.dorlevan.meltemex.lib.reports.ConnectivityTaskReport;

import java.util.HashMap;

/**
 * A state holder to track the execution state of a connectivity test.
 */
public class ConnectivityTestState {

    public ConnectivityStateListener listener;
    public Types.ConnectivityType connectivityType;
    public Types.ConnectivityTaskType taskType;
    /**
     * The type at the start of the test; connectivityType can change afterwards through
     * network-condition callbacks.
     */
    public Types.ConnectivityType initialConnectivityType;
    public boolean finished = false;

    /**
     * Keyed by task type, so a task type that reports twice keeps only its latest report.
     */
    public HashMap<Types.ConnectivityTaskType, ConnectivityTaskReport> taskReports = new HashMap<>();

    /**
     * After reset, both types are Unknown and a null taskType means no task is running.
     */
    public synchronized void reset() {
        taskReports.clear();
        initialConnectivityType = Types.ConnectivityType.Unknown;
        connectivityType = Types.ConnectivityType.Unknown;
        taskType = null;
        finished = false;
    }

    /**
     * A listener of the connectivity test execution status.
     */
    public class ConnectivityStateListener extends ConnectivityTestListener {

        @Override
        public void onStart(Types.ConnectivityType initialType) {
            synchronized (ConnectivityTestState.this) {
                // reset synchronizes on the same object, and the lock is reentrant, so calling it
                // while holding the lock does not block.
                reset();
                connectivityType = initialType;
                initialConnectivityType = initialType;
            }
        }

        @Override
        public void onTaskStart(Types.ConnectivityTaskType taskType) {
            synchronized (ConnectivityTestState.this) {
                ConnectivityTestState.this.taskType = taskType;
            }
        }

        @Override
        public void onNetworkConditionStatusChanged(Types.ConnectivityType type) {
            synchronized (ConnectivityTestState.this) {
                connectivityType = type;
            }
        }

        @Override
        public void onTaskEnd(ConnectivityTaskReport taskReport) {
            synchronized (ConnectivityTestState.this) {
                // taskType is null between tasks, so a non-null value means a task has started and
                // not yet ended.
                taskType = null;
                taskReports.put(taskReport.getConnectivityTaskType(), taskReport);
            }
        }

        @Override
        public void onEnd() {
            synchronized (ConnectivityTestState.this) {
                finished = true;
            }
        }
    }
}
