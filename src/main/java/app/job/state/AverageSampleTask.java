package app.job.state;

import app.analytics.CommonUtils;
import app.call.model.JobResult;
import app.call.state.NoOpServiceState;
import app.call.state.ServiceState;
import app.job.agent.JobExecutorAgent;
import app.job.agent.JobTask;
import app.jobs.message.Message;
import app.jobs.task.spec.ForwardingSpec;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs one child task and adds to its last summary the spread of positive serial values from
 * successful results.
 */
public class AverageSampleTask extends JobTask {

    public List<Integer> samples;
    public ServiceState summary;

    public AverageSampleTask(JobExecutorAgent owner) {
        super(owner);
    }

    @Override
    public void onStartMessage() {

    }

    @Override
    public void onChildMessage(Message message) {

        // Each summary is sent upward only when the next one arrives, so the last one is held back
        // for onStop(). Samples exist only after onStart().
        if ( message instanceof NoOpServiceState ) {

            ServiceState stats = (NoOpServiceState)message;
            Integer serial = stats.serial;

            // Only Ok results with a positive serial are sampled.
            if ( stats.target == JobResult.Ok && serial != null && serial > 0 ) {

                samples.add(serial);
            }

            if ( summary != null )
                sendToParent(new NoOpServiceState(summary));

            summary = new ServiceState(stats);

        } else {

            sendToParent(message);
        }
    }

    @Override
    public void onStart() {

        samples = new ArrayList<>();
        startChild(((ForwardingSpec)spec).inner);
    }

    @Override
    public void onChildDone() {

        sendStop();
    }

    @Override
    public void onStop() {

        if ( summary != null ) {

            // With two or more samples, group holds the sample count and index holds their
            // standard deviation rounded to an int. With fewer samples, the summary is sent
            // unchanged.
            if ( samples.size() >= 2 ) {

                int average = (int)Math.round(CommonUtils.standardDeviation(samples));
                summary.setGroup(samples.size());
                summary.setIndex(average);
            }

            sendToParent(summary);
        }
    }

    @Override
    public void onCancel(boolean userCanceled) {

    }

    @Override
    public void onChildFinished() {

    }

    @Override
    public void onProgress(int progress) {

    }

    @Override
    public void onFailed() {

    }

    @Override
    public void onSelfMessage(Message message) {

    }

    @Override
    public void onMessageFromChild(Message message) {

        // Messages from the parent go down to the child only once a dispatcher and a child exist;
        // otherwise they are dropped.
        if ( dispatcher != null  && child != null )
            dispatcher.enqueue(this, child, message);
    }
}
