/*
 * Holds the map overlay and its heat-map tile provider, and keeps the provider's cache in step
 * with configuration changes and incoming measurements. applyConfig swaps the provider's source
 * and options under the provider's write lock. It bumps the generation so renders started earlier
 * are dropped, then empties the cache. For each cache update with a usable location fix,
 * RefreshHandler evicts the cached tiles covering that fix at every zoom level. At most once per
 * clearIntervalSeconds, it also posts a full clearTileCache of the map overlay to the main looper.
 */
package app.heatmap.tile;

import android.graphics.Point;
import android.os.Handler;
import android.os.SystemClock;

import app.core.SdkCore;
import app.meltemex.util.NxUtils;
import app.sdk.core.base.heatmap.model.TileCoord;
import ch.dorlevan.meltemex.core.heatmaps.tile.BlankTile;
import ch.dorlevan.meltemex.core.heatmaps.tile.xml.HeatMapTileLoader;
import app.call.model.LocationProvider;
import app.traffic.stats.TrafficTracker;

import ch.dorlevan.meltemex.core.subscribers.CacheSubscriber;

import com.google.android.gms.maps.model.TileOverlay;

import java.util.HashSet;


public class HeatMapTileOverlay {

  public enum NetworkType {_2g, _3g, _4g, Aggregated}

  public static final int MAX_TILE_LEVEL = 21;
  public TileOverlay tileOverlay;
  public boolean ready;
  public RefreshHandler refreshHandler;
  public HeatMapTileProvider tileProvider;
  /**
   * Throttle for full overlay clears; the default of Integer.MAX_VALUE seconds is about 68 years,
   * so no full clear happens until it is lowered.
   */
  public int clearIntervalSeconds = Integer.MAX_VALUE;

  public HeatMapTileOverlay() {
    super();
    ready = false;
    // Starts with a 3G loader as point source and Db-mode blank tile options until applyConfig
    // replaces them.
    tileProvider = new HeatMapTileProvider(new HeatMapTileLoader(NetworkType._3g), new BlankTile(BlankTile.ColorMode.Db));
  }

  public void applyConfig(OverlayConfig config) {
    TilePointSource source = config.getSource();
    ready = source.isReady();
    HeatMapTileProvider provider = tileProvider;
    TileOptions options = config.getOptions();
    try {
      provider.lock.writeLock().lock();
      if (provider.source != null) {
        provider.source.stop();
      }
      // Bumping the generation while the write lock is held means any render holding an older
      // generation finds itself stale when it takes the read lock to cache its tile.
      provider.generation.incrementAndGet();
      provider.source = source;
      provider.options = options;
      // clear cache
      TileCache cache = provider.cache;
      cache.lock.writeLock().lock();
      try {
        cache.tiles.clear();
      } finally {
        cache.lock.writeLock().unlock();
      }
    } finally {
      provider.lock.writeLock().unlock();
    }
  }

  public class RefreshHandler extends Handler implements CacheSubscriber.Listener {

    public long lastClearTime = SystemClock.elapsedRealtime();

    @Override
    public void onCacheUpdated(TrafficTracker.Bucket bucket) {
      if (tileProvider == null) return;
      TrafficTracker.LocationFix fix = bucket.locationFix;
      if (fix == null) return;
      if (fix.longitude == null) return;
      if (fix.latitude == null) return;
      if (fix.provider == LocationProvider.none) return;
      // Drops fixes with accuracy above 200; a bucket with no signal strength, band or accuracy
      // class has nothing to redraw.
      if (!(fix.accuracy <= 200)) return;
      if (bucket.signalStrength == null && bucket.band == null && bucket.accuracyClass == null) return;

      double latitude = bucket.locationFix.latitude;
      double longitude = bucket.locationFix.longitude;
      HeatMapTileProvider provider = tileProvider;
      TilePointSource source = provider.source;
      if (source != null && source.isReady()) {
        // drop the cached tiles around the fix on every zoom level
        HashSet<TileCoord> tiles = new HashSet<TileCoord>();
        HashSet<TileCoord> clevel = new HashSet<TileCoord>();
        HashSet<TileCoord> nlevel = new HashSet<TileCoord>();

        // A box of ±0.0005 degrees around the fix; its four corners at the deepest zoom give at
        // most four distinct tiles, since duplicates collapse in the set.
        final double dx = 0.0005;
        final double dy = 0.0005;
        Point ne, nw, se, sw;
        int zoom = MAX_TILE_LEVEL;

        ne = NxUtils.latLonToTile(latitude + dx, longitude + dy, zoom);
        nw = NxUtils.latLonToTile(latitude + dx, longitude - dy, zoom);
        se = NxUtils.latLonToTile(latitude - dx, longitude + dy, zoom);
        sw = NxUtils.latLonToTile(latitude - dx, longitude - dy, zoom);

        nlevel.add(new TileCoord(ne, zoom));
        nlevel.add(new TileCoord(nw, zoom));
        nlevel.add(new TileCoord(se, zoom));
        nlevel.add(new TileCoord(sw, zoom));

        clevel.addAll(nlevel);
        tiles.addAll(nlevel);

        // Walks up the tile pyramid, halving x and y to get the parent, e.g. (1000, 2001, 21)
        // becomes (500, 1000, 20); at zoom 0 no parent is added, so nlevel stays empty and the
        // loop ends after 22 levels.
        while (!nlevel.isEmpty()) {
          nlevel.clear();
          for (TileCoord c : clevel) {
            if (c.zoom > 0)
              nlevel.add(new TileCoord(c.x / 2, c.y / 2, c.zoom - 1));
          }
          tiles.addAll(nlevel);
          clevel.clear();
          clevel.addAll(nlevel);
        }
        for (TileCoord tile : tiles) {
          TileCache cache = provider.cache;
          cache.lock.writeLock().lock();
          try {
            // Must match the key format of CachedTile and TileCache.getTile, or nothing is
            // evicted.
            String key = tile.x + "." + tile.y + "." + tile.zoom;
            cache.tiles.remove(key);
          } finally {
            cache.lock.writeLock().unlock();
          }
        }
      }

      long now = SystemClock.elapsedRealtime();
      // Multiplying by a double keeps the default Integer.MAX_VALUE from overflowing int
      // arithmetic.
      if (now - lastClearTime < clearIntervalSeconds * 1000.) return;
      // The timer restarts even when the overlay check below skips the clear, so the next clear
      // waits a full interval.
      lastClearTime = now;

      if (tileOverlay == null || !ready) return;

      // Runs the overlay clear on the main looper rather than on the calling thread.
      new Handler(SdkCore.instance.context.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          SdkCore.instance.logManager.defaultTarget.log("Clearing tile cache");
          TileOverlay overlay = tileOverlay;
          overlay.clearTileCache();
        }
      });
    }
  }
}
