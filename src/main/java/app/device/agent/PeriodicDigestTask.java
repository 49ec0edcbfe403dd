/*
 * While monitoring is on, each run aggregates minute data. On the first run after a new clock hour
 * begins, tracked in the scheduler's hourStart, it also runs an hourly aggregation.
 */
package app.device.agent;

public class PeriodicDigestTask implements Runnable {
  public final DeviceStatsAgent.Scheduler parent;

  public PeriodicDigestTask(DeviceStatsAgent.Scheduler parent) {
    this.parent = parent;
  }


  //
  // Runnable
  //

  @Override public void run() {
    if (!parent.agent.monitoring.get()) return;

    parent.agent.app.profiler.beginEvent("DeviceStatsAgent.DigestToMinutes");
    parent.agent.aggregateMinute(System.currentTimeMillis());
    parent.agent.app.profiler.endEvent("DeviceStatsAgent.DigestToMinutes");

    // digest to hours only once a new hour has started
    long currentTimeMillis = System.currentTimeMillis();
    long hourMillis = 3600000;
    // Integer division floors the epoch time to a whole hour; for example, 3,700,000 ms becomes
    // 3,600,000.
    long currentHour = currentTimeMillis / hourMillis * hourMillis;
    boolean newHour;
    // Storing the new hour here means only the first run in each hour aggregates hourly.
    if (currentHour > parent.hourStart) {
      parent.hourStart = currentHour;
      newHour = true;
    } else {
      newHour = false;
    }

    if (newHour) {
      parent.agent.app.profiler.beginEvent("DeviceStatsAgent.DigestToHours");
      parent.agent.aggregateHourly(System.currentTimeMillis());
      parent.agent.app.profiler.endEvent("DeviceStatsAgent.DigestToHours");
    }
  }
}
