package app.job.state;

import app.analytics.CommonUtils;
import app.call.model.JobResult;
import app.call.state.ExtendedRecord;
import app.call.state.ReadOnlyExtendedRecord;
import app.job.agent.JobExecutorAgent;
import app.job.agent.JobTask;
import app.jobs.message.Message;
import app.jobs.task.spec.WrappedSpec;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the HTTP transfer loop and holds back the latest record, so that on stop the final record
 * carries the sample count and the spread of the successful transfer times.
 */
public class Aggregator extends JobTask {

    public List<Integer> samples;

    public ExtendedRecord pendingResult;

    public Aggregator(JobExecutorAgent context) {
        super(context);
    }

    @Override
    public void onStart() {
        samples = new ArrayList<>();
        startChild(((WrappedSpec) spec).inner);
    }

    @Override
    public void onStartMessage() {

    }

    @Override
    public void onChildDone() {
        sendStop();
    }

    @Override
    public void onChildMessage(Message message) {
        if (message instanceof ReadOnlyExtendedRecord) {
            ExtendedRecord record = (ReadOnlyExtendedRecord) message;

            Integer transferTime = record.transferTime;
            if (record.destination == JobResult.Ok && transferTime != null && transferTime > 0) {
                samples.add(transferTime);
            }

            if (pendingResult != null) {
                sendToParent(new ReadOnlyExtendedRecord(pendingResult));
            }
            pendingResult = new ExtendedRecord(record);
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
    public void onCancel(boolean forced) {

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
    public void onStop() {
        if (pendingResult != null) {
            if (samples.size() >= 2) {
                pendingResult.jitterRepetitions = samples.size();
                pendingResult.jitter = (int) Math.round(CommonUtils.standardDeviation(samples));
            }
            sendToParent(new ReadOnlyExtendedRecord(pendingResult));
        }
    }
}
