/*
 * Builds the app's loggers and log files under the private logs directory and chooses which one
 * each log type writes to. The constructor picks a mode from the saved debug log level. Level 0
 * writes to logFile and installs the crash log; level 1, or debug_logs set to true, uses
 * useFileStore; any other value uses useFallbackStore. selectStore switches modes later, and
 * flushLogs flushes every file. Each mode rewrites the eight Target fields, which callers read to
 * log.
 */
package app.core;

import android.content.Context;

import app.core.logfile.CrashLog;
import app.core.logfile.LogFile;
import app.log.Logger;
import app.log.impl.LogcatLogger;
import app.log.impl.NullLogger;
import app.log.impl.ToastLogger;

import java.io.File;
import java.util.HashMap;

public class LogManager {

    /**
     * flushLogs casts each value of cacheByName to LogFile, so only LogFile instances may be
     * stored there.
     */
    public HashMap<String, Logger> cacheByName = new HashMap<>();
    public HashMap<String, Logger> cacheByNameCopy = new HashMap<>();

    public LogcatLogger mainStore;
    public NullLogger fallbackStore;
    public ToastLogger memoryStore;
    public LogcatLogger qcDiagStore;

    public LogFile logFile;
    public LogFile defaultLog;
    public LogFile locationLog;
    public LogFile pcapLog;
    public LogFile qcDiagLog;
    public LogFile qcDiagDecoderLog;
    public LogFile radioLog;
    public LogFile cdmaLog;

    // Current active Logger for each type.
    public Logger defaultTarget;
    public Logger fallbackTarget;
    public Logger memoryTarget;
    public Logger passiveTarget;
    public Logger pcapTarget;
    public Logger qcDiagTarget;
    public Logger qcDiagDecoderTarget;
    public Logger radioTarget;

    public LogManager(final Context context, final AppFlavor flavor) {
        final String logsDir = "logs";
        final File logs = context.getDir(logsDir, Context.MODE_PRIVATE);

        // Both Plus flavors use the tag MelteMexPlus; MelteMexPassive and a null flavor use
        // MelteMex.
        String appTag = (flavor == AppFlavor.MelteMexPlus || flavor == AppFlavor.MelteMexPlusDebug) ? "MelteMexPlus" : "MelteMex";

        mainStore = new LogcatLogger(appTag);
        fallbackStore = new NullLogger();
        memoryStore = new ToastLogger();
        qcDiagStore = new LogcatLogger("QcDiagLayer3");
        logFile = new LogFile(logs, "MelteMex.log", 5 * 1024 * 1024, appTag);

        // Same MelteMex.log file as logFile, with a null tag instead of appTag.
        defaultLog = new LogFile(logs, "MelteMex.log", 5 * 1024 * 1024, null);
        locationLog = new LogFile(logs, "location.log.csv", 1000 * 1024, appTag + "Location");
        pcapLog = new LogFile(logs, "Pcap.log", 5 * 1024 * 1024, "Pcap");
        qcDiagLog = new LogFile(logs, "QcDiag.log", 5 * 1024 * 1024, "QcDiag");
        qcDiagDecoderLog = new LogFile(logs, "QcDiagDecoder.log", 5 * 1024 * 1024, "QcDiagDecoder");
        radioLog = new LogFile(logs, "radio.log", 5 * 1024 * 1024, null);
        cdmaLog = new LogFile(logs, "cdma.log", 5 * 1024 * 1024, null);

        // getDebugLogLevel returns 2 when no level was ever saved, so with debug_logs also unset
        // this constructor ends in useFallbackStore. These reads need SdkCore.instance to be set
        // before the constructor runs.
        if (Preferences.getDebugLogLevel() == 0) {
            defaultTarget = logFile;
            fallbackTarget = logFile;
            memoryTarget = memoryStore;
            passiveTarget = logFile;
            pcapTarget = pcapLog;
            qcDiagTarget = qcDiagLog;
            qcDiagDecoderTarget = qcDiagDecoderLog;
            radioTarget = radioLog;

            // cacheByName has no entries yet, so this copy starts empty.
            cacheByNameCopy = (HashMap) cacheByName.clone();

            CrashLog crashLog = new CrashLog(logs, "crash.log", 500 * 1024);
            crashLog.install();
        } else if (Preferences.getDebugLogLevel() == 1 || Preferences.isDebugLogs()) {
            useFileStore();
        } else {
            useFallbackStore();
        }
    }

    /**
     * true picks the file mode and false the fallback mode; a null argument throws on unboxing.
     */
    public void selectStore(final Boolean isLogFile) {
        if (isLogFile) {
            useFileStore();
        } else {
            useFallbackStore();
        }
    }

    public void flushLogs() {
        logFile.flush();
        defaultLog.flush();
        locationLog.flush();
        pcapLog.flush();
        qcDiagLog.flush();
        qcDiagDecoderLog.flush();
        radioLog.flush();
        cdmaLog.flush();
        for (final Logger named : cacheByName.values()) {
            ((LogFile) named).flush();
        }
    }

    /**
     * Sends most types to the null logger and passive logs to logcat. The toast logger stays the
     * memory target in all three modes.
     */
    public final void useFallbackStore() {
        defaultTarget = fallbackStore;
        fallbackTarget = fallbackStore;
        memoryTarget = memoryStore;
        passiveTarget = mainStore;
        pcapTarget = fallbackStore;
        qcDiagTarget = fallbackStore;
        qcDiagDecoderTarget = fallbackStore;
        radioTarget = fallbackStore;

        // Each named logger is silenced in the copy, while cacheByName keeps the real ones.
        for (final String key : cacheByName.keySet()) {
            cacheByNameCopy.put(key, fallbackStore);
        }
    }

    /**
     * Uses defaultLog for the default, fallback and passive types; it shares the MelteMex.log file
     * with logFile but has a null tag.
     */
    public final void useFileStore() {
        defaultTarget = defaultLog;
        fallbackTarget = defaultLog;
        memoryTarget = memoryStore;
        passiveTarget = defaultLog;
        pcapTarget = pcapLog;
        qcDiagTarget = qcDiagLog;
        qcDiagDecoderTarget = qcDiagDecoderLog;
        radioTarget = radioLog;

        // As in fallback mode, every named key in the copy points at fallbackStore.
        for (final String key : cacheByName.keySet()) {
            cacheByNameCopy.put(key, fallbackStore);
        }
    }
}
