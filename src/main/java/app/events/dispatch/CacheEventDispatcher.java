/*
 * Publishes each traffic-bucket update to cache listeners as a Cache object. onCacheUpdated fills
 * a Cache acquired from CacheHolder.cache, or builds a new one if none is returned, and stores it
 * in the message payload under PAYLOAD_BUCKET_KEY. It then hands a ListenerNotifier to the
 * inherited executor. That notifier calls dispatch once per registered listener and afterwards
 * releases the same Cache back to CacheHolder.cache, so listeners should not keep the Cache beyond
 * their callback.
 */
package app.events.dispatch;

import app.analytics.CacheHolder;
import app.events.EventData;
import app.events.EventDispatcher;
import app.traffic.stats.TrafficTracker;
import ch.dorlevan.meltemex.core.subscribers.CacheSubscriber;
import ch.dorlevan.meltemex.lib.Cache;
import ch.dorlevan.meltemex.lib.events.Listener;
import ch.dorlevan.meltemex.lib.events.listener.CacheListener;

public class CacheEventDispatcher extends EventDispatcher implements CacheSubscriber.Listener {

    /**
     * Payload key shared with ListenerNotifier, which reads the Cache back under this key in order
     * to release it.
     */
    public static final String PAYLOAD_BUCKET_KEY = "bucketKey";

    public CacheEventDispatcher() { }

    ////////////////////////////////////
    //region CACHE SUBSCRIBER [PUBLIC] //
    ////////////////////////////////////

    @Override
    public void onCacheUpdated(TrafficTracker.Bucket bucket) {

        EventData message = new EventData(CacheMessage.MSG_CACHE_NEW_BUCKET);

        // acquire may return null; only then is a fresh Cache built from the bucket, otherwise the
        // acquired instance is refilled with populate.
        Cache new_cache = CacheHolder.cache.acquire();
        if (new_cache != null)
            new_cache.populate(bucket);
        else new_cache = new Cache(bucket);
        message.payload.put(PAYLOAD_BUCKET_KEY, new_cache);

        // ListenerNotifier is used instead of a generic dispatch task because it also releases the
        // Cache once every listener has been called.
        this.executor.execute( new ListenerNotifier(this, message) );
    }

    //endregion

    /////////////////////////////////////////
    //region CACHE DISPATCHER [INHERITANCE] //
    /////////////////////////////////////////

    @Override
    public void dispatch(Listener listener, EventData message) {
        // Every registered listener is cast to CacheListener; a listener of another type throws
        // here, and ListenerNotifier catches and prints that per listener.
        final CacheListener cast = (CacheListener)listener;

        if (message.type == CacheMessage.MSG_CACHE_NEW_BUCKET)
            cast.onCachePublished((Cache)message.payload.get(PAYLOAD_BUCKET_KEY));
    }

    //endregion

    ///////////////////////////
    //region CACHE MESSAGES   //
    ///////////////////////////

    public enum CacheMessage {
        MSG_CACHE_NEW_BUCKET
        // CacheListener.onCachePublished(cache)
    }

    //endregion
}
