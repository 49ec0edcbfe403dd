package app.core.logfile;

/**
 * Writes the stack trace of an uncaught exception to its log file, then hands the exception on to
 * the handler that was installed before.
 */
public class CrashLog extends LogFile implements Thread.UncaughtExceptionHandler {

    public Thread.UncaughtExceptionHandler previous;

    public CrashLog(final java.io.File dir, final String name, final long maxSize) {
        super(dir, name, maxSize, "Crash");
    }

    public void install() {
        previous = Thread.getDefaultUncaughtExceptionHandler();
        if (previous != this) {
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable e) {
        log("Uncaught exception in thread " + thread.getName());
        logError(e);
        flush();
        if (previous != null) {
            previous.uncaughtException(thread, e);
        }
    }

}
