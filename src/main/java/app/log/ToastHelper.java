/*
 * Shows short toasts from any thread by posting them to the main looper. The static application
 * context must be assigned before getInstance is called, and getInstance lazily builds one shared
 * helper. That helper's handler hands each message to a runnable that creates the toast on the
 * main thread.
 */
package app.log;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastHelper {

    public static Context appContext;

    public static volatile ToastHelper instance;

    public Handler handler;

    /**
     * Double-checked locking on the volatile field, so concurrent first calls still create only
     * one helper.
     */
    public static ToastHelper getInstance() {
        if (appContext == null) {
            throw new IllegalStateException();
        }
        if (instance == null) {
            synchronized (ToastHelper.class) {
                if (instance == null) {
                    instance = new ToastHelper();
                }
            }
        }
        return instance;
    }

    public ToastHelper() {
        handler = new Handler(Looper.getMainLooper());
    }

    public void showToast(String string) {
        handler.post(new ToastRunnable(string));
    }

    public class ToastRunnable implements Runnable {
        public String message;
        public ToastRunnable(String message) {
            this.message = message;
        }
        public void run() {
            try {
                // Any exception from creating or showing the toast is swallowed, so a failed toast
                // is simply dropped.
                Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {}
        }
    }

}
