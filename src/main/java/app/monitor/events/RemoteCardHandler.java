package app.monitor.events;

import android.content.Context;
import android.content.IntentFilter;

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
        context.registerReceiver(receiver, inf);
    }

    @Override
    public void stop() {
        receiver.cardHandler = null;
        context.unregisterReceiver(receiver);
    }
}
