/*
 * Writes one part of a passive log package. Each data section is read from SqliteStorage and
 * written into the zip stream in a fixed order. Debug sections are appended only under the
 * condition below, and the session and part numbers are logged at the end. If any section throws,
 * the sections after it are not written and the exception reaches the caller.
 */
package app.log.writer;

import app.analytics.CommonUtils;
import app.core.Preferences;
import app.sdk.core.engine.logging.BasePassiveLogWriter;
import app.sdk.core.engine.logging.LogPackets;
import app.persistence.cache.SqliteStorage;

import java.io.IOException;
import java.util.zip.ZipOutputStream;

public class PassiveLogWriter extends BasePassiveLogWriter {

	@Override
	public void writePart(SqliteStorage s, ZipOutputStream z,
			LogPackets.PartContext ctx) throws IOException {
		// The order of these calls is the order in which sections reach the zip stream.
		writeSession(s, z, ctx);
		writeConfig(s, z, ctx);
		writeSystemInfo(s, z, ctx);
		writeOperatorInfo(s, z, ctx);
		writeRadioInfo(s, z, ctx);
		writeCellInfo(s, z, ctx);
		writeNeighbourCells(s, z, ctx);
		writeSignalStrength(s, z, ctx);
		writeIpInfo(s, z, ctx);
		writeTraffic(s, z, ctx);
		writeLocations(s, z, ctx);
		writeLocationSummaries(s, z, ctx);
		writeActivities(s, z, ctx);
		writeCalls(s, z, ctx);
		writeMessages(s, z, ctx);
		writePdpEvents(s, z, ctx);
		writeWifiInfo(s, z, ctx);
		writeBatteryInfo(s, z, ctx);
		writeAppUsage(s, z, ctx);
		writeDeviceEvents(s, z, ctx);
		writeNetworkEvents(s, z, ctx);
		writeSessionSummary(s, z, ctx);

		// debug sections are only written for debug log levels 0 and 1 or when debug logs are on
		if (Preferences.getDebugLogLevel() == 0 || Preferences
				.getDebugLogLevel() == 1 || Preferences.isDebugLogs()) {
			writeDebugLog(z, ctx);
			writeCrashLog(z, ctx);
			writeEventTrace(z, ctx);
			writeMonitorTrace(z, ctx);
			writeSystemLog(z, ctx);
		}

		// Reached only after every section call has returned.
		sdk.logManager.defaultTarget.log(
				CommonUtils.formatUs("Writed passive log packet to disk. Session: %d. Part: %d", ctx.sessionId, ctx.partNumber));
	}

}
