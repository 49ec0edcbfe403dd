/*
 * Builds the marker lists shown on the map from stored call, user-feedback and cycle reports. Each
 * load method first needs a non-null client id in the shared instance's server configuration and
 * throws IllegalStateException otherwise. It then fetches reports, drops those whose location
 * lacks a latitude or longitude, and wraps the rest in items. For cycle reports it walks every
 * task and adds its results to the marker's counters through the accumulate methods, which
 * CycleReportMarker.getSnippet later averages. The load methods are synchronized on the loader, so
 * calls on one instance run one at a time.
 */
package app.map.overlay.item;

import android.content.Context;
import android.content.res.Resources;

import ch.dorlevan.meltemex.lib.MelteMex;
import ch.dorlevan.meltemex.lib.Types;
import ch.dorlevan.meltemex.lib.criteria.CallReportCriteria;
import ch.dorlevan.meltemex.lib.reports.CallReport;
import ch.dorlevan.meltemex.lib.reports.CycleReport;
import ch.dorlevan.meltemex.lib.reports.TaskReport;
import ch.dorlevan.meltemex.lib.reports.UserFeedbackReport;

import java.util.ArrayList;
import java.util.List;

import pe.com.claro.qoe.selfcare.R;

public class MapReportLoader {

	public Context context;

	public MapReportLoader(Context context) {
		this.context = context;
	}

	/**
	 * Returns failed-call items from two queries, one for calls whose access failed and one for
	 * dropped calls. The results are joined without removing duplicates, so a call that matches
	 * both becomes two items.
	 */
	public synchronized List<FailedCallItem> loadCallMarkers() {
		List<FailedCallItem> markerList = new ArrayList<FailedCallItem>();

		if (MelteMex.sharedInstance().getServerConfiguration().getClientId() != null) {
			CallReportCriteria callReportCriteria = new CallReportCriteria();
			callReportCriteria.setCallAccessStatus(Types.CallAccessStatus.Fail);
			List<CallReport> callReports = CallReport.find(100, false, callReportCriteria);

			callReportCriteria = new CallReportCriteria();
			callReportCriteria.setRetainabilityStatus(Types.RetainabilityStatus.Drop);
			List<CallReport> callWithDropAndFailedReports = CallReport.find(100, false, callReportCriteria);

			callReports.addAll(callWithDropAndFailedReports);

			// A report whose latitude or longitude is null is skipped, since the marker's position
			// needs both.
			for(CallReport callReport : callReports) {
				Double latitude = callReport.getLocation().getLatitude();
				Double longitude = callReport.getLocation().getLongitude();
				if(latitude != null && longitude != null) {
					markerList.add(new FailedCallItem(callReport, context));
				}
			}

			return markerList;
		} else
			throw new IllegalStateException("Client null");

	}

	public synchronized List<UserFeedbackItem> loadFeedbackMarkers() {
		List<UserFeedbackItem> markerList = new ArrayList<UserFeedbackItem>();

		if (MelteMex.sharedInstance().getServerConfiguration().getClientId() != null) {
			List<UserFeedbackReport> callReports = UserFeedbackReport.findAll(100, false);

			for(UserFeedbackReport callReport : callReports) {
				Double latitude = callReport.getLocation().getLatitude();
				Double longitude = callReport.getLocation().getLongitude();

				if(latitude != null && longitude != null) {
					String caption = "";
					String text = "";

					// The caption comes from the feedback type and the text from the category; an
					// ordinal with no case leaves the empty string, and the item is still added.
					Types.UserFeedbackType ftype = callReport.getUserFeedbackType();
					Resources r = context.getResources();
					// cases are ordinals of Types.UserFeedbackType
					switch(ftype.ordinal()) {
					case 0:
						caption = r.getString(R.string.drop_call);
						break;
					case 1:
						caption = r.getString(R.string.echo_in_call);
						break;
					case 2:
						caption = r.getString(R.string.impossible_to_hear_call);
						break;
					case 3:
						caption = r.getString(R.string.impossible_to_call);
						break;
					case 4:
						caption = r.getString(R.string.slow_connection);
						break;
					case 5:
						caption = r.getString(R.string.impossible_to_connect);
						break;
					case 6:
						caption = r.getString(R.string.data_connection_dropped);
						break;
					case 7:
						caption = r.getString(R.string.bad_video_quality);
						break;
					}

					// cases are ordinals of Types.UserFeedbackCategory
					switch(callReport.getUserFeedbackCategory().ordinal()) {
					case 0:
						text = r.getString(R.string.telephony);
						break;
					case 1:
						text = r.getString(R.string.data);
						break;
					}

					markerList.add(new UserFeedbackItem(caption, text, callReport));
				}
			}
			return markerList;
		} else
			throw new IllegalStateException("Client null");

	}

	public synchronized List<CycleReportMarker> loadCycleMarkers() {
		List<CycleReportMarker> markerList = new ArrayList<CycleReportMarker>();

		if (MelteMex.sharedInstance().getServerConfiguration().getClientId() != null) {
			List<CycleReport> reportList = CycleReport.findAll(100, true);

			for(CycleReport report : reportList) {
				Double latitude = report.getLocation().getLatitude();
				Double longitude = report.getLocation().getLongitude();

				if(latitude != null && longitude != null) {
					// The marker's counters start at zero and only grow as tasks are read.
					CycleReportMarker marker = new CycleReportMarker(report, context);
					List<TaskReport> taskReportList = report.getTaskReportList();
					final int numTasks = taskReportList.size();

					// We handle the case of one task that failed everything differently
					if(numTasks == 1) {
						// taskType is set only for a single-task cycle. CycleReportMarker.getSnippet()
						// shows it only when no statistic line is produced; otherwise it shows
						// "All tasks failed".
						marker.taskType = taskReportList.get(0).getType();
					}

					// Tasks are read from last to first; every accumulator only adds, so the order
					// does not change the totals.
					for(int i = numTasks - 1; i >= 0; --i) {
						TaskReport taskReport = taskReportList.get(i);

						// A NullPointerException at any step skips the rest of that task,
						// including its repetition totals, but whatever an accumulator had already
						// added stays on the marker.
						try {
							// cases are ordinals of Types.TaskType
							switch(taskReport.getType().ordinal()) {
							case 4:
								accumulatePingTask(taskReport, marker);
								break;
							case 1:
								accumulateFtpTask(taskReport, marker);
								break;
							case 2:
							case 3:
								accumulateHttpTask(taskReport, marker);
								break;
							case 5:
								accumulateWebTask(taskReport, marker);
								break;
							case 6:
							case 7:
								accumulateCallTask(taskReport, marker);
								break;
							case 8:
								accumulateVideoTask(taskReport, marker);
								break;
							case 9:
								accumulateSmsTask(taskReport, marker);
								break;
							case 10:
								accumulateUdpTask(taskReport, marker);
								break;
							}

							// These totals grow for every task that gets this far, including
							// ordinals with no case above.
							marker.executedRepetitions += taskReport.getExecutedRepetitions();
							marker.failedRepetitions += taskReport.getFailedRepetitions();
						} catch (NullPointerException e) {
							// if a null value is found, we skip this task
						}
					}

					markerList.add(marker);
				}
			}

			return markerList;
		} else
			throw new IllegalStateException("Client null");
	}

	/**
	 * Null failure counts add nothing, while executed repetitions are added for each call task and
	 * give the denominator for both call lines in the snippet.
	 */
	public final void accumulateCallTask(TaskReport taskReport, CycleReportMarker marker) {
		if(taskReport.getFailedAccessibility() != null) {
			marker.callAccessFailed += (taskReport.getFailedAccessibility().intValue());
		}
		if(taskReport.getFailedRetainability() != null) {
			marker.callRetainFailed += (taskReport.getFailedRetainability().intValue());
		}
		marker.callExecuted += (taskReport.getExecutedRepetitions());
	}

	/**
	 * A non-negative average is added to videoSum, but videoCount grows only when a repetition
	 * succeeded; videoTotal counts every video task. Example: averages 800 (with a success) and
	 * 600 (no success) give sum 1400, count 1, so the snippet shows 1400/1000 = 1.4.
	 */
	public final void accumulateVideoTask(TaskReport taskReport, CycleReportMarker marker) {
		Integer average = taskReport.getAverage();
		if (average != null && average >= 0) {
			marker.videoSum += average;
			if (taskReport.getSuccessfulRepetitions() > 0)
				marker.videoCount += 1;
		}
		marker.videoTotal += 1;
	}

	/**
	 * Only a positive transfer duration counts toward the average; webTotal counts every web task.
	 */
	public final void accumulateWebTask(TaskReport taskReport, CycleReportMarker marker) {
		Integer transfDuration = taskReport.getTransferDuration();
		if (transfDuration != null && transfDuration > 0) {
			marker.webSum += transfDuration;
			marker.webCount += 1;
		}
		marker.webTotal += 1;
	}

	/**
	 * A positive average goes to the upload pair when the direction is Upload and to the download
	 * pair for any other direction, null included; ftpTotal counts every FTP task.
	 */
	public final void accumulateFtpTask(TaskReport taskReport, CycleReportMarker marker) {
		Integer average = taskReport.getAverage();
		if (average != null && average > 0) {
			if (taskReport.getNetDirection() == Types.NetDirection.Upload) {
				marker.ftpUploadSum += average;
				marker.ftpUploadCount += 1;
			} else {
				marker.ftpDownloadSum += average;
				marker.ftpDownloadCount += 1;
			}
		}
		marker.ftpTotal += 1;
	}

	/**
	 * Same split as FTP, kept in separate HTTP counters that both task ordinals routed here share.
	 */
	public final void accumulateHttpTask(TaskReport taskReport, CycleReportMarker marker) {
		Integer average = taskReport.getAverage();
		if (average != null && average > 0) {
			if (taskReport.getNetDirection() == Types.NetDirection.Upload) {
				marker.httpUploadSum += average;
				marker.httpUploadCount += 1;
			} else {
				marker.httpDownloadSum += average;
				marker.httpDownloadCount += 1;
			}
		}
		marker.httpTotal += 1;
	}

	/**
	 * Zero or missing averages stay out of the round-trip average, while executed and failed
	 * repetitions are added for every ping task; pingExecuted alone decides whether the ping line
	 * is shown.
	 */
	public final void accumulatePingTask(TaskReport taskReport, CycleReportMarker marker) {
		Integer average = taskReport.getAverage();
		if (average != null && average > 0) {
			marker.pingSum += average;
			marker.pingCount += 1;
		}
		marker.pingExecuted += taskReport.getExecutedRepetitions();
		marker.pingFailed += taskReport.getFailedRepetitions();
	}

	/**
	 * Follows the video rule: a non-negative average is summed but counted only when a repetition
	 * succeeded.
	 */
	public final void accumulateSmsTask(TaskReport taskReport, CycleReportMarker marker) {
		Integer average = taskReport.getAverage();
		if (average != null && average >= 0) {
			marker.smsSum += average;
			if (taskReport.getSuccessfulRepetitions() > 0)
				marker.smsCount += 1;
		}
		marker.smsTotal += 1;
	}

	/**
	 * Handles UDP like ping, reading the round trip from the task's average.
	 */
	public final void accumulateUdpTask(TaskReport taskReport, CycleReportMarker marker) {
		Integer rtt = taskReport.getAverage();
		if (rtt != null && rtt > 0) {
			marker.udpRttSum += rtt;
			marker.udpRttCount += 1;
		}
		marker.udpExecuted += taskReport.getExecutedRepetitions();
		marker.udpFailed += taskReport.getFailedRepetitions();
	}
}
