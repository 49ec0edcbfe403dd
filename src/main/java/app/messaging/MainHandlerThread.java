/*
 * A named HandlerThread carrying a public Handler field that callers assign.
 */
package app.messaging;

import android.os.Handler;
import android.os.HandlerThread;

public class MainHandlerThread extends HandlerThread {

    public MainHandlerThread() {
        super("MelteMex main");
    }

    public Handler handler;
}
