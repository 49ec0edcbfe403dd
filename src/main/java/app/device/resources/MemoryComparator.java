/*
 * Orders processes by average memory usage, ascending or descending as the flag says, with a
 * missing average counted as 0.
 */
package app.device.resources;

import ch.dorlevan.meltemex.lib.ProcessInfo;

import java.util.Comparator;

public class MemoryComparator implements Comparator {
    public final boolean ascending;

    public MemoryComparator(AppsResourcesFragment appsResourcesFragment, boolean ascending) {
      this.ascending = ascending;
    }

    @Override
    public int compare(Object o1, Object o2) {
      ProcessInfo p1 = (ProcessInfo) o1;
      ProcessInfo p2 = (ProcessInfo) o2;
      long m1 = 0;
      long m2 = 0;
      if (p1.getAverageMemoryUsage() != null)
        m1 = p1.getAverageMemoryUsage();
      if (p2.getAverageMemoryUsage() != null)
        m2 = p2.getAverageMemoryUsage();

      // Descending order places the larger usage first, and ties return 0.
      if (m1 > m2)
        return ascending ? 1 : -1;
      else if (m1 < m2)
        return ascending ? -1 : 1;
      else
        return 0;
    }
  }
