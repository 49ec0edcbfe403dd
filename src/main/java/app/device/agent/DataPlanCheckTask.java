/*
 * Compares data usage since the start of the current plan period with the configured limit and
 * warning threshold, and saves a service event the first time each one is crossed. Nothing runs
 * between the profiler markers unless a plan is configured and a current client exists. Two
 * boolean preferences remember whether each event was already raised, so each crossing is reported
 * once and re-armed after usage falls back below it.
 */
package app.device.agent;

import app.call.model.ActivationMode;
import app.call.model.TrafficCounters;
import app.core.Preferences;
import app.core.SdkCore;
import app.events.ServiceEventType;

import java.util.Calendar;
import java.util.Date;

public class DataPlanCheckTask implements Runnable {
  public final DeviceStatsAgent.Scheduler parent;

  public DataPlanCheckTask(DeviceStatsAgent.Scheduler parent) {
    this.parent = parent;
  }


  //
  // Runnable
  //

  @Override public void run() {
    parent.agent.app.profiler.beginEvent("DeviceStatsAgent.DataPlanStats");
    DeviceStatsAgent agent = parent.agent;
    if (Preferences.isDataPlanConfigured() && agent.app.repositories.clientService.getCurrentClient() != null) {
      Calendar calendar = Calendar.getInstance();
      Date now = new Date(System.currentTimeMillis());
      Date end = new Date(System.currentTimeMillis());
      int startDay = Preferences.getDataPlanStartDay();
      calendar.setTime(now);
      // the plan period starts on the configured day of this or the previous month
      if (calendar.get(Calendar.DAY_OF_MONTH) < startDay) {
        // Example: today is the 3rd and the plan starts on the 15th, so the period began on the
        // 15th of last month. On the 20th, it began on the 15th of this month. The start keeps the
        // current time of day.
        calendar.add(Calendar.MONTH, -1);
      }
      calendar.set(Calendar.DAY_OF_MONTH, startDay);
      Date periodStart = calendar.getTime();
      TrafficCounters counters = agent.app.repositories.trafficRepository.getTotalTrafficForRange(periodStart, end, ActivationMode.OFF);
      long used = 0L + counters.bytesOut + counters.packetsIn + counters.packetsOut + counters.errorsIn
          + counters.dropsIn + counters.dropsOut + counters.retries + counters.timeouts;
      long limit = Preferences.getDataPlanLimit();
      long threshold = Preferences.getLong("data_plan_warning_threshold", 90L, SdkCore.instance.context);
      if (used > limit) {
        // Once this flag is set, later runs above the limit save nothing more.
        if (!Preferences.getBoolean("data_plan_limit_reached", false, SdkCore.instance.context)) {
          agent.app.logManager.defaultTarget.log("Data plan limit reached event");
          agent.saveEvent(ServiceEventType.DataPlanLimitReached, used);
          Preferences.putBoolean("data_plan_limit_reached", true, SdkCore.instance.context);
        }
      } else {
        // Clearing the limit flag while under the limit lets a later crossing raise a new limit
        // event.
        Preferences.putBoolean("data_plan_limit_reached", false, SdkCore.instance.context);
        // threshold is a percentage of the plan limit
        if (used > limit * threshold * 0.01) {
          // Example: a limit of 1,000,000 and a threshold of 90 give 900,000, so usage of 950,000
          // saves one threshold event. Over the limit this branch is skipped, so the threshold
          // flag keeps its value.
          if (!Preferences.getBoolean("data_plan_threshold_reached", false, SdkCore.instance.context)) {
            agent.app.logManager.defaultTarget.log("Data plan threshold reached event");
            agent.saveEvent(ServiceEventType.DataPlanThresholdReached, used);
            Preferences.putBoolean("data_plan_threshold_reached", true, SdkCore.instance.context);
          }
        } else {
          Preferences.putBoolean("data_plan_threshold_reached", false, SdkCore.instance.context);
        }
      }
    }
    parent.agent.app.profiler.endEvent("DeviceStatsAgent.DataPlanStats");
  }
}
