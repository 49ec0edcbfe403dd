/*
 * Keeps one row per integer level with three Integer columns, last_id_2g, last_id_3g and
 * last_id_4g. Every accessor forwards to Entity's get or set through the matching private
 * annotated sentinel.
 */
package ch.dorlevan.meltemex.core.persistence.coverageentities;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

public class LevelIndex extends Entity {
  /**
   * The id column is an integer level, not a string key as in the coverage and heat-map entities.
   */
  @Column(id = true, name = "level", type = Column.Type.Integer)
  private static final Object LEVEL = new Object();

  @Column(name = "last_id_2g", type = Column.Type.Integer)
  private static final Object LAST_ID_2G = new Object();

  @Column(name = "last_id_3g", type = Column.Type.Integer)
  private static final Object LAST_ID_3G = new Object();

  @Column(name = "last_id_4g", type = Column.Type.Integer)
  private static final Object LAST_ID_4G = new Object();

  /**
   * Each of these getters casts the stored value to Integer and returns null if that column was
   * never set.
   */
  public Integer getLastId2g() {
    return (Integer) get(LAST_ID_2G);
  }

  public Integer getLastId3g() {
    return (Integer) get(LAST_ID_3G);
  }

  public Integer getLastId4g() {
    return (Integer) get(LAST_ID_4G);
  }

  public Integer getLevel() {
    return (Integer) get(LEVEL);
  }

  public void setLastId2g(Integer lastId2g) {
    set(LAST_ID_2G, lastId2g);
  }

  public void setLastId3g(Integer lastId3g) {
    set(LAST_ID_3G, lastId3g);
  }

  public void setLastId4g(Integer lastId4g) {
    set(LAST_ID_4G, lastId4g);
  }

  public void setLevel(Integer level) {
    set(LEVEL, level);
  }
}
