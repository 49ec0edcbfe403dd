/*
 * Writes one passive session part into an open zip. A fixed sequence of inherited write calls
 * copies KPI tables from storage. Under the debug conditions it adds a file header plus the
 * contents of every file-backed logger. When profiling is active it flushes the profiler, copies
 * profiling.csv in, and restarts the profiler file. Entry names use the form
 * "<sessionId>.<partIndex>/<name>".
 */
package app.sdk.core.engine.session.writer;

import app.core.Preferences;
import app.core.logfile.LogFile;
import app.profiling.Profiler;
import app.profiling.ProfilingFileLogger;
import app.device.agent.PassiveLogWriter;
import app.device.agent.SessionFlushBase;
import app.analytics.CommonUtils;
import app.log.Logger;
import app.log.ToastHelper;
import app.persistence.cache.SqliteStorage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PassiveLogPartWriter extends PassiveLogWriter {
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
        writeIpInfo(storage, zipStream, context);
        writeL3Info(storage, zipStream, context);
        writeEventInfo(storage, zipStream, context);
        writeTrafficInfo(storage, zipStream, context);
        writeHandoverInfo(storage, zipStream, context);
        writeCellInfo(storage, zipStream, context);
        writeMiscInfo(storage, zipStream, context);

        //Write debug info
        if (Preferences.getDebugLogLevel() == 0 || Preferences.getDebugLogLevel() == 1 || Preferences.isDebugLogs()) {
            writeFileHeader(zipStream, context);

            //Write all file logs
            if (core.logManager.cacheByName.size() > 0) {
                // Only loggers that are LogFile instances yield a file; all others are skipped.
                // Example: session 42, part 3, log "app.log" becomes entry "42.3/app.log".
                for (String loggerKey : core.logManager.cacheByName.keySet()) {
                    //Get logger
                    Logger logger = this.core.logManager.cacheByName.get(loggerKey);
                    LogFile logFile;
                    File file;
                    if (logger instanceof LogFile) {
                        //Get file
                        logFile = (LogFile) logger;
                        file = logFile.getFile();
                    } else {
                        logFile = null;
                        file = null;
                    }

                    //If file exists, copy it into the zip
                    if (file != null) {
                        //Create new entry into zip
                        String name = CommonUtils.formatUs("%d.%d/%s", context.sessionId, context.partIndex, logFile.name);
                        ZipEntry e = new ZipEntry(name);
                        // ZipOutputStream.putNextEntry closes the previous entry if one is still
                        // open, so a single closeEntry after the loop is enough.
                        zipStream.putNextEntry(e);

                        //Copy log file into zip
                        synchronized (this.core.logManager.defaultTarget) {
                            try (RandomAccessFile stream = new RandomAccessFile(file, "r")) {
                                byte[] buffer = new byte[8192]; //8kb
                                int count = 0;
                                // read returns -1 at end of file, which ends the loop. A
                                // 20000-byte file is copied as 8192, 8192 and 3616 bytes.
                                while ((count = stream.read(buffer)) > 0) {
                                    zipStream.write(buffer, 0, count);
                                }
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                }
                // If no logger was a LogFile, no entry is open and ZipOutputStream.closeEntry does
                // nothing.
                zipStream.closeEntry();
            }
        }

        //Write profiling log
        if(Preferences.isProfileActivated()) {
            //Get current file and flush
            Profiler profiler = this.core.profiler;
            File file = null;
            if(profiler != null) {
                if(profiler.activeLogger instanceof ProfilingFileLogger) {
                    // Flushed first so buffered profiling rows reach the file before it is copied.
                    profiler.flush();
                    ProfilingFileLogger logger = ((ProfilingFileLogger)profiler.activeLogger);
                    file = logger.getFile();
                }
            }
            if(file != null) {
                //Add profiling.csv to zip
                String name = CommonUtils.formatUs("%d.%d/%s", context.sessionId, context.partIndex, "profiling.csv");
                ZipEntry e = new ZipEntry(name);
                zipStream.putNextEntry(e);

                //Copy log file into zip
                synchronized (this.core.logManager.defaultTarget) {
                    try (RandomAccessFile stream = new RandomAccessFile(file, "r")) {
                        byte[] buffer = new byte[8192]; //8kb
                        int count = 0;
                        while ((count = stream.read(buffer)) > 0) {
                            zipStream.write(buffer, 0, count);
                        }
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                zipStream.closeEntry();

                //Replace current file with a new one
                ProfilingFileLogger logger = ((ProfilingFileLogger)profiler.activeLogger);
                // under the logger's lock, as its log() and rotate() take it
                synchronized (logger) {
                try {
                    // After truncation the current stream is closed and the output and file name
                    // are reset, so openFile starts a new file instead of reusing the old stream.
                    logger.openStream(logger.getFile(), false); //Clear file
                    if (logger.output != null) {
                        try {
                            logger.output.close();
                        } catch (IOException ee) {  }
                    }
                    logger.output = null;
                    logger.fileName = null;
                    logger.openFile();
                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                    ToastHelper toast = ToastHelper.getInstance();
                    toast.handler.post(toast.new ToastRunnable("Could not create profiling file"));
                }
                }
            }
        }

        // Logged only when the steps above finish without an IOException escaping.
        this.core.logManager.defaultTarget.log(CommonUtils.formatUs("Writed passive log packet to disk. Session: %d. Part: %d", context.sessionId, context.partIndex));
    }
}
