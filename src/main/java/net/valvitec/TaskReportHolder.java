/*
 * Keeps the latest TaskReport for each kind of test task and hands the stored ones back as a list.
 * The inner TaskResultListener receives results through onTaskResult and stores each report in the
 * field for its task type. For HTTP and FTP, the direction also picks the field, and a new report
 * replaces any earlier one of that kind. Every other callback does nothing. getReports gathers the
 * non-null fields in a fixed order, and clearReports empties them, job included.
 */
package net.valvitec;

import android.webkit.WebView;

import ch.dorlevan.meltemex.lib.Types;
import ch.dorlevan.meltemex.lib.events.listener.JobExecutionListener;
import ch.dorlevan.meltemex.lib.reports.TaskReport;
import ch.dorlevan.meltemex.lib.test.Job;
import ch.dorlevan.meltemex.lib.test.RunningJob;
import ch.dorlevan.meltemex.lib.test.RunningTask;

import java.util.LinkedList;
import java.util.List;

public class TaskReportHolder {

	public TaskReport pingReport;
	public TaskReport httpDownloadReport;
	public TaskReport httpUploadReport;
	public TaskReport ftpDownloadReport;
	public TaskReport ftpUploadReport;
	public TaskReport browsingReport;
	public TaskReport mtcCallReport;
	public TaskReport mocCallReport;
	/**
	 * Reset by clearReports, but it is never filled in this class and getReports never returns it.
	 */
	public Job job;
	public TaskReport videoStreamingReport;
	public TaskReport smsReport;
	public TaskReport udpReport;
	/**
	 * Not created by this class. A TaskResultListener is an inner class, so it needs an enclosing
	 * holder (holder.new TaskResultListener()).
	 */
	public TaskResultListener listener;

	public TaskReportHolder() {
		clearReports();
	}

	/**
	 * Builds a new list on each call, in this order: ping, HTTP download, HTTP upload, FTP
	 * download, FTP upload, browsing, MTC call, MOC call, video streaming, SMS, UDP. The list is
	 * empty when nothing has been stored.
	 */
	public List<TaskReport> getReports() {
		List<TaskReport> lista = new LinkedList<TaskReport>();
		if (this.pingReport != null) {
			lista.add(this.pingReport);
		}
		if (this.httpDownloadReport != null) {
			lista.add(this.httpDownloadReport);
		}
		if (this.httpUploadReport != null) {
			lista.add(this.httpUploadReport);
		}
		if (this.ftpDownloadReport != null) {
			lista.add(this.ftpDownloadReport);
		}
		if (this.ftpUploadReport != null) {
			lista.add(this.ftpUploadReport);
		}
		if (this.browsingReport != null) {
			lista.add(this.browsingReport);
		}
		if (this.mtcCallReport != null) {
			lista.add(this.mtcCallReport);
		}
		if (this.mocCallReport != null) {
			lista.add(this.mocCallReport);
		}
		if (this.videoStreamingReport != null) {
			lista.add(this.videoStreamingReport);
		}
		if (this.smsReport != null) {
			lista.add(this.smsReport);
		}
		if(this.udpReport!=null){
			lista.add(this.udpReport);
		}
		return lista;
	}
	

	/**
	 * Being final, it can't be overridden, so the constructor's call always runs this body. The
	 * listener field is left as it is.
	 */
	public final void clearReports() {
		this.job = null;
		this.pingReport = null;
		this.httpDownloadReport = null;
		this.httpUploadReport = null;
		this.ftpDownloadReport = null;
		this.ftpUploadReport = null;
		this.browsingReport = null;
		this.mtcCallReport = null;
		this.mocCallReport = null;
		this.videoStreamingReport = null;
		this.smsReport = null;
		this.udpReport = null;
	}

	/**
	 * An inner class, so the assignments in onTaskResult write to the enclosing holder's fields.
	 */
	public class TaskResultListener extends  JobExecutionListener {

		@Override
		public void onSmsUpdateState(Integer ptcReportId, String state) {
		}

		@Override
		public void onCancel(RunningTask runningTask) {
		}



		@Override
		public void onJobEndedWithJobProgress(float arg0, float arg1) {

		}

		@Override
		public void onTaskResult(TaskReport report) {
			// A report whose type matches no branch is dropped without being stored.
			if (report.getType() == Types.TaskType.Ping) {
				pingReport = report;
			} else if (report.getType() == Types.TaskType.Http|| report.getType() == Types.TaskType.HttpStreams) {
				// Any direction other than Upload, including null, is stored as a download.
				if (report.getNetDirection() == Types.NetDirection.Upload) {
					httpUploadReport = report;
				} else {
					httpDownloadReport = report;
				}
			} else if (report.getType() == Types.TaskType.Ftp) {
				if (report.getNetDirection() == Types.NetDirection.Upload) {
					ftpUploadReport = report;
				} else {
					ftpDownloadReport = report;
				}
			} else if (report.getType() == Types.TaskType.Browsing) {
				browsingReport = report;
			} else if (report.getType() == Types.TaskType.MocCall) {
				mocCallReport = report;
			} else if (report.getType() == Types.TaskType.MtcCall) {
				mtcCallReport = report;
			} else if (report.getType() == Types.TaskType.VideoStreaming) {
				videoStreamingReport = report;
			} else if (report.getType() == Types.TaskType.SmsA) {
				smsReport = report;
			} else if (report.getType() == Types.TaskType.Udp) {
				udpReport = report;
			}
		}

		@Override
		public void onTaskEnded(RunningTask runningTask, float arg1, float arg2) {

		}

		@Override
		public void onTaskStarted(RunningTask arg0, float arg1, float arg2) {
		

		}

		@Override
		public void onUpdatedProgress(float arg0, float arg1) {
			

		}

		@Override
		public void onCycleStartedWithJobProgress(float progress, float maxProgress) {
		}

		@Override
		public void onCycleEndedWithJobProgress(float progress, float arg1) {

		}

		@Override
		public void onWebViewNeedRefresh(WebView arg0) {

		}

		@Override
		public void onYouTubePlayerRequested() {

		}

		@Override
		public void onNewThroughputInfo(long pBytesTransferred) {
			
		}

		@Override
		public void onTaskTransferredData(RunningTask pTask,
				int currentKBitsPerSecond) {
			
		}

		@Override
		public void onTaskRttData(RunningTask pTask, int currentRttMs) {
			
		}
		@Override
		public void onJobStarted(RunningJob arg0, float arg1, float arg2) {
			

		}
	}
}
