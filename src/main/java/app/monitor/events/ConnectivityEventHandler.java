/*
 * Turns the end of a connectivity test task into a ConnectivityTestEnded card event for the card
 * agent. The handler registers with the connectivity subscriber in start and unregisters in stop.
 * Of its listener callbacks, only onTaskEnded does anything, and it ignores the test kind,
 * warnings, errors and result bundle.
 */
package app.monitor.events;

import android.os.Bundle;

import app.core.SdkCore;
import app.connectivity.ConnectivityError;
import app.connectivity.ConnectivityWarning;
import app.connectivity.TestKind;
import app.call.model.BearerType;
import app.card.agent.CardAgent;
import app.card.agent.CardEvent;
import app.card.agent.EventType;

import ch.dorlevan.meltemex.core.subscribers.ConnectivityTestSubscriber;

import java.util.List;

/**
 * {@link BaseEventHandler} implementation that acts as a listener for connectivity test
 * events.
 *
 */
public class ConnectivityEventHandler extends BaseEventHandler implements ConnectivityTestSubscriber.Listener {

    public final SdkCore app;

    public ConnectivityEventHandler(EventListener listener, SdkCore app) {
        super(listener);
        this.app = app;
    }

    @Override
    public void onStart(BearerType bearer) {
        // nop
    }

    @Override
    public void onTaskStarted(TestKind kind) {
        // nop
    }

    @Override
    public void onTaskEnded(TestKind kind, List<ConnectivityWarning> warnings, List<ConnectivityError> errors, Bundle resultBundle) {
        // The event has no bundle, so the receiver cannot tell from it which kind of test ended or
        // whether it raised warnings or errors.
        CardEvent cardEvent = new CardEvent(EventType.ConnectivityTestEnded, null);
        ((CardAgent)listener).onEvent(cardEvent);
    }

    @Override
    public void onNetworkConditionStatusChanged(BearerType bearer) {
        // nop
    }

    @Override
    public void onEnd() {
        // nop
    }

    @Override
    public void start() {
        app.subscribers.connectivitySubscriber.addListener(this);
    }

    @Override
    public void stop() {
        app.subscribers.connectivitySubscriber.removeListener(this);
    }

}
