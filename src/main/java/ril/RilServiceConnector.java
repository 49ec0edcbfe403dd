package ril;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import app.core.SdkCore;

import ch.dorlevan.meltemex.core.service.NxRilService;

/**
 * Binds to NxRilService only when this package runs as the system shared user and declares that
 * service. Each request binds, sends one message, and unbinds on a reply of 0 or 1.
 */
public class RilServiceConnector {
    public SdkCore app;
    public Context context;

    public boolean available = false;
    public int pendingMode;

    public long lastRequestTime = 0;

    public Messenger service = null;
    /**
     * ReplyHandler is created on the constructing thread, which therefore needs a Looper.
     */
    public final Messenger replyMessenger = new Messenger(new ReplyHandler());

    public ServiceConnection connection;

    public RilServiceConnector(Context context) {
        app = SdkCore.instance;
        connection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder iservice) {
                // Called when the connection with the service has been established;
                // requests are sent through a Messenger wrapping the binder.
                service = new Messenger(iservice);

                Message request = null;

                // Modes 1 and 2 both send message 1, and mode 3 sends message 2. Any other mode
                // sends nothing.
                switch (pendingMode) {
                    case 1: request = Message.obtain(null, 1); break;
                    case 2: request = Message.obtain(null, 1); break;
                    case 3: request = Message.obtain(null, 2); break;
                }

                if (request != null) {
                    try {
                        // The service answers through replyMessenger, and ReplyHandler handles the
                        // answer.
                        request.replyTo = replyMessenger;
                        service.send(request);
                    } catch (RemoteException e) {
                        app.logManager.defaultTarget.logError(e);
                        context.unbindService(connection);
                    }
                }
            }

            public void onServiceDisconnected(ComponentName className) {
                // This is called when the connection with the service has been
                // unexpectedly disconnected -- that is, its process crashed.
                service = null;
            }
        };
        this.context = context;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(this.context.getPackageName(), PackageManager.GET_SERVICES);
            String id = packageInfo.sharedUserId;
            // Only a package with the system shared user id can set available; without it,
            // requestMode does nothing.
            if (id != null && id.equals("android.uid.system")) {
                app.logManager.defaultTarget.log("Detected sharedUserId");
                ServiceInfo[] services = packageInfo.services;
                if (services != null) {
                    for (ServiceInfo serviceInfo : services) {
                        if (serviceInfo.name.equals("ch.dorlevan.meltemex.core.service.NxRilService")) {
                            available = true;
                            app.logManager.defaultTarget.log("Detected NxRilService");
                            break;
                        }
                    }
                }
                if (!available) {
                    app.logManager.defaultTarget.log("Not detected NxRilService");
                }
            } else {
                app.logManager.defaultTarget.log("Not detected sharedUserId");
            }
        } catch (PackageManager.NameNotFoundException e) {
            try {
                app.logManager.defaultTarget.log("Error: Cannot obtain PackageInfo for " + app.context.getPackageName());
            } catch (Exception ignored) {}
        }
    }

    public void requestMode(int mode) {
        if (!available) {
            return;
        }
        // At most one bind every 30 seconds, counted in whole seconds of elapsed realtime. Calls
        // inside the window are dropped, not queued. Because lastRequestTime starts at 0, a call
        // within 30 seconds of boot is also dropped.
        long now = SystemClock.elapsedRealtime() / 1000;
        if ((now - lastRequestTime) < 30) {
            return;
        }
        lastRequestTime = now;

        switch (mode) {
            case 1: Log.d("MelteMex", "Try to enable"); break;
            case 2: Log.d("MelteMex", "Try to re-enable"); break;
            case 3: Log.d("MelteMex", "Try to disable"); break;
        }

        // onServiceConnected reads this value, so it must be set before bindService.
        pendingMode = mode;
        try {
            Intent intent = new Intent(context, NxRilService.class);
            context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (Exception ex) {
            app.logManager.defaultTarget.logError(ex);
        }
    }

    public class ReplyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Reply 0 turns available off for the rest of this object's life. Replies 0 and 1
            // unbind, and other codes keep the binding.
            int result = -1;
            switch (msg.what) {
                case 0: {
                    available = false;
                    result = 0;
                    break;
                }
                case 1: {
                    result = 1;
                    break;
                }
                default: {
                    super.handleMessage(msg);
                    break;
                }
            }
            if (result != -1) {
                context.unbindService(connection);
            }

        }
    }
}
