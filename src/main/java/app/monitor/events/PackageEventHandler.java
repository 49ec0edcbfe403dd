/*
 * Relays package install, update and removal notifications to the card agent. Each callback puts
 * the package name in a bundle under PACKAGE_NAME and sends the matching card event:
 * PackageInstalled, PackageUpdated or PackageRemoved. start and stop attach and detach the handler
 * on the package events subscriber, and events arrive only in between.
 */
package app.monitor.events;

import android.os.Bundle;

import app.core.SdkCore;
import app.card.agent.CardAgent;
import app.card.agent.CardEvent;
import app.card.agent.EventType;

import ch.dorlevan.meltemex.core.subscribers.PackageEventsSubscriber;

public class PackageEventHandler extends BaseEventHandler implements PackageEventsSubscriber.Listener {


    public SdkCore app;

    public PackageEventHandler(EventListener listener, SdkCore app) {
        super(listener);
        this.app = app;
    }

    @Override
    public void onAdded(String packageName) {
        // All three callbacks use the same key, so a receiver reads the package name the same way
        // whichever event it gets.
        Bundle bundle = new Bundle();
        bundle.putString("PACKAGE_NAME", packageName);

        CardEvent cardEvent = new CardEvent(EventType.PackageInstalled, bundle);
        ((CardAgent)listener).onEvent(cardEvent);
    }

    @Override
    public void onUpdated(String packageName) {
        Bundle bundle = new Bundle();
        bundle.putString("PACKAGE_NAME", packageName);

        CardEvent cardEvent = new CardEvent(EventType.PackageUpdated, bundle);
        ((CardAgent)listener).onEvent(cardEvent);
    }

    @Override
    public void onRemoved(String packageName) {
        Bundle bundle = new Bundle();
        bundle.putString("PACKAGE_NAME", packageName);

        CardEvent cardEvent = new CardEvent(EventType.PackageRemoved, bundle);
        ((CardAgent)listener).onEvent(cardEvent);
    }

    @Override
    public void start() {
        app.subscribers.packageEvents.addListener(this);
    }

    @Override
    public void stop() {
        app.subscribers.packageEvents.removeListener(this);
    }
}
