/*
 * Writes one session log part into an open zip. A fixed sequence of inherited write calls each
 * reads from the SQLite storage and writes to the zip stream. Their order sets the order of the
 * entries in the zip. A file header follows only under the debug logging conditions, and the part
 * is logged with its session id and part index.
 */
package app.sdk.core.engine.session.writer;

import app.core.Preferences;
import app.device.agent.LogWriterAgent;
import app.device.agent.SessionFlushBase;
import app.analytics.CommonUtils;
import app.persistence.cache.SqliteStorage;

import java.io.IOException;
import java.util.zip.ZipOutputStream;

public class ExtendedLogPartWriter extends LogWriterAgent {

    @Override
    public void writePart(SqliteStorage storage, ZipOutputStream zipStream, SessionFlushBase.PartContext context) throws IOException {
        //Write basic kpis
        writeDeviceInfo(storage, zipStream, context);
        writeSystemInfo(storage, zipStream, context);
        writeNetworkInfo(storage, zipStream, context);
        writeOperatorInfo(storage, zipStream, context);
        writeRadioInfo(storage, zipStream, context);
        writeLocationInfo(storage, zipStream, context);
        writeMobileInfo(storage, zipStream, context);
        writeActivityInfo(storage, zipStream, context);
        writeCallInfo(storage, zipStream, context);
        writeSmsInfo(storage, zipStream, context);
        writeServiceInfo(storage, zipStream, context);
        writeBatteryInfo(storage, zipStream, context);
        writeProcessInfo(storage, zipStream, context);
        writeSensorInfo(storage, zipStream, context);
        writeLocatedInfo(storage, zipStream, context);

        writeOperatorDetailInfo(storage, zipStream, context);
        writeAppInfo(storage, zipStream, context);
        writeDataInfo(storage, zipStream, context);
        writeUserInfo(storage, zipStream, context);
        writeIpInfo(storage, zipStream, context);
        writeL3Info(storage, zipStream, context);
        writeTrafficInfo(storage, zipStream, context);
        writeHandoverInfo(storage, zipStream, context);


        //Write debug info
        if (Preferences.getDebugLogLevel() == 0 || Preferences.getDebugLogLevel() == 1 || Preferences.isDebugLogs()) {
            writeFileHeader(zipStream, context);
        }

        // Runs only when every write above returned without an IOException, since those propagate
        // to the caller.
        this.core.logManager.defaultTarget.log(CommonUtils.formatUs("Writed log packet to disk. Session: %d. Part: %d", context.sessionId, context.partIndex));
    }
}
