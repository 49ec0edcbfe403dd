/*
 * Abstract base for jobs. Its public fields start null for other code to assign: a database
 * helper, a job database, a session, a flusher and a scheduler. Subclasses must implement
 * handleStop from SdkCore.Callbacks.
 */
package app.core;

import app.device.agent.JobScheduler;
import app.device.agent.JobSessionBase;
import app.device.agent.SessionFlusher;

import app.sdk.core.persistence.DatabaseHelper;
import app.persistence.JobDatabase;

public abstract class BaseJob implements SdkCore.Callbacks {

    public DatabaseHelper requestFactory = null;
    public JobDatabase responseParser = null;

    public JobSessionBase queueTask = null;

    public SessionFlusher sender = null;

    public JobScheduler listener = null;

    @Override
    public abstract void handleStop();

}
