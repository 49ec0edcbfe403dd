package app.job.state;

import app.call.model.JobResult;
import app.job.agent.JobExecutorAgent;
import app.job.agent.JobTask;
import app.jobs.message.Message;
import app.jobs.task.spec.GroupSpec;
import app.jobs.task.spec.LoopSpec;
import app.jobs.task.spec.TaskSpec;

import java.util.List;

/**
 * Runs the task specs of a group one after the other, from the session start that reaches it
 * from the parent, and reports each task's start and end to the parent with its position in the
 * group. The enclosing cycle loop fills in the rank.
 */
public class Walker extends JobTask {

    public int position;

    public Walker(JobExecutorAgent context) {
        super(context);
    }

    @Override
    public void onStart() {
        position = 0;
    }

    public final void advance() {
        List<TaskSpec> children = ((GroupSpec) spec).getChildren();
        if (children == null || position >= children.size()) {
            sendStop();
            return;
        }

        TaskSpec task = children.get(position);
        sendToParent(new StepNext(task, position));
        startChild(task);
    }

    public final JobResult taskStatus() {
        if (cancelled) {
            return JobResult.CancelledUser;
        }
        if (endRequested) {
            return JobResult.Timeout;
        }
        if (childFinished) {
            return JobResult.JobDurationExceeded;
        }
        return JobResult.Ok;
    }

    @Override
    public void onStartMessage() {
        sendToParent(new StepEnter(((GroupSpec) spec).getChildren().get(position), position));
    }

    @Override
    public void onChildDone() {
        TaskSpec task = ((GroupSpec) spec).getChildren().get(position);
        JobResult status = taskStatus();

        StepBegin ending = new StepBegin(task, position);
        ending.status = status;
        sendToParent(ending);
        StepDone ended = new StepDone(task, position);
        ended.status = status;
        sendToParent(ended);

        // A cancelled or ended group is already stopping.
        if (cancelled || childFinished || endRequested) {
            return;
        }
        position++;
        advance();
    }

    @Override
    public void onChildMessage(Message message) {
        sendToParent(message);
    }

    @Override
    public void onMessageFromChild(Message message) {
        if (message instanceof ResultMessage) {
            // The session start: the tasks run only in an open session.
            if (((ResultMessage) message).result) {
                advance();
            }
        } else if (dispatcher != null && child != null) {
            dispatcher.enqueue(this, child, message);
        }
    }

    @Override
    public void onSelfMessage(Message message) {

    }

    @Override
    public void onChildFinished() {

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
    public void onStop() {

    }

    /**
     * One task of the group: step is the task's own spec, node the loop that repeats it.
     */
    public abstract static class Step extends Message {
        public TaskSpec step;
        public LoopSpec node;
        public int rank;
        public int position;
        public JobResult status;

        public Step(TaskSpec task, int position) {
            this.node = task.getNextLoopSpec();
            this.step = node.getChild();
            this.position = position;
        }

        public TaskSpec getStep() {
            return step;
        }

        public LoopSpec getNode() {
            return node;
        }

        public int getRank() {
            return rank;
        }

        public int getPosition() {
            return position;
        }

        public JobResult getStatus() {
            return status;
        }
    }

    public static class StepNext extends Step {
        public StepNext(TaskSpec task, int position) {
            super(task, position);
        }
    }

    public static class StepEnter extends Step {
        public StepEnter(TaskSpec task, int position) {
            super(task, position);
        }
    }

    public static class StepBegin extends Step {
        public StepBegin(TaskSpec task, int position) {
            super(task, position);
        }
    }

    public static class StepDone extends Step {
        public StepDone(TaskSpec task, int position) {
            super(task, position);
        }
    }
}
