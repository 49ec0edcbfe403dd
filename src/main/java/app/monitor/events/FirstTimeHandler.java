package app.monitor.events;

import app.core.SdkCore;
import app.traffic.stats.TrafficTracker;
import app.card.agent.CardAgent;
import app.card.agent.CardEvent;
import app.card.agent.EventType;

import ch.dorlevan.meltemex.core.subscribers.CacheSubscriber;

/**
 * {@link BaseEventHandler} implementation that acts as a listener for cache
 * events, and is responsible for notifying about the first time that
 * the cache is updated.
 *
 */
public class FirstTimeHandler extends BaseEventHandler implements CacheSubscriber.Listener {

    public boolean firstTimeSent = false;

    public SdkCore app;

    public FirstTimeHandler(EventListener listener, SdkCore app) {
        super(listener);
        this.app = app;
    }

    @Override
    public void onCacheUpdated(TrafficTracker.Bucket bucket) {
        if(!firstTimeSent) {
            CardEvent cardEvent = new CardEvent(EventType.FirstTime, null);
            ((CardAgent)listener).onEvent(cardEvent);
            firstTimeSent = true;
        }
    }

    @Override
    public void start() {
        app.subscribers.cacheSubscriber.addListener(this);
    };

    @Override
    public void stop() {
        app.subscribers.cacheSubscriber.removeListener(this);
    }
}
