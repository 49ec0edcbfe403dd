/*
 * Map item for one cycle report, placed at the report's location, carrying per-task counters that
 * MapReportLoader fills and turning them into a multi-line snippet of averages and failure counts.
 * Each statistic is kept as a sum and a count so getSnippet can average it, while the Total and
 * Executed counters decide whether its line appears. The title is the report time as a short date
 * and time in the default locale.
 */
package app.map.overlay.item;

import android.content.Context;

import ch.dorlevan.meltemex.lib.Types;
import ch.dorlevan.meltemex.lib.reports.CycleReport;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import pe.com.claro.qoe.selfcare.R;

public class CycleReportMarker extends ReportMarker {

	public CycleReport cycleReport;
	public Context context;

	/**
	 * Set by the loader only for cycles with exactly one task; when it is null the fallback text
	 * is "All tasks failed".
	 */
	public Types.TaskType taskType;
	public int executedRepetitions, failedRepetitions;

	public int callExecuted, callAccessFailed, callRetainFailed;

	public int pingExecuted, pingFailed, pingSum, pingCount;
	public int httpTotal, ftpTotal, webTotal;

	public int httpDownloadSum, httpDownloadCount, httpUploadSum, httpUploadCount;
	public int ftpDownloadSum, ftpDownloadCount, ftpUploadSum, ftpUploadCount;

	public int webSum, webCount;

	public int smsSum, smsCount;
	public int smsTotal;

	public int videoSum, videoCount;
	public int videoTotal;

	public int udpRttSum, udpRttCount, udpExecuted, udpFailed;

	public CycleReportMarker(CycleReport cycleReport, Context context) {
		// Unboxing the location's latitude and longitude needs non-null values; the loader builds
		// markers only after checking both.
		super(cycleReport.getLocation().getLatitude(), cycleReport.getLocation().getLongitude(), cycleReport.getTimestamp());
		this.cycleReport = cycleReport;
		this.context = context;
	}

	@Override
	public String getSnippet() {
		String bottomSummary = null;

		// bottomSummary is returned only when no statistic line below is built; an ordinal with no
		// case leaves it null, and getSnippet then returns null.
		if(taskType != null) {
			// cases are ordinals of Types.TaskType
			switch(taskType.ordinal()) {
			case 4:
				bottomSummary = "Ping RTT: -, Failed: " + pingFailed;
				break;
			case 2:
			case 3:
				bottomSummary = "Http: -";
				break;
			case 6:
			case 7:
				bottomSummary = "Call: -";
				break;
			case 1:
				bottomSummary = "Ftp: -";
				break;
			case 9:
				bottomSummary = "Sms: -";
				break;
			case 8:
				bottomSummary = "Videostreaming: -";
				break;
			case 5:
				bottomSummary = "Web Browsing: -";
				break;
			case 10:
				bottomSummary = "Udp RTT: -, Failed: " + udpFailed;
				break;
			}
		} else {
			bottomSummary = "All tasks failed";
		}

		// Each pair is averaged with integer division when its count is positive, else the raw sum
		// is kept. Example: ftpDownloadSum 5000 with ftpDownloadCount 2 gives 2500, printed below
		// as 2500/1000 = 2.
		int ftpUploadSum = ftpUploadCount > 0 ? this.ftpUploadSum / ftpUploadCount : this.ftpUploadSum;
		int ftpDownloadSum = ftpDownloadCount > 0 ? this.ftpDownloadSum / ftpDownloadCount : this.ftpDownloadSum;

		int httpUploadSum = httpUploadCount > 0 ? this.httpUploadSum / httpUploadCount : this.httpUploadSum;
		int httpDownloadSum = httpDownloadCount > 0 ? this.httpDownloadSum / httpDownloadCount : this.httpDownloadSum;

		int pingSum = pingCount > 0 ? this.pingSum / pingCount : this.pingSum;

		int webSum = webCount > 0 ? this.webSum / webCount : this.webSum;

		int videoSum = videoCount > 0 ? this.videoSum / videoCount : this.videoSum;

		int smsSum = smsCount > 0 ? this.smsSum / smsCount : this.smsSum;

		int udpRttSum = udpRttCount > 0 ? this.udpRttSum / udpRttCount : this.udpRttSum;

		StringBuilder sb = new StringBuilder();
		if (ftpTotal > 0 && (ftpDownloadCount > 0 || ftpUploadCount > 0))
			sb.append(String.format(context.getString(R.string.ftp_avg), ftpDownloadSum/1000, ftpUploadSum/1000));

		if (httpTotal > 0 && (httpDownloadCount > 0 || httpUploadCount > 0)) {
			if (sb.length() > 0)
				sb.append("\n");
			if (httpDownloadCount > 0 || httpUploadCount > 0) {
				sb.append(String.format(context.getString(R.string.http_avg), httpDownloadSum/1000, httpUploadSum/1000));
			}
		}

		if (pingExecuted > 0) {
			if (sb.length() > 0) 
				sb.append("\n");
			sb.append(String.format(context.getString(R.string.ping_avg), pingSum, pingFailed));
		}

		// Web and video divide by 1000 as float or double, so fractions survive, unlike the FTP
		// and HTTP figures.
		if (webTotal > 0 && webCount > 0) {
			if (sb.length() > 0) 
				sb.append("\n");
			if (webCount > 0)
				sb.append(String.format(context.getString(R.string.webbrowsing_avg), webSum/1000f));
		}

		if (callExecuted > 0) {
			if (sb.length() > 0) 
				sb.append("\n");
			// Calls give two lines, each failures over executed repetitions, for example 1/5
			// access failures and 0/5 retain failures.
			sb.append(context.getString(R.string.failed_calls_access)).append(callAccessFailed).append("/").append(callExecuted);
			sb.append("\n");
			sb.append(context.getString(R.string.failed_calls_retainable)).append(callRetainFailed).append("/").append(callExecuted);
		}

		if (videoTotal > 0 && videoCount > 0) {
			if (sb.length() > 0) 
				sb.append("\n");
			if (videoCount > 0)
				sb.append(String.format(context.getString(R.string.video_streaming_avg), videoSum/1000.));
		}

		if (smsTotal > 0 && smsCount > 0) {
			if (sb.length() > 0) 
				sb.append("\n");
			if (smsCount > 0)
				sb.append(String.format(context.getString(R.string.sms_avg), smsSum));
		}

		// UDP reuses the ping_avg format, filled with the average round trip and the failed count.
		if (udpExecuted > 0 && udpRttCount > 0) {
			if (sb.length() > 0) 
				sb.append("\n");
			if (udpRttCount > 0)
				sb.append(String.format(context.getString(R.string.ping_avg), udpRttSum, udpFailed));
		}

		return sb.length() > 0 ? sb.toString() : bottomSummary;
	}

	/**
	 * Date reads timestamp as milliseconds since the epoch; date and time are formatted separately
	 * and joined by a space.
	 */
	@Override
	public String getTitle() {
		java.text.DateFormat df = DateFormat.getDateInstance(java.text.DateFormat.SHORT, Locale.getDefault());
		java.text.DateFormat tf = DateFormat.getTimeInstance(java.text.DateFormat.SHORT, Locale.getDefault());
		return df.format(new Date(timestamp))+" "+tf.format(new Date(timestamp));
	}
}
