package app.core;

import java.util.concurrent.ThreadFactory;

public class PlainThreadFactory implements ThreadFactory {

    /**
     * The core argument is not used; threads are created with Java defaults.
     */
    public PlainThreadFactory(final SdkCore core) {
    }

    @Override
    public Thread newThread(final Runnable task) {
        return new Thread(task);
    }

}
