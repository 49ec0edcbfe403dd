/*
 * Runs one child task spec a set number of times in a row, optionally waiting between repetitions,
 * and relays the child's messages upward with the current repetition stamped in. advance either
 * starts the next repetition or stops the loop. onChildDone and the LoopMarker self message both
 * lead back to it, so index counts started repetitions and index - 1 is the zero-based number of
 * the one running. Whether the parent is a StartJob, held in fromStart, decides whether the loop
 * can stop early and how stamped data is laid out.
 */
package app.job.state;

import app.job.agent.JobExecutorAgent;
import app.job.agent.JobTask;
import app.jobs.message.Message;
import app.jobs.task.spec.LoopSpec;
import app.jobs.task.spec.TaskSpec;
import filter.view.FilterReader;
import filter.view.FilterWriter;
import sms.geometry.Coordinate;
import sms.geometry.Coordinate2D;
import sms.geometry.Coordinate3D;
import sms.geometry.FloatValue;

public class LoopJob extends JobTask {

    /**
     * Number of repetitions started so far: 0 before the first advance, then 1 up to repetitions.
     */
    public int index;

    /**
     * Set once in onStart. Only when true can shouldStop end the loop early. It also switches
     * which FilterWriter fields are stamped and suppresses LoopStep and LoopContinuation messages.
     */
    public boolean fromStart;

    public LoopJob(JobExecutorAgent context) {
        super(context);
    }

    @Override
    public void onStart() {
        fromStart = parent instanceof StartJob;
        if (fromStart) {
            idleSuppressed = true;
        }

        // Reset before advance, so a repetitions count of 0 stops at once without ever starting
        // the child.
        index = 0;
        advance();
    }

    @Override
    public void onStartMessage() {
        LoopSpec loop = (LoopSpec) spec;

        if (!fromStart) {
            // Announces the zero-based number of the running repetition to the parent; loops under
            // a StartJob skip this.
            sendToParent(new LoopStep(loop.child, loop, index - 1));
        }
    }

    @Override
    public void onChildFinished() {

    }

    @Override
    public void onChildMessage(Message message) {
        if (message instanceof FloatValue) {
            // Scale the child's progress into the slice of the current repetition
            LoopSpec loop = (LoopSpec) spec;
            int i = index - 1;
            int t = loop.repetitions;
            // Coordinate messages reach here only as FloatValue; their altitude, not a value
            // field, is taken as the child's progress.
            if (message instanceof Coordinate) {
                Coordinate c = (Coordinate) message;
                // Each repetition owns 1/t of the range: with 4 repetitions, the third (i = 2)
                // reporting 0.5 gives 2/4 + 0.5/4 = 0.625. With t == 0 the progress is 1.
                float p = t != 0 ? i / (float) t + c.altitude * (1f / t) : 1f;
                sendToParent(new Coordinate3D(c.x, c.y, c.altitude, p));
            } else {
                FloatValue r = (FloatValue) message;
                float p = t != 0 ? i / (float) t + r.value * (1f / t) : 1f;
                sendToParent(new Coordinate2D(r.value, p));
            }
        }
        else if (message instanceof CycleJobTask.NetworkInfoEvent) {
            LoopSpec loop = (LoopSpec) spec;
            CycleJobTask.NetworkInfoEvent networkInfo = (CycleJobTask.NetworkInfoEvent) message;
            // The event's fields are overwritten in place with the zero-based repetition and the
            // repetition count before it is forwarded.
            networkInfo.signalLevel = index - 1;
            networkInfo.bitRate = loop.repetitions;
            sendToParent(message);
        }
        else if (message instanceof FilterReader) {
            int i = index - 1;
            LoopSpec loop = (LoopSpec) spec;
            int limit = loop.repetitions;

            FilterWriter writer = ((FilterReader) message).toWriter();

            // Under a StartJob the position goes into mode and offset; otherwise it goes into
            // priority and limit, and the loop spec becomes the range.
            if (fromStart) {
                writer.setMode(i);
                writer.setOffset(limit);
            }
            else {
                writer.setPriority(i);
                writer.setLimit(limit);
                writer.setRange((LoopSpec) spec);
            }

            Class<? extends Message> objectClass = message.getClass();
            // The rebuilt reader is cast to the incoming message's runtime class, so toReader must
            // return that class. result is null only when toReader returns null, and then nothing
            // is forwarded.
            Message result = objectClass.isInstance(message)
                    ? objectClass.cast(writer.toReader())
                    : null;

            if (result != null) {
                if (!fromStart) {
                    // The continuation is sent before the updated reader itself.
                    sendToParent(new LoopContinuation((FilterReader) result, loop.child, loop, index - 1));
                }
                sendToParent(result);
            }
        }
        else if (message instanceof Walker.StepNext) {
            // Each kind of Walker step message gets the zero-based repetition as its rank and is
            // forwarded; any other message is passed up unchanged.
            int i = index - 1;
            ((Walker.StepNext) message).rank = i;
            sendToParent(message);
        }
        else if (message instanceof Walker.StepEnter) {
            int i = index - 1;
            ((Walker.StepEnter) message).rank = i;
            sendToParent(message);
        }
        else if (message instanceof Walker.StepBegin) {
            int i = index - 1;
            ((Walker.StepBegin) message).rank = i;
            sendToParent(message);
        }
        else if (message instanceof Walker.StepDone) {
            int i = index - 1;
            ((Walker.StepDone) message).rank = i;
            sendToParent(message);
        }
        else {
            sendToParent(message);
        }
    }

    @Override
    public void onCancel(boolean forced) {

    }

    @Override
    public void onProgress(int progress) {

    }

    @Override
    public void onFailed() {

    }

    @Override
    public void onChildDone() {
        if (shouldStop()) return;

        LoopSpec loop = (LoopSpec) spec;
        // A null or zero delay starts the next repetition right away; otherwise a LoopMarker self
        // message, scheduled after the delay, does it.
        if (loop.timeBetweenRepetitions != null && loop.timeBetweenRepetitions != 0) {
            scheduleMessage(loop.timeBetweenRepetitions, new LoopMarker());
        } else {
            advance();
        }
    }

    @Override
    public void onSelfMessage(Message message) {
        if (message instanceof LoopMarker) {
            // The stop check is repeated because cancellation or an end request may arrive during
            // the delay.
            if (shouldStop()) return;

            advance();
        }
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onMessageFromChild(Message message) {
        // Messages for the child are queued through the dispatcher; with no dispatcher or no
        // running child they are dropped.
        if (dispatcher != null && child != null) {
            dispatcher.enqueue(this, child, message);
        }
    }

    public final boolean shouldStop() {
        // Only loops under a StartJob stop early; elsewhere this returns false and the loop runs
        // every repetition.
        if (fromStart && (cancelled || childFinished || endRequested)) {
            sendStop();
            return true;
        }
        return false;
    }

    public final void advance() {
        LoopSpec spec = (LoopSpec) super.spec;

        // With repetitions 3, the child is started with index 1, 2 and 3, and the fourth call
        // stops the loop.
        if (index < spec.repetitions) {
            index++;
            startChild(spec.child);
        }
        else {
            sendStop();
        }
    }

    /**
     * Self message that ends the wait between repetitions.
     */
    public class LoopMarker extends Message {

    }

    /**
     * Carries the child spec, the loop spec and the zero-based repetition number.
     */
    public class LoopStep extends Message {

        public TaskSpec jobA;

        public LoopSpec jobB;

        public int indexValue;

        public LoopStep(TaskSpec task, LoopSpec loop, int i) {
            jobA = task;
            jobB = loop;
            indexValue = i;
        }
    }

    /**
     * Like LoopStep, plus the updated FilterReader that it is sent ahead of.
     */
    public class LoopContinuation extends Message {

        public TaskSpec jobA;

        public LoopSpec jobB;

        public int indexValue;

        public FilterReader owner;

        public LoopContinuation(FilterReader owner, TaskSpec task, LoopSpec loop, int i) {
            jobA = task;
            jobB = loop;
            indexValue = i;
            this.owner = owner;
        }
    }
}
