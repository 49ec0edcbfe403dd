/*
 * Handler callback that casts each incoming message's obj to a Runnable and reposts it on the
 * handler stored in the shared MainHandlerThread, then reports the message as consumed.
 */
package app.messaging;

import android.os.Handler;
import android.os.Message;

public class MainThreadPoster implements Handler.Callback
{
    public final MainHandlerThread thread;

    public MainThreadPoster(MainHandlerThread thread) {
        this.thread = thread;
    }

    @Override
    public boolean handleMessage(Message msg) {
        final MainHandlerThread thread = this.thread;
        thread.handler.post((Runnable) msg.obj);
        return true;
    }
}
