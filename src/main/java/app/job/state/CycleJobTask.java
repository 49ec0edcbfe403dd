/*
 * Runs a child job after an optional step that tries to force the device onto the network
 * technology named in the spec, and reports progress and outcome to its parent. onStart either
 * runs ForceTechnologyTask or posts a successful BooleanResultEvent to itself straight away.
 * onSelfMessage then starts the child from the spec's group, and the child's end leads through
 * onChildDone to complete. The shared status field keeps the first reason recorded by the cancel,
 * timeout, failure or child-done paths. The finished flag makes complete send its FinishEvent only
 * once per start.
 */
package app.job.state;

import android.os.AsyncTask;

import app.call.model.BearerType;
import app.call.model.InstanceHolder;
import app.call.model.JobStatus;
import app.job.agent.JobExecutorAgent;
import app.job.agent.JobTask;
import app.jobs.message.Message;
import app.jobs.task.spec.NamedSpec;
import sms.geometry.Coordinate;

import java.util.Locale;
import java.util.Objects;

public class CycleJobTask extends JobTask {
	/**
	 * Only ever assigned while still null, so the earliest cause wins and later callbacks cannot
	 * overwrite it; onStop reports whatever is held here, which may still be null.
	 */
	public JobStatus status = null;
    public AsyncTask < String, Void, Boolean > forceTask;
    /**
     * Reset in onStart and set by complete, so a second call to complete in the same run returns
     * without sending another FinishEvent.
     */
    public Boolean finished = false;

    public CycleJobTask(JobExecutorAgent actor) {
        super(actor);
    }

	@Override
    public void onStart() {
    	// Progress marker at zero on start, paired with the (1,1,1) marker sent from onChildDone.
    	sendToParent(new Coordinate(0.0f, 0.0f, 0.0f));
        finished = false;

        NamedSpec s = (NamedSpec) spec;
        // With no name or with autoStart off, forcing is skipped and a true result is posted to
        // this task, so onSelfMessage takes the same path as a successful forcing.
        if (s.name != null && context.autoStart) {
	        forceTask = new ForceTechnologyTask();
	        forceTask.execute(s.name);
        } else {
            dispatch(new BooleanResultEvent(true));
        }
    }

    @Override
    public void onCancel(boolean byUser) {
        // AsyncTask.cancel means onPostExecute is not called for that task, so no result event
        // arrives later to start a child after cancelling.
        cancelForceTask();

        if (status == null) {
            status = byUser
                ? JobStatus.CancelledUser
                : JobStatus.UnknownError;
        }
    }

    @Override
    public void onProgress(int value) {
    }

    @Override
    public void onStartMessage() {
        idleSuppressed = true;
    }

    @Override
    public void onChildDone ()
    {
    	sendToParent (new Coordinate(1.0f, 1.0f, 1.0f));

    	// Ok is chosen only when the job was not cancelled, did not time out, had no end request
    	// and no cause was recorded earlier.
    	if (! cancelled && ! childFinished && ! endRequested &&
    	    status == null)
        {
    		status = JobStatus.Ok;
    	}

    	if (status == null)
    		status = JobStatus.UnknownError;

    	complete (status);
	}

    @Override
    public void onStop() {
        sendToParent(new StatusEvent(status));
    }

    @Override
    public void onChildFinished() {
        // Timeout paths record JobDurationExceeded only when no other cause came first.
        cancelForceTask();

        if (status == null)
			status = JobStatus.JobDurationExceeded;
	}
    @Override
    public void onChildMessage(Message message) {
        sendToParent(message);
    }
    @Override
    public void onSelfMessage(Message message) {
        if (message instanceof BooleanResultEvent) {
            if (((BooleanResultEvent) message).success) {
                NamedSpec s = (NamedSpec) spec;

                sendToParent(new ConfigEvent(s));

                // When startChild returns false, a FinishEvent goes out with the current status,
                // which can still be null at this point.
                if (startChild(s.group)) {
                    sendToParent(new NetworkInfoEvent(s));
                } else {
                    sendToParent(new FinishEvent(status));
                }
            } else {
                // A failed forcing ends the job with UnknownError and stops it without starting a
                // child.
                complete(JobStatus.UnknownError);
                sendStop();
            }
        }
    }

    @Override
    public void onMessageFromChild(Message message)
    {
        // An ExecuteMessage from the child stops this task; any other message is passed down to
        // the child through the dispatcher, and is dropped if either is missing.
        if (message instanceof ExecuteMessage) {
            sendStop ();
        }
        else {
            if (dispatcher != null && child != null)
                dispatcher.enqueue(this, child, message);
        }
    }

    @Override
    public void onFailed() {
        cancelForceTask();

        if (status == null)
            status = JobStatus.JobDurationExceeded;
    }

    public final class BooleanResultEvent extends Message {
        public boolean success;

        public BooleanResultEvent(boolean success) {
            this.success = success;
        }
    }

    public final void cancelForceTask() {
        if (forceTask != null) {
            forceTask.cancel(true);
            forceTask = null;
        }
    }

    /**
     * Cancels any forcing still running before marking the run finished, so a late forcing result
     * cannot follow the FinishEvent.
     */
    public final void complete(JobStatus status) {
        if (finished)
            return;

        cancelForceTask();
        finished = true;

        sendToParent(new FinishEvent(status));
    }

    public static final class ConfigEvent  extends Message
    {
        public ConfigEvent (NamedSpec config)
        {
            this.config = config;
        }
        public NamedSpec config;
    }

    public static final class NetworkInfoEvent  extends Message
    {
        public NetworkInfoEvent (NamedSpec config)
        {
            this.config = config;
        }

        public int getBitRate()
        {
            return bitRate;
        }
        public int getSignalLevel()
        {
            return signalLevel;
        }
        public NamedSpec getConfig()
        {
            return config;
        }
        
        /**
         * Both values start at -1 and nothing in this class sets them.
         */
        public int signalLevel = -1;
        public int bitRate = -1;
        
        public NamedSpec config;
    }

    public static final class StatusEvent  extends Message
    {
        public StatusEvent (JobStatus status)
        {
            this.status = status;
        }

        public JobStatus getStatus()
        {
            return status;
        }
        
        public JobStatus status;
    }

    public static final class FinishEvent  extends Message
    {
    	public FinishEvent (JobStatus status)
    	{
    		this.status = status;
    	}
    	
    	public JobStatus status = null;
    }

    /**
     * Attempts to force the device onto the stated technology.
     * Nothing is forced when the device is on WiFi.
     */
    public class ForceTechnologyTask extends AsyncTask < String, Void, Boolean >
    {
    	public final void log(String text) {
            // Each log line goes to the parent as a TextMessage as well as to the context log.
            sendToParent(new TextMessage(text));
            context.logMessage("[#CycleJobTask->RatForcingTask]: " + text);
        }

        @Override
        public Boolean doInBackground(String ... technology) {
            Boolean operationSuccess;
            
    		// Missing or empty arguments count as failure; a null first argument counts as success
    		// without any forcing.
    		if (technology != null && technology.length != 0) {
    			if (technology[0] != null) {
    				String techName = technology[0];

    				// Technology code; 0 means an unknown technology
    				int recordType = 0;
    				// Names are upper-cased in the default locale before comparing, so "4g"
    				// matches "4G"; any other name leaves the code at 0.
    				if (techName.toUpperCase(Locale.getDefault()).equals("2G")) {
    					recordType = 1;
    				} else if (techName.toUpperCase(Locale.getDefault()).equals("3G")) {
    					recordType = 2;
    				} else if (techName.toUpperCase(Locale.getDefault()).equals("4G")) {
    					recordType = 11;
    				} else if (techName.toUpperCase(Locale.getDefault()).equals("AUTO")) {
    					recordType = 9;
    				}
    	            
    	            // The WiFi check comes before the code check, so on WiFi even an unknown name
    	            // reports success.
    	            if (context.connectivityHelper.getConnectionType() == BearerType.Wifi) {
    		            log("Will not force technology as the device is on WiFi");
    		            operationSuccess = true;
    	            } else {
	    				if (recordType != 0) {
                            log("Setting technology : " + techName + " ... ");
                            if (InstanceHolder.Instance == null)
                                InstanceHolder.Instance = new InstanceHolder();
                            Objects.requireNonNull(InstanceHolder.Instance);
                            // This path always throws a NullPointerException
                            throw null;
						}
    		            // Reached only when the name matched none of the known values.
    		            log("Error. Unknown Technology");
    		            operationSuccess = false;
    	            }
    			} else {
    				operationSuccess = true;
    			}
    		} else {
    			operationSuccess = false;
    		}
    		
            return operationSuccess;
        }
        
        @Override
    	public void onPostExecute( Boolean protocolResult )
        {    		
    		// A null result is passed on as failure, so onSelfMessage always receives a definite
    		// true or false.
    		if (protocolResult != null)
                dispatch(new BooleanResultEvent(protocolResult));
    		else 
                dispatch(new BooleanResultEvent(false));
    	}	
    }
}
