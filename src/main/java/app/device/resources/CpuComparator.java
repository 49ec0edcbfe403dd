/*
 * Orders processes by the CPU value the resource list displays. That value is the average CPU
 * usage, scaled by each process's share of a reference CPU time when the share is below 1, and a
 * flag chooses ascending or descending order.
 */
package app.device.resources;

import ch.dorlevan.meltemex.lib.ProcessInfo;

import java.util.Comparator;

public class CpuComparator implements Comparator {
    /**
     * Reference CPU time; when it is null or zero, no scaling is applied.
     */
    public final Long totalTimeMillis;
    public final boolean ascending;

    public CpuComparator(AppsResourcesFragment appsResourcesFragment, Long totalTime, boolean ascending) {
      this.totalTimeMillis = totalTime;
      this.ascending = ascending;
    }

    @Override
    public int compare(Object o1, Object o2) {
      ProcessInfo p1 = (ProcessInfo) o1;
      ProcessInfo p2 = (ProcessInfo) o2;

      // A null average counts as 0.
      float c1 = 0;
      float c2 = 0;
      float percentageOwnTime = 1.0f;
      if (p1.getAverageCpuUsage() != null)
        c1 = p1.getAverageCpuUsage();
      if (p2.getAverageCpuUsage() != null)
        c2 = p2.getAverageCpuUsage();

      // Scale each average by the ratio of the process's CPU time to the reference time, when below 1.
      if (totalTimeMillis != null && totalTimeMillis > 0) {
        float totalP1Time = p1.getCpuUsageTimeMillis();
        percentageOwnTime = totalP1Time/totalTimeMillis.longValue();
        if (percentageOwnTime < 1.0f)
          c1 *= percentageOwnTime;
        float totalP2Time = p2.getCpuUsageTimeMillis();
        percentageOwnTime = totalP2Time/totalTimeMillis.longValue();
        if (percentageOwnTime < 1.0f)
          c2 *= percentageOwnTime;
      }

      // Descending order puts larger values first, and equal values return 0, so Collections.sort
      // keeps their existing order.
      if (c1 > c2)
        return ascending ? 1 : -1;
      else if (c1 < c2)
        return ascending ? -1 : 1;
      else
        return 0;
    }
  }
