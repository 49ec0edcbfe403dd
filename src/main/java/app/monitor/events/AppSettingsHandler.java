/*
 * Turns data-plan settings changes into card events for the card agent. start and stop add and
 * remove this handler on the app settings subscriber. Only the combined monthly-plan callback
 * produces an event; the separate limit and start-day callbacks are left empty.
 */
package app.monitor.events;

import android.os.Bundle;

import app.core.SdkCore;
import app.card.agent.CardAgent;
import app.card.agent.CardEvent;
import app.card.agent.EventType;

import ch.dorlevan.meltemex.core.subscribers.AppSettingsSubscriber;

/**
 * {@link BaseEventHandler} implementation that act as a listener for app settings
 * events.
 */
public class AppSettingsHandler extends BaseEventHandler implements AppSettingsSubscriber.Listener {
    /**
     * Callback to notify that the monthly data plan has been configured
     */
    @Override
    public void onMonthlyPlanDataChanged(long planBytes, int startDay) {
        Bundle bundle = new Bundle();
        bundle.putLong("MONTHLY_TRAFFIC", planBytes);
        bundle.putInt("STARTING_DAY", startDay);
        // The bundle carries the plan size in bytes and its starting day. The listener is cast to
        // CardAgent when the event is sent, so this handler must be built with a CardAgent
        // listener or a ClassCastException follows.
        CardEvent cardEvent = new CardEvent(EventType.DataPlanConfigured, bundle);
        ((CardAgent)listener).onEvent(cardEvent);
    }

    public final SdkCore app;

    public AppSettingsHandler(EventListener listener, SdkCore app) {
        super(listener);
        this.app = app;
    }

    @Override
    public void start() {
        app.subscribers.appSettings.addListener(this);
    }

    @Override
    public void stop() {
        app.subscribers.appSettings.removeListener(this);
    }

    @Override
    public void onMonthlyPlanConfigured(final long monthlyPlanBytes) {
        // nop
    }

    @Override
    public void onMonthlyPlanStartDateConfigured(final int startingDay) {
        // nop
    }
}
