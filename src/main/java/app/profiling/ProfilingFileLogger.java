/*
 * Writes profiling lines to a per-session CSV file in the app's private profiling directory,
 * flushing after every line. The constructor opens the file once a session id exists. The first
 * four lines written are the column header, a "#" line with wall-clock millis, System.nanoTime and
 * the session id, and two BatteryLevel counter events. log adds each line's length to fileSize and
 * calls rotate once the total passes the 25 MiB limit. rotate keeps those four lines plus roughly
 * the last half of the limit.
 */
package app.profiling;

import android.content.Context;
import android.text.TextUtils;

import app.analytics.CommonUtils;
import app.core.SdkCore;
import app.log.Logger;
import app.log.ToastHelper;
import app.meltemex.util.NxUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class ProfilingFileLogger implements Logger {
	final static String EXTENSION = ".csv";

	public File directory = SdkCore.instance.context.getDir("profiling", Context.MODE_PRIVATE);
	public String fileName;
	public OutputStream output = null;
	public long fileSize = 0;

	final static public int DEFAULT_FILE_SIZE_LIMIT = 25 * 1024 * 1024; // in bytes

	public final String[] headers = new String[] { "Name", "Category", "Type", "Timestamp", "PID", "TID", "args" };

	public ProfilingFileLogger() {
		openFile();
	}

	@Override
	public void logError(Throwable exception) {
		log(CommonUtils.stackTraceToString(exception));
	}

	public File getFile() {
		File file = null;
		try {
			file = new File(directory, fileName);
		} catch (Exception e) {
			logError(e);
		}
		return file;
	}

	public final synchronized void openFile() {
		// A set fileName turns later calls into no-ops. If the session id is null, fileName stays
		// unset, log drops every line and a later call can retry. A FileNotFoundException leaves
		// fileName set but no stream open.
		if (fileName != null)
			return;

		String sessionId = SdkCore.instance.locationProvider.getSessionId();
		if (sessionId != null) {
			// Session id "s1" gives "s1-profiling.csv".
			fileName = String.format("%s-%s", sessionId, "profiling" + EXTENSION);

			try {
				openStream(getFile(), true);

				writeHeader(sessionId);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				ToastHelper toastHelper = ToastHelper.getInstance();
				toastHelper.handler.post(toastHelper.new ToastRunnable("Could not create profiling file"));
			}
		} else
			SdkCore.instance.logManager.defaultTarget.log("Could not create profiling file");
	}

	public void openStream(File file, boolean append) throws FileNotFoundException {
		// fileSize starts from the existing length, so a reopened file over the limit is rotated
		// straight away.
		fileSize = file.length();
		output = new BufferedOutputStream(new FileOutputStream(file, append));

		if (fileSize > 25 * 1024 * 1024) {
			rotate();
		}
	}

	/**
	 * Keeps the four header lines and the last half of the size limit.
	 */
	public synchronized void rotate() throws FileNotFoundException {
		if (fileSize < DEFAULT_FILE_SIZE_LIMIT)
			return;

		// The limit is 26,214,400 bytes, so 13,107,200 are kept; a 26,300,000-byte file gives an
		// offset of 13,192,800.
		final int sizeToKeep = DEFAULT_FILE_SIZE_LIMIT / 2;
		File mainFile = getFile();
		try {
			output.close();

			RandomAccessFile reader = new RandomAccessFile(mainFile, "r");

			long offset = mainFile.length() - sizeToKeep;
			if (offset > 0) {
				String header = "";
				// These four lines are the header block that writeHeader produced.
				for (int i = 0; i < 4; i++) {
					header += reader.readLine() + "\n";
				}

				reader.seek(offset);
				// The partial line at the seek offset is read and discarded, so the kept tail
				// starts at a line boundary.
				reader.readLine();

				File tmpFile = new File(directory, String.format("%s_tmp", fileName));
				output = new BufferedOutputStream(new FileOutputStream(tmpFile, false));
				output.write(header.getBytes());

				byte[] buffer = new byte[8192];
				int length;
				while ((length = reader.read(buffer)) > 0) {
					output.write(buffer, 0, length);
				}

				output.close();
				reader.close();
				// The trimmed copy replaces the main file, and the openStream call below
				// recomputes fileSize from the shorter file.
				tmpFile.renameTo(mainFile);

			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		openStream(mainFile, true);
	}

	public final synchronized void logBatteryLevels() {
		log(NxUtils.createCounterEvent("BatteryLevel", new Object[]{"level", 0}).toString());
		log(NxUtils.createCounterEvent("BatteryLevel", new Object[]{"level", 100}).toString());
	}

	public final synchronized void writeHeader(String sessionId) {
		log(TextUtils.join(",", headers));
		final long timeNow = System.currentTimeMillis();
		final long nanoTimeNow = System.nanoTime();
		log(String.format("#%d|%d|%s,,,,,,", timeNow, nanoTimeNow, sessionId));
		logBatteryLevels();
	}

	@Override
	public synchronized void log(String line) {
		// Lines are dropped until openFile has opened a stream.
		if (fileName == null || output == null)
			return;

		try {
			if (fileSize > DEFAULT_FILE_SIZE_LIMIT) {
				rotate();
			}

			line += "\n";
			output.write(line.getBytes());
			output.flush();
			fileSize += line.length();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
