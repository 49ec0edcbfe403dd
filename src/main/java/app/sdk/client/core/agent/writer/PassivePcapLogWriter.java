package app.sdk.client.core.agent.writer;

import app.core.Preferences;
import app.device.agent.SessionFlushBase;
import app.persistence.cache.SqliteStorage;
import app.sdk.core.engine.session.writer.PassiveLogPartWriter;

import java.io.IOException;
import java.util.zip.ZipOutputStream;

/**
 * Passive part writer of the pcap service: the passive sections, then the pcap log at the debug
 * levels that add the debug sections.
 */
public class PassivePcapLogWriter extends PassiveLogPartWriter {
    @Override
    public void writePart(SqliteStorage storage, ZipOutputStream zipStream, SessionFlushBase.PartContext context) throws IOException {
        super.writePart(storage, zipStream, context);

        if (Preferences.getDebugLogLevel() == 0 || Preferences.getDebugLogLevel() == 1 || Preferences.isDebugLogs()) {
            writePcapInfo(zipStream, context);
        }
    }
}
