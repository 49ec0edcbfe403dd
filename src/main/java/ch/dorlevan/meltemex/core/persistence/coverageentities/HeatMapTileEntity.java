/*
 * Stores one record per string key: a Long timestamp and a Boolean failedLoading flag, read and
 * written through Entity's get and set using annotated sentinel Objects.
 */
package ch.dorlevan.meltemex.core.persistence.coverageentities;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

public class HeatMapTileEntity extends Entity {

  /**
   * Unlike most id sentinels in these entities, KEY is public here, as is FAILED_LOADING;
   * TIMESTAMP is private.
   */
  @Column(id = true, name = "key", type = Column.Type.String)
  public static final Object KEY = new Object();

  @Column(name = "timestamp", type = Column.Type.Long)
  private static final Object TIMESTAMP = new Object();

  @Column(name = "failedLoading", type = Column.Type.Boolean)
  public static final Object FAILED_LOADING = new Object();

  /**
   * Returns null, not false, when the flag was never set.
   */
  public Boolean getFailedLoading() {
    return (Boolean) get(FAILED_LOADING);
  }

  public String getKey() {
    return (String) get(KEY);
  }

  public Long getTimestamp() {
    return (Long) get(TIMESTAMP);
  }

  public void setFailedLoading(Boolean failedLoading) {
    set(FAILED_LOADING, failedLoading);
  }

  public void setKey(String key) {
    set(KEY, key);
  }

  public void setTimestamp(Long timestamp) {
    set(TIMESTAMP, timestamp);
  }
}
