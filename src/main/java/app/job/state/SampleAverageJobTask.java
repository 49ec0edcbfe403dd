/*
 * Runs the inner spec as a child and relays its results to the parent, holding back each detailed
 * record until the next one arrives. Successful positive parts values are gathered as samples, and
 * the last record, sent when the task stops, carries the sample count and rounded standard
 * deviation.
 */
package app.job.state;

import app.analytics.CommonUtils;
import app.call.model.JobResult;
import app.call.state.DetailedRecord;
import app.call.state.ReadOnlyDetailedRecord;
import app.job.agent.JobExecutorAgent;
import app.job.agent.JobTask;
import app.jobs.message.Message;
import app.jobs.task.spec.ScopedSpec;

import java.util.ArrayList;
import java.util.List;

public class SampleAverageJobTask extends JobTask
{
        /**
         * Holds the latest child record back, so only the final one gets the statistics.
         */
        public DetailedRecord pendingResult;
        public List < Integer > samples;

        public SampleAverageJobTask (JobExecutorAgent actor) { super (actor); }

    @Override
    public void onStart() {
        samples = new ArrayList<> ();
        startChild (((ScopedSpec) spec).inner);
    }

    @Override
    public void onChildDone() {
        sendStop ();
    }

    @Override
    public void onChildMessage(Message message) {
        if (message instanceof ReadOnlyDetailedRecord) {
            DetailedRecord result = (ReadOnlyDetailedRecord) message;

            // Only Ok results with a positive value count as samples; other results are still
            // forwarded.
            Integer bitRate = result.parts;
            if (result.sender == JobResult.Ok && bitRate != null && bitRate > 0)
                samples.add(bitRate);

            // The previous record goes out once a newer one replaces it.
            if (pendingResult != null)
                sendToParent(new ReadOnlyDetailedRecord(pendingResult));

            pendingResult = new DetailedRecord(result);
        }
        else sendToParent(message);
    }

    @Override
    public void onSelfMessage(Message message) {

    }

    @Override
    public void onCancel(boolean userRequest) {

    }

    @Override
    public void onMessageFromChild(Message message) {
        if (dispatcher != null && child != null)
            dispatcher.enqueue(this, child, message);
    }

    @Override
    public void onStartMessage() {

    }

    @Override
    public void onStop() {
        if (pendingResult != null) {
            // With fewer than two samples the final record is sent without statistics; e.g. three
            // samples give jitter repetitions 3 and retries the rounded deviation.
            if (samples.size() >= 2) {
                int stdev = (int) Math.round (CommonUtils.standardDeviation (samples));

                pendingResult.setJitterRepetitions(samples.size());
                pendingResult.setRetries(stdev);
            }

            sendToParent(pendingResult);
        }
    }

    @Override
    public void onProgress(int milliseconds) {

    }

    @Override
    public void onFailed() {

    }

    @Override
    public void onChildFinished() {

    }
}
