package app.sdk.core.base.heatmap.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps at most capacity entries in access order, dropping the least recently used one.
 */
public class LruMap extends LinkedHashMap<Object, Object> {
  public final int capacity;

  public LruMap(int capacity) {
    super(capacity + 1, 0.75f, true);
    this.capacity = capacity;
  }

  @Override
  protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
    return size() > capacity;
  }
}
