/*
 * Converts job-execution and report callbacks into JobExecutionListener events. Each callback
 * builds an EventData tagged with a JobMessage, fills its extras under the private keys below, and
 * queues a SubscriberRunnable on the executor; dispatch later switches on the type and unpacks
 * those extras into one listener call. The fields jobProgress and repetitionProgress hold the last
 * values from onJobProgress. Task and cycle messages are stamped with those values, and they are
 * reset to zero at job start and after job end. taskCancelled links onTaskEnded and onJobEnded, so
 * a user cancellation is announced once; onJobStarting clears the flag for each new job.
 */
package app.events.dispatch;

import android.webkit.WebView;

import app.call.model.JobResult;
import app.call.model.JobStatus;
import app.call.model.LicenseType;
import app.call.model.SessionTrigger;
import app.call.state.DetailedRecord;
import app.call.state.ExtendedRecord;
import app.call.state.MessageState;
import app.call.state.MiniRecord;
import app.call.state.NoOpCallState;
import app.call.state.NoOpMessageState;
import app.call.state.NoOpServiceState;
import app.call.state.ReadOnlyDetailedRecord;
import app.call.state.ReadOnlyExtendedRecord;
import app.call.state.ReadOnlyMiniRecord;
import app.call.state.ServiceState;
import app.eventbus.EventData;
import app.eventbus.EventQueue;
import app.eventbus.SubscriberRunnable;
import app.jobs.task.spec.LoopSpec;
import app.jobs.task.spec.NamedSpec;
import app.jobs.task.spec.ResourceSpec;
import app.jobs.task.spec.TaskSpec;
import app.log.Logger;
import filter.view.FilterReader;

import ch.dorlevan.meltemex.core.persistence.entities.ReportEvent;
import ch.dorlevan.meltemex.core.persistence.entities.ReportTask;
import ch.dorlevan.meltemex.core.subscribers.JobExecutorAgentSubscriber;
import ch.dorlevan.meltemex.core.subscribers.ReportSubscriber;
import ch.dorlevan.meltemex.lib.Types;
import ch.dorlevan.meltemex.lib.events.listener.JobExecutionListener;
import ch.dorlevan.meltemex.lib.reports.TaskReport;
import ch.dorlevan.meltemex.lib.test.RunningJob;
import ch.dorlevan.meltemex.lib.test.RunningTask;

/**
 * Dispatcher of events related to the Job execution agent.
 */

public class JobExecutorEventDispatcher extends EventQueue implements JobExecutorAgentSubscriber.JobExecutorAgentListener, ReportSubscriber.Listener {

	/**
	 * Starts with both progress values at zero and no cancellation recorded, matching the state
	 * onJobStarted and onJobEnded restore.
	 */
	public JobExecutorEventDispatcher(Logger logger) {
		super(logger);

		this.jobProgress = this.repetitionProgress = 0.0f;

		this.taskCancelled = false;
	}

	//////////////////////////
	//region DISPATCHING    //
	//////////////////////////

	@Override
	public void dispatch(Object listenerObj, EventData message) {
		// Every registered listener must be a JobExecutionListener or this cast throws.
		final JobExecutionListener listener = (JobExecutionListener) listenerObj;

		// message.type must be a JobMessage; every constant has a case below, so default is
		// reached only by constants added later without a case.
		switch ((JobMessage)message.type) {

			case MSG_JOB_STARTED:
				listener.onJobStarted(
					(RunningJob) message.extras.get(JOB_KEY),
					(Float)message.extras.get(JOB_PROGRESS_KEY),
					(Float)message.extras.get(REPETITION_PROGRESS_KEY)
				);
				break;

			// The end message is built in onJobEnded with both progress values forced to 1.0.
			case MSG_JOB_END:
				listener.onJobEndedWithJobProgress(
					(Float)message.extras.get(JOB_PROGRESS_KEY),
					(Float)message.extras.get(REPETITION_PROGRESS_KEY)
				);
				break;

			case MSG_JOB_RESULT:
				listener.onJobStatus(
					(Types.StatusJob)message.extras.get(JOB_RESULT_KEY)
				);
				break;

			case MSG_TASK_STARTED:
				listener.onTaskStarted(
					(RunningTask)message.extras.get(TASK_KEY),
					(Float)message.extras.get(JOB_PROGRESS_KEY),
					(Float)message.extras.get(REPETITION_PROGRESS_KEY)
				);
				break;

			case MSG_TASK_ENDED:
				listener.onTaskEnded(
					(RunningTask)message.extras.get(TASK_KEY),
					(Float)message.extras.get(JOB_PROGRESS_KEY),
					(Float)message.extras.get(REPETITION_PROGRESS_KEY)
				);
				break;

			// Carries the parent and child statuses converted by dispatchTaskResult; the child may
			// stem from a null JobResult.
			case MSG_TASK_RESULT:
				listener.onTaskStatus(
					(Types.StatusTask)message.extras.get(TASK_RESULT_KEY),
					(Types.StatusTask)message.extras.get(TASK_RESULT_EX_KEY)
				);
				break;

			case MSG_CYCLE_STARTED:
				listener.onCycleStartedWithJobProgress(
					(Float) message.extras.get(JOB_PROGRESS_KEY),
					(Float)message.extras.get(REPETITION_PROGRESS_KEY)
				);
				break;

			case MSG_CYCLE_END:
				listener.onCycleEndedWithJobProgress(
					(Float)message.extras.get(JOB_PROGRESS_KEY),
					(Float)message.extras.get(REPETITION_PROGRESS_KEY)
				);
				break;

			// The TaskReport is built in onTaskReport from the persisted ReportTask.
			case MSG_NEW_TASK_REPORT:

				final TaskReport report = (TaskReport)message.extras.get(TASK_REPORT_KEY);
				listener.onTaskResult(report);
				break;

			case MSG_JOB_TASK_PROGRESS_UPDATED:

				listener.onUpdatedProgress(
					(Float)message.extras.get(JOB_PROGRESS_KEY),
					(Float)message.extras.get(REPETITION_PROGRESS_KEY)
				);
				break;

			case MSG_WEB_VIEW_NEED_REFRESH:
				listener.onWebViewNeedRefresh(
					(WebView)message.extras.get(WEB_VIEW_KEY)
				);
				break;

			case MSG_NEW_THROUGHPUT:
				listener.onNewThroughputInfo(
					(Long)message.extras.get(THROUGHPUT_KEY)
				);
				break;

			case MSG_PLAYER_REQUESTED:
				listener.onYouTubePlayerRequested();
				break;

			case MSG_RTT_DATA:
				listener.onTaskRttData(
					(RunningTask)message.extras.get(TASK_KEY),
					(Integer)message.extras.get(RTT_VALUE_KEY)
				);
				break;

			case MSG_SMS_UPDATE_STATE:
				listener.onSmsUpdateState(
					(Integer)message.extras.get(SMS_ITERATION),
					(String)message.extras.get(SMS_STATUS)
				);
				break;

			// The task is null when the cancellation is raised by onJobEnded rather than by
			// onTaskEnded.
			case MSG_JOB_CANCELLED:
				listener.onCancel(
					(RunningTask)message.extras.get(TASK_CANCELLED_KEY)
				);
				break;

			default:
				break;
		}
	}

	//endregion

	/////////////////////////////////
	//region: JOB SUBSCRIBER MESSAGES  //
	/////////////////////////////////

	public enum JobMessage {

		MSG_WEB_VIEW_NEED_REFRESH,        // JobExecutionListener.onWebViewNeedRefresh(view)
		MSG_TASK_STARTED,        // JobExecutionListener.onTaskStarted(task, jobProgress, repetitionProgress)
		MSG_TASK_ENDED,            // JobExecutionListener.onTaskEnded(task, jobProgress, repetitionProgress)
		MSG_RTT_DATA,        // JobExecutionListener.onTaskRttData(task, rtt)
		MSG_JOB_CANCELLED,    // JobExecutionListener.onCancel(task)
		MSG_CYCLE_STARTED,    // JobExecutionListener.onCycleStartedWithJobProgress(jobProgress, repetitionProgress)
		MSG_CYCLE_END,    // JobExecutionListener.onCycleEndedWithJobProgress(jobProgress, repetitionProgress)
		MSG_JOB_STARTED,    // JobExecutionListener.onJobStarted(job, jobProgress, repetitionProgress)
		MSG_JOB_END,    // JobExecutionListener.onJobEndedWithJobProgress(jobProgress, repetitionProgress)
		MSG_NEW_TASK_REPORT,    // JobExecutionListener.onTaskResult(report)
		MSG_NEW_THROUGHPUT,    // JobExecutionListener.onNewThroughputInfo(throughput)
		MSG_JOB_TASK_PROGRESS_UPDATED,    // JobExecutionListener.onUpdatedProgress(jobProgress, repetitionProgress)
		MSG_PLAYER_REQUESTED,    // JobExecutionListener.onYouTubePlayerRequested()
		/**
		 * JobExecutionListener.onSmsUpdateState(iteration, status)
		 */
		MSG_SMS_UPDATE_STATE,
		/**
		 * JobExecutionListener.onJobStatus(status)
		 */
		MSG_JOB_RESULT,
		/**
		 * JobExecutionListener.onTaskStatus(parentStatus, childStatus)
		 */
		MSG_TASK_RESULT
	}

	private static final String JOB_KEY = "jobKey";
	private static final String JOB_RESULT_KEY = "jobResultKey";
	private static final String TASK_KEY = "taskKey";
	private static final String TASK_CANCELLED_KEY = "taskCancelledKey";
	private static final String TASK_REPORT_KEY = "taskReportKey";
	private static final String WEB_VIEW_KEY = "webViewKey";
	private static final String THROUGHPUT_KEY = "throughputKey";
	/**
	 * Nearly every message reuses these two progress keys, so dispatch reads them the same way for
	 * job, task and cycle events.
	 */
	private static final String JOB_PROGRESS_KEY = "jobProgressKey", REPETITION_PROGRESS_KEY = "repetitionProgressKey";
	private static final String TASK_RESULT_KEY = "taskResultKey";
	private static final String TASK_RESULT_EX_KEY = "taskResultExKey";
	private static final String RTT_VALUE_KEY = "rttPingValue";
	private static final String SMS_ITERATION = "smsIterationKey";
	private static final String SMS_STATUS = "smsStatusKey";


	//endregion

	//////////////////////////////////
	//region: JOB SUBSCRIBER [PUBLIC] //
	//////////////////////////////////

	@Override
	public void onJobStarting(LicenseType license, SessionTrigger sessionTrigger, ResourceSpec job) {

		// Clears any cancellation recorded during a previous job so that onJobEnded can report a
		// cancellation for this one.
		this.taskCancelled = false;
	}

	@Override
	public void onJobStarted(ResourceSpec job) {

		// Resetting before the message is built makes MSG_JOB_STARTED carry 0 and 0; later task
		// and cycle messages also start from zero until onJobProgress runs.
		this.repetitionProgress = this.jobProgress = 0.0f;

		EventData message = new EventData(JobMessage.MSG_JOB_STARTED);
		// The float fields are autoboxed into the extras at put time, so later changes to the
		// fields do not alter this queued message.
		message.extras.put(JOB_PROGRESS_KEY, this.jobProgress);
		message.extras.put(REPETITION_PROGRESS_KEY, this.repetitionProgress);
		message.extras.put(JOB_KEY, new RunningJob(job, 0));
		executor.execute(new SubscriberRunnable(this, message));
	}

	@Override
	public void onTaskStarting(TaskSpec taskSpec, LoopSpec loopSpec, int currentIteration, int currentRepetition) {
	}

	@Override
	public void onTaskStarted(TaskSpec taskSpec, LoopSpec loopSpec, int currentIteration, int currentRepetition) {

		// Progress is not computed here; the message carries the values last stored by
		// onJobProgress.
		EventData message = new EventData( JobMessage.MSG_TASK_STARTED );
		message.extras.put(JOB_PROGRESS_KEY, this.jobProgress);
		message.extras.put(REPETITION_PROGRESS_KEY, this.repetitionProgress);
		RunningTask task = new RunningTask(taskSpec, loopSpec, currentIteration, currentRepetition);
		message.extras.put( TASK_KEY, task );
		executor.execute( new SubscriberRunnable(this, message) );
	}

	@Override
	public void onTaskEnding(TaskSpec taskSpec, LoopSpec loopSpec, JobResult jobResult, int currentIteration, int currentRepetition) {
	}

	@Override
	public void onTaskEnded(TaskSpec taskSpec, LoopSpec loopSpec, JobResult jobResult, int currentIteration, int currentRepetition) {

		// One RunningTask instance serves both the end message and the cancellation message below.
		RunningTask task = new RunningTask(taskSpec, loopSpec, currentIteration, currentRepetition);

		// Notify all listeners of the status of the finished task
		EventData message = new EventData(JobMessage.MSG_TASK_ENDED);

		message.extras.put(JOB_PROGRESS_KEY, this.jobProgress);
		message.extras.put(REPETITION_PROGRESS_KEY, this.repetitionProgress);
		message.extras.put(TASK_KEY, task);

		// Notify listeners
		executor.execute( new SubscriberRunnable(this, message) );

		/*
		 * If task was cancelled by the user, also notify cancellation
		 */
		if (jobResult == JobResult.CancelledUser) {
			// The cancellation is queued after MSG_TASK_ENDED, so it follows the end message in
			// the executor's queue.
			EventData cancelMessage = new EventData(JobMessage.MSG_JOB_CANCELLED);
			cancelMessage.extras.put(TASK_CANCELLED_KEY, task);
			// Recording the cancellation stops onJobEnded from sending a second MSG_JOB_CANCELLED
			// for the same job.
			this.taskCancelled = true;
			this.executor.execute(new SubscriberRunnable(this, cancelMessage));
		}
	}

	@Override
	public void onJobEnding(ResourceSpec job, JobStatus jobStatus) {
	}

	@Override
	public void onJobEnded(ResourceSpec job, JobStatus jobStatus) {

		// A cancellation is sent here only for a user-cancelled job whose cancellation no task has
		// already reported; it carries a null task.
		if (jobStatus == JobStatus.CancelledUser) {
			if (!this.taskCancelled) {
				EventData message = new EventData(JobMessage.MSG_JOB_CANCELLED);
				message.extras.put(TASK_CANCELLED_KEY, null);
				executor.execute(new SubscriberRunnable(this, message));
			}
		}

		EventData endMessage;

		// Notify all listeners that the job is over
		endMessage = new EventData(JobMessage.MSG_JOB_END);
		// The final progress is forced to 1.0 for both values regardless of the stored fields, so
		// listeners always see completion.
		endMessage.extras.put(JOB_PROGRESS_KEY, 1.0f);
		endMessage.extras.put(REPETITION_PROGRESS_KEY, 1.0f);
		executor.execute(new SubscriberRunnable(this, endMessage));

		EventData resultMessage;

		// Sent after MSG_JOB_END, so listeners receive the end and then the converted job status.
		final Types.StatusJob status = Types.StatusJob.fromJobStatus(jobStatus);

		resultMessage = new EventData(JobMessage.MSG_JOB_RESULT);
		resultMessage.extras.put(JOB_RESULT_KEY, status);
		executor.execute(new SubscriberRunnable(this, resultMessage));

		// Reset after the messages were queued; their extras already hold boxed copies, so they
		// keep their values.
		this.repetitionProgress = this.jobProgress = 0.0f;
	}

	@Override
	public void onLog(String logTxt) { }

	@Override
	public void onEventReport(ReportEvent event) {  }

	/////////////////////////////////
	//region: JOB REPORT LISTENER [PUBLIC] //
	/////////////////////////////////

	@Override
	public void onRepetitionStarted(TaskSpec taskSpec, LoopSpec loopSpec, int currentIteration, int currentRepetition, int totalRepetitions) {
	}

	@Override
	public void onResult(FilterReader filterReader, int currentIteration, int currentRepetition, int totalRepetitions) {

		// Chooses which two JobResult fields act as the parent and child status from the reader's
		// concrete type. The first matching instanceof wins, and a reader of any other type sends
		// nothing.
		JobResult parentStatus, childStatus;

		if (filterReader instanceof ReadOnlyMiniRecord) {

			MiniRecord record = (ReadOnlyMiniRecord) filterReader;

			Integer rtt;

			// An RTT message is sent only when rank is set; the result message below is sent
			// either way.
			if (record.rank != null) {

				rtt = record.rank;

				EventData message = new EventData(JobMessage.MSG_RTT_DATA);
				message.extras.put(RTT_VALUE_KEY, rtt);

				// The task is rebuilt from the reader itself, using its offset as the iteration
				// and its count as the repetition, not from this callback's iteration arguments.
				TaskSpec taskSpec = filterReader.getSpec();
				LoopSpec loopSpec = filterReader.getRange();
				Integer readerIteration = filterReader.getOffset();
				Integer readerRepetition = filterReader.getCount();
				RunningTask task = new RunningTask(taskSpec, loopSpec, readerIteration, readerRepetition);
				message.extras.put(TASK_KEY, task);

				executor.execute(new SubscriberRunnable(this, message));
			}

			// Mini records have no second status, so the child is null.
			parentStatus = record.origin;
			childStatus = null;

			dispatchTaskResult(parentStatus, childStatus);

		} else if (filterReader instanceof
				ReadOnlyExtendedRecord) {

			ExtendedRecord record = (ReadOnlyExtendedRecord) filterReader;

			// Extended records use origin as the parent status and destination as the child.
			parentStatus = record.origin;
			childStatus = record.destination;

			dispatchTaskResult(parentStatus, childStatus);

		} else if (filterReader instanceof ReadOnlyDetailedRecord) {

			DetailedRecord record = (ReadOnlyDetailedRecord) filterReader;

			// Detailed records take recipient as the parent status and sender as the child.
			parentStatus = record.recipient;
			childStatus = record.sender;

			dispatchTaskResult(parentStatus, childStatus);

		} else if (filterReader instanceof NoOpCallState) {

			NoOpCallState record = (NoOpCallState) filterReader;

			// A no-op call state has only a cause, so the child status is null.
			parentStatus = record.cause;
			childStatus = null;

			dispatchTaskResult(parentStatus, childStatus);

		} else if (filterReader instanceof NoOpMessageState) {

			MessageState record = (NoOpMessageState) filterReader;

			// A no-op message state uses cause as the parent status and reason as the child.
			parentStatus = record.cause;
			childStatus = record.reason;

			dispatchTaskResult(parentStatus, childStatus);

		} else if (filterReader instanceof NoOpServiceState) {

			ServiceState record = (NoOpServiceState) filterReader;

			// A no-op service state uses origin as the parent status and target as the child.
			parentStatus = record.origin;
			childStatus = record.target;

			dispatchTaskResult(parentStatus, childStatus);
		}
	}

	/**
	 * Converts both JobResult values with fromTaskStatus, including a null child, and queues one
	 * MSG_TASK_RESULT carrying both. It is public, so it can also be called outside onResult.
	 */
	public final void dispatchTaskResult(final JobResult parentStatusP, final JobResult childStatusP) {

		EventData pushMessage = new EventData(JobMessage.MSG_TASK_RESULT);

		Types.StatusTask parentStatus = Types.StatusTask.fromTaskStatus(parentStatusP);
		pushMessage.extras.put(TASK_RESULT_KEY, parentStatus);

		Types.StatusTask childStatus = Types.StatusTask.fromTaskStatus(childStatusP);
		pushMessage.extras.put(TASK_RESULT_EX_KEY, childStatus);

		executor.execute(new SubscriberRunnable(this, pushMessage));
	}

	@Override
	public void onBytesTransferred(long length, int milliseconds) {

		// bytes per millisecond to bits per second / 1000
		long throughput = (milliseconds > 0) ? (length * 8 / milliseconds) : 0;

		EventData message = new EventData(JobMessage.MSG_NEW_THROUGHPUT);
		message.extras.put(THROUGHPUT_KEY, throughput);
		this.executor.execute(new SubscriberRunnable(this, message));
	}

	@Override
	public void onTaskReport(ReportTask reportTask) {

		EventData message = new EventData(JobMessage.MSG_NEW_TASK_REPORT);
		// The persisted ReportTask is wrapped in a library TaskReport so listeners never receive
		// the entity itself.
		final TaskReport report = new TaskReport(reportTask);

		message.extras.put(TASK_REPORT_KEY, report);
		this.executor.execute(new SubscriberRunnable(this, message));
	}

	@Override
	public void onFeedbackList() { }

	@Override
	public void onCallList() { }

	@Override
	public void onJobList() { }

	@Override
	public void onWebViewNeedRefresh(WebView webView) {

		EventData message = new EventData(JobMessage.MSG_WEB_VIEW_NEED_REFRESH);
		// The WebView reference itself is passed to listeners, not a copy.
		message.extras.put(WEB_VIEW_KEY, webView);
		this.executor.execute(new SubscriberRunnable(this, message));
	}

	@Override
	public void onJobProgress(float jobProgress, float totalProgress, float repetition, float repetitionProgress) {

		// Only jobProgress and repetitionProgress are forwarded; totalProgress and repetition are
		// ignored.
		EventData message = new EventData(JobMessage.MSG_JOB_TASK_PROGRESS_UPDATED);
		message.extras.put(JOB_PROGRESS_KEY, jobProgress);
		message.extras.put(REPETITION_PROGRESS_KEY, repetitionProgress);
		this.executor.execute(new SubscriberRunnable(this, message));
		/*
		 * Save this info...
		 */
		this.jobProgress = jobProgress;
		// These stored values are what task and cycle messages carry until the next progress
		// update or reset.
		this.repetitionProgress = repetitionProgress;
	}

	@Override
	public void onRepetitionEnded(FilterReader filterReader, TaskSpec taskSpec, LoopSpec loopSpec, int currentIteration, int currentRepetition, int totalRepetitions) {
	}

	@Override
	public void onCycleStarting(NamedSpec loopSpec) {
	}

	@Override
	public void onCycleStarted(int currentIteration, int totalIterations, NamedSpec loopSpec) {

		// Both progress values come from the fields; the cycle parameters are not put in the
		// message.
		EventData message = new EventData(JobMessage.MSG_CYCLE_STARTED);
		message.extras.put(JOB_PROGRESS_KEY, this.jobProgress);
		message.extras.put(REPETITION_PROGRESS_KEY, this.repetitionProgress);
		this.executor.execute(new SubscriberRunnable(this, message));
	}

	@Override
	public void onCycleEnding(NamedSpec loopSpec, JobStatus jobStatus) {
	}

	@Override
	public void onCycleEnded(NamedSpec loopSpec, JobStatus jobStatus) {

		// Like the start message, the end message reflects the last stored progress, not
		// jobStatus.
		EventData message = new EventData(JobMessage.MSG_CYCLE_END);
		message.extras.put(JOB_PROGRESS_KEY, this.jobProgress);
		message.extras.put(REPETITION_PROGRESS_KEY, this.repetitionProgress);
		this.executor.execute(new SubscriberRunnable(this, message));
	}

	//endregion

	@Override
	public void onPlayerRequested() {

		// Carries no extras; dispatch calls onYouTubePlayerRequested with no arguments.
		EventData message = new EventData(JobMessage.MSG_PLAYER_REQUESTED);
		this.executor.execute(new SubscriberRunnable(this, message));
	}

	@Override
	public void onSmsUpdateState(final Integer iteration, final String status) {

		EventData message = new EventData(JobMessage.MSG_SMS_UPDATE_STATE);
		// The boxed iteration and status are stored as given, so null reaches the listener
		// unchanged.
		message.extras.put(SMS_ITERATION, iteration);
		message.extras.put(SMS_STATUS, status);
		this.executor.execute(new SubscriberRunnable(this, message));
	}

	//endregion

	public float jobProgress, repetitionProgress;

	/**
	 * Indique si une tâche s'est terminée par l'annulation de l'utilisateur (voir la méthode
	 * {@code onTaskEnded}). Le drapeau est lu quand la fin du job est signalée (voir la méthode
	 * {@code onJobEnded}) pour ne pas signaler l'annulation une seconde fois, et remis à
	 * {@code false} au démarrage du job (voir la méthode {@code onJobStarting}).
	 */
	public boolean taskCancelled;
}
