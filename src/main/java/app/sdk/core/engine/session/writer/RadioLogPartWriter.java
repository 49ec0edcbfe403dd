/*
 * Writes one radio-focused session part into an open zip. It runs a fixed sequence of inherited
 * write calls that copy KPI tables from storage, including telephony, detailed and extended radio,
 * and neighbour data. Under the debug conditions it adds a file header, session manifest, summary,
 * debug info and pcap info, then logs the session id and part index.
 */
package app.sdk.core.engine.session.writer;

import app.core.Preferences;
import app.device.agent.LogWriterAgent;
import app.device.agent.SessionFlushBase;
import app.analytics.CommonUtils;
import app.persistence.cache.SqliteStorage;

import java.io.IOException;
import java.util.zip.ZipOutputStream;

public class RadioLogPartWriter extends LogWriterAgent {

    @Override
    public void writePart(SqliteStorage storage, ZipOutputStream zipStream, SessionFlushBase.PartContext context) throws IOException {
        //Write basic kpis
        writeDeviceInfo(storage, zipStream, context);
        writeConfigInfo(storage, zipStream, context);
        writeNetworkInfo(storage, zipStream, context);
        writeCallInfo(storage, zipStream, context);
        writeSignalInfo(storage, zipStream, context);
        writeOperatorInfo(storage, zipStream, context);
        writeRadioInfo(storage, zipStream, context);
        writeLocationInfo(storage, zipStream, context);
        writeMobileInfo(storage, zipStream, context);
        writeActivityInfo(storage, zipStream, context);
        writeSmsInfo(storage, zipStream, context);
        writeServiceInfo(storage, zipStream, context);
        writeBatteryInfo(storage, zipStream, context);
        writeProcessInfo(storage, zipStream, context);
        writeSensorInfo(storage, zipStream, context);
        writeLocatedInfo(storage, zipStream, context);
        writeOperatorDetailInfo(storage, zipStream, context);
        writeDataInfo(storage, zipStream, context);
        writeAppInfo(storage, zipStream, context);
        writeUserInfo(storage, zipStream, context);
        writeIpInfo(storage, zipStream, context);
        writeL3Info(storage, zipStream, context);
        writeTelephonyInfo(storage, zipStream, context);
        writeRadioDetailInfo(storage, zipStream, context);
        writeRadioExtendedInfo(storage, zipStream, context);
        writeNeighbourInfo(storage, zipStream, context);
        writeTrafficInfo(storage, zipStream, context);
        writeHandoverInfo(storage, zipStream, context);

        //Write debug info
        if (Preferences.getDebugLogLevel() == 0 || Preferences.getDebugLogLevel() == 1 || Preferences.isDebugLogs()) {
            writeFileHeader(zipStream, context);
            writeSessionManifest(zipStream, context);
            writeSessionSummary(zipStream, context);
            writeDebugInfo(zipStream, context);
            writePcapInfo(zipStream, context);
        }

        this.core.logManager.defaultTarget.log(CommonUtils.formatUs("Writed log packet to disk. Session: %d. Part: %d", context.sessionId, context.partIndex));
    }
}
