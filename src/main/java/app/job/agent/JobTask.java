/*
 * Runs a tree of jobs, a parent with at most one live child at a time, on one thread that drains a
 * shared MessageQueue. create maps a spec to its concrete task. execute starts only a root
 * StartJob, on a new thread whose run loop calls start and then hands each queued message to its
 * receiver's handle. startChild links a child to the same queue and sends it ChildStartMessage, so
 * the child's start also runs on that thread. Timeout, cancel, completion and progress flow down
 * the tree, StartMessage and ChildDoneMessage flow up, and StopMessage ends a task and detaches it
 * from the queue.
 */
package app.job.agent;

import app.job.state.AverageSampleTask;
import app.job.state.Aggregator;
import app.job.state.CallJobTask;
import app.job.state.CycleJobTask;
import app.job.state.FtpJobTask;
import app.job.state.HttpTransferJobTask;
import app.job.state.LoopJob;
import app.job.state.MedianJob;
import app.job.state.PingJob;
import app.job.state.PingJobTask;
import app.job.state.SampleAverageJobTask;
import app.job.state.StartJob;
import app.job.state.UdpJobTask;
import app.job.state.Walker;
import app.job.state.WebBrowsingJob;
import app.jobs.message.DispatchRunnable;
import app.jobs.message.Message;
import app.jobs.message.MessageQueue;
import app.jobs.message.QueuedMessage;
import app.jobs.task.impl.work.SmsJobTask;
import app.jobs.task.spec.BrowsingSpec;
import app.jobs.task.spec.CallSpec;
import app.jobs.task.spec.DelegatingSpec;
import app.jobs.task.spec.ForwardingSpec;
import app.jobs.task.spec.FtpSpec;
import app.jobs.task.spec.GroupSpec;
import app.jobs.task.spec.HttpSpec;
import app.jobs.task.spec.LoopSpec;
import app.jobs.task.spec.NamedSpec;
import app.jobs.task.spec.PingSpec;
import app.jobs.task.spec.ResourceSpec;
import app.jobs.task.spec.ScopedSpec;
import app.jobs.task.spec.SmsSpec;
import app.jobs.task.spec.TaskSpec;
import app.jobs.task.spec.UdpSpec;
import app.jobs.task.spec.VideoSpec;
import app.jobs.task.spec.WrappedSpec;
import app.jobs.task.spec.WrapperSpec;

import ch.dorlevan.meltemex.core.jobs.tasks.impl.sms.SmsJobTaskManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public abstract class JobTask implements Runnable {

    /**
     * One single-thread scheduler per task, created on construction and used here by
     * scheduleMessage; StopMessage shuts it down, which drops a pending timeout.
     */
    public final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1, new ThreadFactory() {
        public Thread newThread(Runnable r) {
            return new Thread(r);
        }
    });
    /**
     * Idle until execute or startChild sets Running; run delivers only to receivers that are
     * Running or Ending, and handle ignores everything once Finished.
     */
    public JobState state = JobState.Idle;
    public TaskSpec spec = null;
    /**
     * Guards dispatcher between dispatch, which scheduler threads call, and StopMessage handling,
     * which nulls it on the owner thread.
     */
    public Object lock = new Object();
    /**
     * Shared by every task in the tree: execute creates it for the root and startChild copies it
     * to each child; null before start and after stop, so enqueues are then skipped.
     */
    public MessageQueue dispatcher = null;
    public JobTask child = null;
    public JobTask parent = null;
    /**
     * These flags record why the task is ending: endRequested after its own timeout, childFinished
     * after the parent's ChildCompleteMessage, cancelled after a CancelMessage.
     */
    public boolean endRequested = false;
    public boolean childFinished = false;
    public boolean cancelled = false;
    /**
     * When true, the timeout, cancel and ChildCompleteMessage branches leave the task Ending
     * without sending StopMessage, so the subclass must call sendStop itself.
     */
    public boolean idleSuppressed = false;
    public JobExecutorAgent context;

    public static enum JobState {
        Idle, Running, Ending, Finished
    }

    public JobTask(JobExecutorAgent context) {

        this.context = context;
    }

    /**
     * The first matching instanceof wins, so if one spec type extends another, the earlier branch
     * decides; any other spec throws IllegalArgumentException. spec is set only after
     * construction, so constructors cannot read it.
     */
    public static JobTask create(TaskSpec spec, JobExecutorAgent context) {

        JobTask task;
        if (spec instanceof ResourceSpec) {
            task = new StartJob(context);
        } else if (spec instanceof NamedSpec) {
            task = new CycleJobTask(context);
        } else if (spec instanceof LoopSpec) {
            task = new LoopJob(context);
        } else if (spec instanceof GroupSpec) {
            task = new Walker(context);
        } else if (spec instanceof PingSpec) {
            task = new PingJob(context);
        } else if (spec instanceof WrapperSpec) {
            task = new MedianJob(context);
        } else if (spec instanceof FtpSpec) {
            task = new FtpJobTask(context);
        } else if (spec instanceof ScopedSpec) {
            task = new SampleAverageJobTask(context);
        } else if (spec instanceof BrowsingSpec) {
            task = new WebBrowsingJob(context);
        } else if (spec instanceof ForwardingSpec) {
            task = new AverageSampleTask(context);
        } else if (spec instanceof HttpSpec) {
            task = new HttpTransferJobTask(context);
        } else if (spec instanceof WrappedSpec) {
            task = new Aggregator(context);
        } else if (spec instanceof CallSpec) {
            task = new CallJobTask(context);
        } else if (spec instanceof VideoSpec) {
            task = new PingJobTask(context);
        } else if (spec instanceof SmsSpec) {
            task = new SmsJobTask(context);
        } else if (spec instanceof DelegatingSpec) {
            task = new SmsJobTaskManager(context);
        } else if (spec instanceof UdpSpec) {
            task = new UdpJobTask(context);
        } else {
            throw new IllegalArgumentException("Unsupported job task spec.");
        }
        task.spec = spec;
        return task;
    }

    /**
     * Do not call directly. Asynchronously executed through the executor
     * thread.
     */
    public final void start() {

        // timeout counts seconds: a timeout of 30 queues EndMessage 30 seconds after start, while
        // null or zero sets no limit.
        if (spec.timeout != null && spec.timeout > 0) {
            scheduleMessage(spec.timeout, new EndMessage());
        }

        // The parent learns of the start before onStart runs; a root has no parent, so its
        // StartMessage goes to context.onEvent.
        sendToParent(new StartMessage());
        onStart();
    }

    public abstract void onStart();

    public void sendCancel(boolean cancelAll) {
        dispatch(new CancelMessage(cancelAll));
    }

    public void sendStop() {
        dispatch(new StopMessage());
    }

    /**
     * Addresses the message to this task with itself as sender, so handle takes it in the self
     * branch; after StopMessage the dispatcher is null and the message is dropped, as with a late
     * timeout.
     */
    public void dispatch(Message msg) {

        synchronized (lock) {
            if (dispatcher != null) {
                dispatcher.enqueue(this, this, msg);
            }
        }
    }

    public final void handle(JobTask sender, Message msg) {

        // a finished job does not process any more messages.
        if (state == JobState.Finished) {
            return;
        }

        // ChildStartMessage is checked before the sender; startChild queues it, so the child's
        // start runs on the queue thread.
        if (msg instanceof ChildStartMessage) {
            start();
        } else if (msg instanceof StopMessage) {

            // StopMessage is obeyed from any sender; a Running task passes through Ending, so
            // onStop sees Ending rather than Running.
            if (state == JobState.Running) {
                state = JobState.Ending;
            }

            onStop();
            scheduler.shutdownNow();

            // The parent is told before dispatcher is nulled, because sendToParent needs it; the
            // parent clears its child field on ChildDoneMessage.
            sendToParent(new ChildDoneMessage());

            state = JobState.Finished;

            // After this, dispatch calls from scheduler threads drop their messages and run no
            // longer delivers to this task.
            synchronized (lock) {
                dispatcher = null;
            }
        } // messages send by self ...
        else if (sender == this) {
            // EndMessage is the timeout from start. Both the child's message and sendStop are
            // queued from the owner thread, so the child is told to finish before this task's stop
            // is handled.
            if (msg instanceof EndMessage) {
                // Timeout path: onFailed runs, then the child gets ChildCompleteMessage, which it
                // handles in its parent branch.
                endRequested = true;
                state = JobState.Ending;
                onFailed();

                ChildCompleteMessage fnm = new ChildCompleteMessage();
                if (dispatcher != null && child != null) {
                    dispatcher.enqueue(this, child, fnm);
                }

                if (!idleSuppressed) {
                    sendStop();
                }
            } else if (msg instanceof CancelMessage) {
                // A self-sent cancel comes from sendCancel; the same CancelMessage object is
                // forwarded, so the child gets the same cancelAll flag.
                cancelled = true;
                state = JobState.Ending;
                onCancel(((CancelMessage) msg).cancelAll);

                if (dispatcher != null && child != null) {
                    dispatcher.enqueue(this, child, msg);
                }

                if (!idleSuppressed) {
                    sendStop();
                }
            } else if (msg instanceof ProgressMessage) {
                // Progress is handled here and then passed down, so each descendant receives it in
                // turn.
                onProgress(((ProgressMessage) msg).progress);

                if (dispatcher != null && child != null) {
                    dispatcher.enqueue(this, child, msg);
                }
            } else {
                if (state != JobState.Finished) {
                    onSelfMessage(msg);
                }
            }
        } // messages from parent ...
        else if (sender == parent) {
            // The parent's ChildCompleteMessage, sent on its timeout or forwarded from higher up,
            // ends this task like its own timeout but calls onChildFinished instead of onFailed.
            if (msg instanceof ChildCompleteMessage) {
                childFinished = true;
                state = JobState.Ending;
                onChildFinished();

                if (dispatcher != null && child != null) {
                    dispatcher.enqueue(this, child, msg);
                }

                if (!idleSuppressed) {
                    sendStop();
                }
            } else if (msg instanceof CancelMessage) {
                cancelled = true;
                state = JobState.Ending;
                onCancel(((CancelMessage) msg).cancelAll);

                if (dispatcher != null && child != null) {
                    dispatcher.enqueue(this, child, msg);
                }

                if (!idleSuppressed) {
                    sendStop();
                }
            } else if (msg instanceof ProgressMessage) {
                onProgress(((ProgressMessage) msg).progress);

                if (dispatcher != null && child != null) {
                    dispatcher.enqueue(this, child, msg);
                }
            } else {
                onMessageFromChild(msg);
            }
        } // messages from child ...
        else if (sender == child) {
            if (msg instanceof StartMessage) {
                onStartMessage();
            } else if (msg instanceof ChildDoneMessage) {
                // Clearing child lets startChild accept a new one.
                child = null;
                onChildDone();
            } else {
                onChildMessage(msg);
            }
        } else {
            // Reached for a sender that is neither self, parent nor current child; run catches and
            // logs the exception and keeps looping.
            throw new IllegalStateException("Invalid sender.");
        }
    }

    public abstract void onProgress(int progress);

    /**
     * The child receives it with this task as sender, so it lands in the child's parent branch.
     */
    public void forward(Message msg) {

        if (dispatcher != null && child != null) {
            dispatcher.enqueue(this, child, msg);
        }
    }

    /**
     * Executes the tasks by running a loop that handles the receiving messages.
     */
    public void run() {

        // Only the root runs this loop, since execute gives it the thread; children share the
        // queue and are started through ChildStartMessage.
        start();

        while (true) {
            try {
                // Only this root's state ends the loop; its StopMessage sets Finished, and the
                // loop exits before taking another message.
                if (state == JobState.Finished) {
                    break;
                }

                MessageQueue mq = dispatcher;
                QueuedMessage qm;
                synchronized (mq.lock) {
                    // wait for the next message
                    while (mq.queue.isEmpty()) {
                        mq.lock.wait();
                    }
                    // Reset on each take, so messages the owner thread enqueues while handling
                    // this one go to the front in send order, ahead of messages already waiting.
                    mq.insertCount = 0;
                    qm = mq.queue.remove(0);
                }

                // Messages for Idle or Finished receivers, or for tasks whose dispatcher was
                // cleared, are dropped without notice.
                if ((qm.receiver.state == JobState.Running || qm.receiver.state == JobState.Ending)
                        && qm.receiver.dispatcher != null) {
                    qm.receiver.handle(qm.sender, qm.message);
                }
            } catch (Exception e) {
                // Any exception, including InterruptedException from wait or one thrown by a
                // handler, is logged and the loop continues.
                context.logException("Error sending message. Exception: ", e);
            }

        }
    }

    public void sendToParent(Message msg) {

        // A root reports straight to context.onEvent on the calling thread instead of through the
        // queue.
        if (parent == null) {
            context.onEvent(msg);
        } else {
            if (dispatcher != null) {
                dispatcher.enqueue(this, parent, msg);
            }
        }
    }

    /**
     * Delivered by the scheduler thread through dispatch, so it joins the end of the queue; after
     * StopMessage the scheduler is shut down and schedule throws RejectedExecutionException.
     */
    public void scheduleMessage(int secondsFromNow, Message msg) {
        scheduler.schedule(new DispatchRunnable(this, msg), secondsFromNow, TimeUnit.SECONDS);
    }

    /**
     * Starts this task in a new thread. You need to call this from an external
     * source. Only start jobs that are still idle are started.
     *
     * @throws IllegalStateException If the task has already been executed.
     */
    public void execute() {

        // Only a StartJob can run as a root; other tasks return without effect here and start only
        // through startChild.
        if (!(this instanceof StartJob)) {
            return;
        }

        if (state != JobState.Idle) {
            return;
        }
        if (dispatcher != null) {
            throw new IllegalStateException("This job task is already been executed. Cannot be started again.");
        }

        // Running is set before the thread starts so run will deliver messages to this task.
        state = JobState.Running;

        Thread thread = new Thread(this);
        // The new thread is the queue owner, so enqueues made while handling a message go ahead of
        // scheduler-thread and outside messages.
        dispatcher = new MessageQueue(thread, context);

        thread.start(); // this will fetch the dispatcher and send the start
        // messages.
    }

    /**
     * Starts a child job with the given job task spec.
     *
     * @return false if this job is not Running.
     * @throws IllegalStateException If there is already a child job scheduled.
     */
    public boolean startChild(TaskSpec spec) {

        if (state != JobState.Running) {
            return false;
        }
        if (child != null) {
            throw new IllegalStateException("JobTask has already a live child.");
        }

        // The child shares this queue and thread; it is set Running now because run drops messages
        // for Idle receivers, including its ChildStartMessage.
        child = create(spec, context);
        child.dispatcher = dispatcher;
        child.parent = this;
        child.state = JobState.Running;

        // The child's start, with its timeout and its StartMessage back to this task, runs later
        // when this message is taken.
        ChildStartMessage msg = new ChildStartMessage();
        if (dispatcher != null && child != null) {
            dispatcher.enqueue(this, child, msg);
        }

        return true;
    }

    public abstract void onStartMessage();

    public abstract void onChildDone();

    public abstract void onStop();

    public abstract void onFailed();

    public abstract void onCancel(boolean cancelAll);

    public abstract void onChildFinished();

    public abstract void onChildMessage(Message msg);

    public abstract void onSelfMessage(Message msg);

    public abstract void onMessageFromChild(Message msg);

    public static class ResultMessage extends Message {

        public boolean result;

        public ResultMessage(boolean result) {
            this.result = result;
        }
    }

    public static class TextMessage extends Message {

        public String text;

        public TextMessage(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    public static class ChildDoneMessage extends Message {
    }

    public static class ChildCompleteMessage extends Message {
    }

    public static class EndMessage extends Message {
    }

    public static class ChildStartMessage extends Message {
    }

    public static class StopMessage extends Message {
    }

    public static class CancelMessage extends Message {

        /**
         * Passed to onCancel and kept when the message is forwarded, so every descendant sees the
         * same value.
         */
        public boolean cancelAll = false;

        public CancelMessage(boolean cancelAll) {
            this.cancelAll = cancelAll;
        }
    }

    public static class ExecuteMessage extends Message {
    }

    public static class StartMessage extends Message {
    }

    public static class ProgressMessage extends Message {

        public final int progress;

        public ProgressMessage(int progress, int total) {
            this.progress = progress;
        }
    }
}
