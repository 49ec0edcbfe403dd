package app.core.logfile;

import app.log.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends one timestamped line per message to a file in the logs directory. Once the file grows
 * past maxSize it is moved to "name.1", replacing the previous one, and a new file is started.
 */
public class LogFile implements Logger {

    public final File dir;
    public final String name;
    public final long maxSize;
    public final String tag;
    public final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    public Writer writer;
    public long size;

    public LogFile(final File dir, final String name, final long maxSize, final String tag) {
        this.dir = dir;
        this.name = name;
        this.maxSize = maxSize;
        this.tag = tag;
    }

    public File getFile() {
        return new File(dir, name);
    }

    @Override
    public synchronized void log(final String string) {
        final StringBuilder line = new StringBuilder(timeFormat.format(new Date()));
        if (tag != null) {
            line.append(' ').append(tag).append(':');
        }
        line.append(' ').append(string).append('\n');
        write(line.toString());
    }

    @Override
    public void logError(final Throwable t) {
        final StringWriter trace = new StringWriter();
        t.printStackTrace(new PrintWriter(trace));
        log(trace.toString());
    }

    public synchronized void flush() {
        if (writer != null) {
            try {
                writer.flush();
            } catch (IOException e) {
                close();
            }
        }
    }

    public synchronized void close() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
            }
            writer = null;
        }
    }

    private void write(final String text) {
        try {
            if (writer == null) {
                final File file = getFile();
                size = file.length();
                writer = new FileWriter(file, true);
            }
            writer.write(text);
            size += text.length();
            if (size > maxSize) {
                close();
                final File old = new File(dir, name + ".1");
                old.delete();
                getFile().renameTo(old);
            }
        } catch (IOException e) {
            close();
        }
    }

}
