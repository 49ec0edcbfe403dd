package ril;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

/**
 * Hands each message to the waiting caller and blocks until the caller sets replyReady, so reply
 * is not overwritten before it is copied.
 */
public class RilHandlerThread extends HandlerThread implements Handler.Callback {
    public Handler handler;
    public Message reply;
    public Boolean replyReady = Boolean.FALSE;

    public RilHandlerThread() {
        super("RilHandler");
    }

    @Override
    public boolean handleMessage(Message msg) {
        synchronized (this) {
            reply = msg;
            notifyAll();
            while (!replyReady) {
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }
            // Reset here, so the next message blocks again.
            replyReady = Boolean.FALSE;
        }
        return true;
    }

    @Override
    public void onLooperPrepared() {
        handler = new Handler(getLooper(), this);
        synchronized (this) {
            notifyAll();
        }
    }

    @Override
    public void start() {
        super.start();
        synchronized (this) {
            while (handler == null) {
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }
}
