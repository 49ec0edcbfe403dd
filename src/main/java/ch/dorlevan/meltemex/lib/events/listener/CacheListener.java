package ch.dorlevan.meltemex.lib.events.listener;

import ch.dorlevan.meltemex.lib.Cache;
import ch.dorlevan.meltemex.lib.events.Listener;

public abstract class CacheListener implements Listener {

    public abstract void onCachePublished(Cache cache);
}
