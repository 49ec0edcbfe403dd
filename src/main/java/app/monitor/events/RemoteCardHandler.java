/*
 * Receives "new_card" broadcasts through one RemoteCardBroadcastReceiver, created in the
 * constructor and reused. start points the receiver back at this handler and registers it with the
 * context. stop clears that link and unregisters the receiver, so calls to start and stop must
 * alternate.
 */
package app.monitor.events;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import ch.dorlevan.meltemex.wall.connector.impl.RemoteCardBroadcastReceiver;

public class RemoteCardHandler extends BaseEventHandler implements RemoteCardBroadcastReceiver.CardHandler {

    public Context context;

    public RemoteCardBroadcastReceiver receiver;

    public RemoteCardHandler(EventListener listener, Context context) {
        super(listener);
        this.context = context;
        receiver = new RemoteCardBroadcastReceiver();
    }

    @Override
    public void start() {
        IntentFilter inf = new IntentFilter();
        inf.addAction("new_card");
        receiver.cardHandler = this;
        // From TIRAMISU on, RECEIVER_NOT_EXPORTED stops other apps from delivering to this
        // receiver. Earlier versions register it with a broadcast permission named after the app's
        // package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, inf, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, inf, context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    @Override
    public void stop() {
        receiver.cardHandler = null;
        // unregisterReceiver throws IllegalArgumentException if the receiver is not registered, so
        // calling stop without a preceding start fails here.
        context.unregisterReceiver(receiver);
    }
}
