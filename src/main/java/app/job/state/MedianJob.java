/*
 * Runs one wrapped child spec and relays its messages, holding each result record back until the
 * next one arrives. The last record is sent at stop time, carrying statistics over all successful
 * ranks. samples collects the positive ranks of records with an Ok origin, and pendingResult keeps
 * the newest record until onStop releases it.
 */
package app.job.state;

import app.analytics.CommonUtils;
import app.call.model.JobResult;
import app.call.state.MiniRecord;
import app.call.state.ReadOnlyMiniRecord;
import app.job.agent.JobExecutorAgent;
import app.job.agent.JobTask;
import app.jobs.message.Message;
import app.jobs.task.spec.WrapperSpec;

import java.util.ArrayList;
import java.util.List;

public class MedianJob extends JobTask {

    /**
     * Positive ranks of records whose origin is Ok, in arrival order; created afresh in onStart.
     */
    public List<Integer> samples;

    public MiniRecord pendingResult;

    public MedianJob(JobExecutorAgent context) {
        super(context);
    }

    @Override
    public void onStart() {
        samples = new ArrayList<>();
        startChild(((WrapperSpec)spec).innerSpec);
    }

    @Override
    public void onStartMessage() {

    }

    @Override
    public void onChildDone() {
        // On cancellation, a finished child phase or an end request nothing more happens here;
        // otherwise the job stops once its child is done.
        if (cancelled || childFinished || endRequested)
            return;

        sendStop();
    }

    @Override
    public void onCancel(boolean forced) {

    }

    @Override
    public void onChildFinished() {

    }

    @Override
    public void onChildMessage(Message message) {
        if (message instanceof ReadOnlyMiniRecord) {
            ReadOnlyMiniRecord record = (ReadOnlyMiniRecord) message;

            Integer rank = record.rank;
            // A null, zero or negative rank, or any origin other than Ok, keeps the record out of
            // the samples, but the record is still relayed.
            if (record.origin == JobResult.Ok && rank != null && rank > 0) {
                samples.add(rank);
            }

            // Forward the previous result; the latest one is held back until the job stops
            if (pendingResult != null) {
                sendToParent(new ReadOnlyMiniRecord(pendingResult));
            }

            // The held record is a new MiniRecord built from the received one, so onStop can set
            // fields on it.
            pendingResult = new MiniRecord(record);
        }
        else {
            sendToParent(message);
        }
    }

    @Override
    public void onSelfMessage(Message message) {

    }

    @Override
    public void onMessageFromChild(Message message) {
        if (dispatcher != null && child != null) {
            dispatcher.enqueue(this, child, message);
        }
    }

    @Override
    public void onProgress(int progress) {

    }

    @Override
    public void onFailed() {

    }

    @Override
    public void onStop() {
        // If no record ever arrived, nothing is sent. With fewer than two samples the held record
        // goes out unchanged. Otherwise it gets the sample count and the rounded standardDeviation
        // result, the jitter that MiniRecord.getJitter reads.
        if (pendingResult != null) {
            if (samples.size() >= 2) {
                // Rounding to the nearest int turns a deviation of 8.4 into 8 and one of 8.5 into
                // 9.
                int jitter = (int) Math.round(CommonUtils.standardDeviation(samples));
                pendingResult.setChannel(samples.size());
                pendingResult.setParts(jitter);
            }
            // Unlike the forwards in onChildMessage, the held MiniRecord is sent as it is, not
            // wrapped in a new ReadOnlyMiniRecord.
            sendToParent(pendingResult);
        }
    }
}
