/*
 * Reports each foreground process change to the card agent as a ForegroundProcessChanged event,
 * while registered with the process subscriber between start and stop.
 */
package app.monitor.events;

import android.os.Bundle;

import app.core.SdkCore;
import app.card.agent.CardAgent;
import app.card.agent.CardEvent;
import app.card.agent.EventType;

import ch.dorlevan.meltemex.core.subscribers.ProcessSubscriber;

public class ProcessEventHandler extends BaseEventHandler implements ProcessSubscriber.Listener {

    public SdkCore app;

    public ProcessEventHandler(EventListener listener, SdkCore app) {
        super(listener);
        this.app = app;
    }

    @Override
    public void onForegroundProcessChanged(String processName) {
        Bundle bundle = new Bundle();
        // The process name is stored under PACKAGE_NAME, the key the package events use, so
        // consumers read it through that key.
        bundle.putString("PACKAGE_NAME", processName);

        CardEvent cardEvent = new CardEvent(EventType.ForegroundProcessChanged, bundle);
        ((CardAgent)listener).onEvent(cardEvent);
    }

    @Override
    public void start() {
        app.subscribers.processSubscriber.addListener(this);
    }

    @Override
    public void stop() {
        app.subscribers.processSubscriber.removeListener(this);
    }
}
