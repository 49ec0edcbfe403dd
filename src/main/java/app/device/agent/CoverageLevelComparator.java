/*
 * Sorts Coverage2g entries by level index in descending order, so the highest index comes first.
 * The constructor ignores its argument.
 */
package app.device.agent;

import ch.dorlevan.meltemex.core.persistence.coverageentities.Coverage2g;

import java.util.Comparator;

public class CoverageLevelComparator implements Comparator {
  public CoverageLevelComparator(PassiveSessionManager psm) {}

  @Override public int compare(Object object1, Object object2) {
    Coverage2g c1 = (Coverage2g)object1;
    Coverage2g c2 = (Coverage2g)object2;
    // Both arguments are cast directly, so any other type throws ClassCastException.
    if (c1.getLevelIndex() > c2.getLevelIndex())
      return -1;
    else if (c1.getLevelIndex() < c2.getLevelIndex())
      return 1;
    else
      return 0;
  }
}
