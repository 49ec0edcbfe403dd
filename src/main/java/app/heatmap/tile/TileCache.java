package app.heatmap.tile;

import app.sdk.core.base.heatmap.model.LruMap;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Readers take lock's read lock; every writer must take its write lock.
 */
public class TileCache {
  public final ReadWriteLock lock = new ReentrantReadWriteLock();
  public LruMap tiles = new LruMap(20);

  /**
   * The key has to be built as x.y.zoom, the same as in CachedTile.
   */
  public CachedTile getTile(int x, int y, int zoomLevel) {
    lock.readLock().lock();
    try {
      String key = x + "." + y + "." + zoomLevel;
      return (CachedTile) tiles.get(key);
    } finally {
      lock.readLock().unlock();
    }
  }

}
