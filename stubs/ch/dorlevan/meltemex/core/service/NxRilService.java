package ch.dorlevan.meltemex.core.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Stand-in for the radio interface (RIL) mode service, which needs a system build with RIL
 * access. Every mode request is answered with 0, the reply that tells RilServiceConnector the
 * service is not available.
 */
public class NxRilService extends Service {

    public final Messenger messenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.replyTo != null) {
                try {
                    msg.replyTo.send(Message.obtain(null, 0));
                } catch (RemoteException e) {
                }
            }
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }
}
