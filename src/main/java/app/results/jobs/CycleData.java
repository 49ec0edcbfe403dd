/*
 * Turns stored cycle reports into flat row data for the results list. buildCycles walks each
 * CycleReport, formats its timestamp with the shared static date and time formatters, derives
 * Wi-Fi and cellular flags from the report's technology list, and calls buildTask for each task
 * report, keeping only non-null tasks. Failures are contained per level: a task that throws
 * IllegalStateException is logged and skipped while its cycle is kept, and any other exception
 * drops only that one cycle. The static formatters are shared by every call and are rebuilt when
 * the default locale changes.
 */
package app.results.jobs;

import android.content.Context;
import android.util.Log;

import ch.dorlevan.meltemex.lib.Types;
import ch.dorlevan.meltemex.lib.reports.CycleReport;
import ch.dorlevan.meltemex.lib.reports.TaskReport;

import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import pe.com.claro.qoe.selfcare.R;

public class CycleData {
	/**
	 * Locale the static formatters were built for; buildCycles compares it with the current
	 * default to decide whether to rebuild them.
	 */
	public static Locale locale = Locale.getDefault();
	public static java.text.DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
	public static java.text.DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());

	/**
	 * Per-task values read by the list adapter; as a non-static inner class it can only be created
	 * through an enclosing CycleData instance.
	 */
	public class TaskData {
		public Types.TaskType type;
		public Types.NetDirection direction;
		public Types.ConnectivityType connectivity;
		public Types.StatusTask connectionStatus;
		public Types.StatusTask transferStatus;
		/**
		 * These keep their defaults when the report leaves the matching value null, so a missing
		 * average reads as 0 and missing counts as 0.
		 */
		public int average = 0;
		public int executedRepetitions = 0;
		public int failedRepetitions = 0;
		/**
		 * -1 marks that no sustained throughput was reported; the adapter prefers this value over
		 * the average only when it is zero or more.
		 */
		public int sustainedThroughput = -1;
	}

	/**
	 * Short, locale-formatted date and time of the cycle's timestamp, filled in by buildCycles.
	 */
	public String date;
	public String time;

	public boolean hasWifi;
	public boolean hasCellular;

	public LinkedList<TaskData> tasks = new LinkedList<TaskData>();

	public CycleReport report;

	/**
	 * @param taskReport
	 * @param context
	 * @return Task built using the task report, or null for unknown task types.
	 * @throws IllegalStateException
	 *             if task cannot be built due to incomplete data.
	 */
	public static CycleData.TaskData buildTask(TaskReport taskReport, Context context) {
		// A throwaway CycleData exists only to construct the inner TaskData.
		CycleData dummyCycleData = new CycleData();
		TaskData dummyTaskData = dummyCycleData.new TaskData();
		// Dispatch on the ordinal of the report's task type.
		switch (taskReport.getType().ordinal()) {
		// The cases follow the declaration order of the report's type enum: ordinal 1 gives Ftp, 4
		// gives Ping, and any ordinal above 10 reaches default and returns null.
		case 0:
			dummyTaskData.type = Types.TaskType.Unknown;
			context.getString(R.string.unknown);
			// Unknown tasks are not listed.
			return null;
		case 1:
			dummyTaskData.type = Types.TaskType.Ftp;
			// Only an explicit Upload is kept; any other direction, including null, is recorded as
			// Download, so an Ftp report with no direction becomes an Ftp download.
			if (taskReport.getNetDirection() == Types.NetDirection.Upload) {
				dummyTaskData.direction = Types.NetDirection.Upload;
			} else {
				dummyTaskData.direction = Types.NetDirection.Download;
			}
			break;
		case 2:
			dummyTaskData.type = Types.TaskType.Http;
			if (taskReport.getNetDirection() == Types.NetDirection.Upload) {
				dummyTaskData.direction = Types.NetDirection.Upload;
			} else {
				dummyTaskData.direction = Types.NetDirection.Download;
			}
			break;
		case 3:
			dummyTaskData.type = Types.TaskType.HttpStreams;
			if (taskReport.getNetDirection() == Types.NetDirection.Upload) {
				dummyTaskData.direction = Types.NetDirection.Upload;
			} else {
				dummyTaskData.direction = Types.NetDirection.Download;
			}
			break;
		case 4:
			// Ping and the types below set no direction, so it stays null for them.
			dummyTaskData.type = Types.TaskType.Ping;
			break;
		case 5:
			dummyTaskData.type = Types.TaskType.Browsing;
			context.getString(R.string.web_browsing);
			break;
		case 6:
			dummyTaskData.type = Types.TaskType.MocCall;
			context.getString(R.string.call_task_moc);
			break;
		case 7:
			dummyTaskData.type = Types.TaskType.MtcCall;
			context.getString(R.string.call_task_mtc);
			break;
		case 8:
			dummyTaskData.type = Types.TaskType.VideoStreaming;
			context.getString(R.string.video_streaming);
			break;
		case 9:
			dummyTaskData.type = Types.TaskType.SmsA;
			context.getString(R.string.sms_task);
			break;
		case 10:
			dummyTaskData.type = Types.TaskType.Udp;
			break;
		default:
			return null;
		}

		// Set task status
		dummyTaskData.connectionStatus = taskReport.getConnectionStatus();
		dummyTaskData.transferStatus = taskReport.getTransferStatus();

		if (dummyTaskData.type == null) {
			throw new IllegalStateException("TaskData incomplete due to cancel before initializing.");
		}

		// Set task repetitions
		if (taskReport.getNumberOfRepetitions() != null) {
			taskReport.getNumberOfRepetitions().intValue();
		}
		if (taskReport.getExecutedRepetitions() != null) {
			// Unboxing happens only after the null check, so a missing count cannot throw and the
			// field keeps its default.
			dummyTaskData.executedRepetitions = taskReport.getExecutedRepetitions();
		}
		if (taskReport.getFailedRepetitions() != null) {
			dummyTaskData.failedRepetitions = taskReport.getFailedRepetitions();
		}

		// Set average
		if (taskReport.getAverage() != null) {
			dummyTaskData.average = taskReport.getAverage();
		}
		// Set maximum
		Integer max = taskReport.getMaximum();
		if (max != null && dummyTaskData.average <= max.intValue()) {
			max.intValue();
		}

		// Set sustained throughput
		Integer th = taskReport.getSustainedThroughput();
		if (th != null) {
			dummyTaskData.sustainedThroughput = th;
		}

		// Set transfer duration
		Integer duration = taskReport.getTransferDuration();
		if (duration != null) {
			if (dummyTaskData.type != Types.TaskType.Ping && dummyTaskData.type != Types.TaskType.Udp) {
				duration.intValue();
			}
		}

		// Set connection type
		dummyTaskData.connectivity = taskReport.getConnectivityType();
		return dummyTaskData;
	}

	public static List<CycleData> buildCycles(List<CycleReport> jobReports, Context context) {
		// Every path returns this list, never null, so callers can size it directly.
		LinkedList<CycleData> cycles = new LinkedList<CycleData>();
		if (jobReports == null) {
			// no jobs.
			return cycles;
		}
		int size = jobReports.size();
		for (int i = 0; i < size; i++) {
			// Each report is built inside its own try, so one malformed report is logged and
			// skipped while the remaining reports still produce rows.
			try {
				CycleReport report = jobReports.get(i);
				CycleData cycleData = new CycleData();
				cycleData.report = report;

				String nickname = report.getJobNickName();
				long timestamp = report.getTimestamp();

				// Recreate the dateFormat and timeFormat when the default
				// locale differs from the stored one.
				if (CycleData.locale != Locale.getDefault()) {
					dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
					timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
				}
				// The timestamp is taken as milliseconds since the epoch, as java.util.Date
				// expects.
				cycleData.date = dateFormat.format(new Date(timestamp));
				cycleData.time = timeFormat.format(new Date(timestamp));

				List<Types.DataTechnology> dataTechnologyList = report.getDataTechnologyList();
				// A null technology list throws here, and the outer catch then drops the whole
				// cycle.
				cycleData.hasWifi = dataTechnologyList.contains(Types.DataTechnology.Wifi);
				// Cellular is true when any of these eight technologies appears; both flags can be
				// true at once, and the adapter then shows two icons.
				cycleData.hasCellular = dataTechnologyList.contains(Types.DataTechnology.HspaDC)
						|| dataTechnologyList.contains(Types.DataTechnology.Edge)
						|| dataTechnologyList.contains(Types.DataTechnology.Gprs)
						|| dataTechnologyList.contains(Types.DataTechnology.Hsdpa)
						|| dataTechnologyList.contains(Types.DataTechnology.HspaPlus)
						|| dataTechnologyList.contains(Types.DataTechnology.Hsupa)
						|| dataTechnologyList.contains(Types.DataTechnology.Lte)
						|| dataTechnologyList.contains(Types.DataTechnology.UmtsR99);

				Types.CycleStatus cs = report.getCycleStatus();
				if (cs == Types.CycleStatus.Ok) {
					context.getString(R.string.ok);
				} else if (cs == Types.CycleStatus.UnknownError) {
					context.getString(R.string.error_);
				} else if (cs == Types.CycleStatus.CancelledUser) {
					context.getString(R.string.cancelled_by_user);
				} else if (cs == Types.CycleStatus.JobDurationExceeded) {
					context.getString(R.string.total_job_duration_exceeded);
				} else {
					context.getString(R.string.unknown_status);
				}

				List<TaskReport> taskReports = report.getTaskReportList();
				// A null result means an unknown or unmapped task type, which is left out of the
				// row.
				for (TaskReport tr : taskReports) {
					try {
						TaskData task = buildTask(tr, context);
						if (task != null) {
							cycleData.tasks.add(task);
						}
					} catch (IllegalStateException e) {
						Log.e("MelteMex", e.toString());
					}
				}

				cycles.add(cycleData);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("MelteMex", e.toString());
			}
		}
		return cycles;
	}
}
