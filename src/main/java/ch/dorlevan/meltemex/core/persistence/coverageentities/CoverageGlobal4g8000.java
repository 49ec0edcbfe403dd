package ch.dorlevan.meltemex.core.persistence.coverageentities;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * Global 4g coverage tile at precision 8000: a string key, four integer bounds, a dB value and a colour
 * value, in the layout of the aggregated tiles.
 */
public class CoverageGlobal4g8000 extends Entity {
  @Column(id = true, name = "key", type = Column.Type.String)
  private static final Object KEY = new Object();

  /**
   * The bound tokens are public so code outside this class can name these columns; the key, dB and
   * colour tokens stay private.
   */
  @Column(name = "left", type = Column.Type.Integer)
  public static final Object LEFT = new Object();

  @Column(name = "right", type = Column.Type.Integer)
  public static final Object RIGHT = new Object();

  @Column(name = "top", type = Column.Type.Integer)
  public static final Object TOP = new Object();

  @Column(name = "bottom", type = Column.Type.Integer)
  public static final Object BOTTOM = new Object();

  @Column(name = "db_value", type = Column.Type.Double)
  private static final Object DB_VALUE = new Object();

  @Column(name = "rgb_value", type = Column.Type.Integer)
  private static final Object RGB_VALUE = new Object();

  public Integer getBottom() {
    // The cast throws ClassCastException if anything but an Integer was stored under this token.
    return (Integer) get(BOTTOM);
  }

  public Double getDbValue() {
    return (Double) get(DB_VALUE);
  }

  public String getKey() {
    return (String) get(KEY);
  }

  public Integer getLeft() {
    return (Integer) get(LEFT);
  }

  public Integer getRGBValue() {
    return (Integer) get(RGB_VALUE);
  }

  public Integer getRight() {
    return (Integer) get(RIGHT);
  }

  public Integer getTop() {
    return (Integer) get(TOP);
  }

  public void setBottom(Integer bottom) {
    set(BOTTOM, bottom);
  }

  public void setDbValue(Double dbValue) {
    set(DB_VALUE, dbValue);
  }

  public void setKey(String key) {
    set(KEY, key);
  }

  public void setLeft(Integer left) {
    set(LEFT, left);
  }

  public void setRGBValue(Integer value) {
    set(RGB_VALUE, value);
  }

  public void setRight(Integer right) {
    set(RIGHT, right);
  }

  public void setTop(Integer top) {
    set(TOP, top);
  }
}
