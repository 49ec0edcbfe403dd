/*
 * Keeps a cron schedule per job of the current client and starts jobs whose schedule matches a
 * given time. reloadJobs rebuilds the schedules from the job store, seeding each with the next
 * execution stored in jobRandoms, and asks gpsSink to schedule its next alarm when available.
 * triggerJobs tests each schedule, applies the same-minute, call, battery and SMS permission
 * checks, and starts passing jobs through gpsSink. nextTriggerTime returns the earliest upcoming
 * execution and stores each schedule's next time in jobRandoms. The public methods synchronize on
 * the instance because they share the schedule map, the last trigger time and one Calendar.
 */
package app.device.agent;

import app.analytics.CommonUtils;
import app.call.model.ReportTaskType;
import app.call.model.SessionTrigger;
import app.client.store.JobStore;
import app.core.Preferences;
import app.core.SdkCore;
import app.device.CronSchedule;
import app.device.PermissionChecker;
import app.jobs.task.spec.ResourceSpec;

import ch.dorlevan.meltemex.core.NxConfig;
import ch.dorlevan.meltemex.core.persistence.entities.Client;
import ch.dorlevan.meltemex.core.persistence.entities.Job;
import ch.dorlevan.meltemex.core.persistence.entities.JobRandom;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JobScheduler {
  public SdkCore app = SdkCore.instance;
  public HashMap<Integer, CronSchedule> jobTriggers = new HashMap<>();
  /**
   * Set only when a job actually starts, and used to skip later calls in that same minute.
   */
  public Date lastTriggerTime = null;
  public Calendar calendar = new GregorianCalendar();
  /**
   * Limits the same-minute message to one log per skipped minute.
   */
  public boolean triggerLogged = true;

  public JobScheduler(Client client) {
    reloadJobs(client);
  }

  public synchronized void triggerJobs(Date rightNow, boolean skipCallConnected, boolean checkPrecondition) {
    Client client = app.repositories.clientService.getCurrentClient();
    // With no client, or with active tests disallowed by the client's config, nothing runs.
    if (client == null || !app.repositories.configService.getOrCreateConfig(client.getInstallId()).getActiveTestAllowed()) {
      return;
    }

    if (lastTriggerTime != null) {
      int lastTriggerMinute, lastTriggerHour, lastTriggerDay;
      int rightNowMinute, rightNowHour, rightNowDay;
      calendar.setTime(lastTriggerTime);
      lastTriggerMinute = calendar.get(Calendar.MINUTE);
      lastTriggerHour = calendar.get(Calendar.HOUR_OF_DAY);
      lastTriggerDay = calendar.get(Calendar.DAY_OF_YEAR);
      calendar.setTime(rightNow);
      rightNowMinute = calendar.get(Calendar.MINUTE);
      rightNowHour = calendar.get(Calendar.HOUR_OF_DAY);
      rightNowDay = calendar.get(Calendar.DAY_OF_YEAR);

      // Example: a job started at 10:05:10, so a call at 10:05:50 returns here, while one at
      // 10:06:01 clears the stored time and continues.
      if (lastTriggerMinute == rightNowMinute && lastTriggerHour == rightNowHour && lastTriggerDay == rightNowDay) {
        if (triggerLogged) {
          app.logManager.defaultTarget.log("------- Same minute: Trigger NOT executed");
          triggerLogged = false;
        }
        return;
      } else {
        lastTriggerTime = null;
        triggerLogged = true;
      }
    }

    for (HashMap.Entry<Integer, CronSchedule> entry : jobTriggers.entrySet()) {
      Integer j = entry.getKey();
      final Long lastExecution;
      // Only schedules with non-empty units on some line pass the last execution stored in
      // jobRandoms; the others pass null.
      if (hasLocationConstraints(entry.getValue())) {
        JobRandom jr = app.repositories.jobRandoms.findJobRandom(client.getInstallId(), entry.getKey());
        if (jr != null) {
          lastExecution = jr.getLastExecution();
        } else {
          lastExecution = null;
        }
      } else {
        lastExecution = null;
      }

      if (entry.getValue().matches(rightNow, lastExecution)) {
        boolean executeSpec = true;
        // With skipCallConnected, the job runs only if its record marks it as call-task only. No
        // client, no job or any exception means it does not run.
        if (skipCallConnected) {
          JobStore jobStore = app.repositories.jobStore;
          int jobId = j;
          boolean onlyCallTask = false;
          try {
            Client currentClient = jobStore.app.repositories.clientService.getCurrentClient();
            if (currentClient != null) {
              Job job = jobStore.findJob(currentClient.getInstallId(), jobId);
              if (job != null) {
                onlyCallTask = job.getOnlyCallTask();
                try {
                  jobStore.app.database.jobDao.remove(job);
                } catch (Exception ignored) {}
              }
            }
          } catch (Exception e) {
            onlyCallTask = false;
          }
          executeSpec = onlyCallTask;

          if (!executeSpec) {
            app.logManager.defaultTarget.log("------- NetworkInUse: Trigger NOT executed");
          } else {
            app.logManager.defaultTarget.log("------- NetworkInUse but only Call Task");
          }
        }

        //check precondition on trigger
        if (executeSpec && NxConfig.useTriggerPreconditions) {
          // With checkPrecondition set, the stored preference, which defaults to
          // NxConfig.useTriggerPreconditions, cancels the trigger outright.
          if (checkPrecondition && Preferences.getBoolean("trigger_precondition_cancel_jobs", NxConfig.useTriggerPreconditions, SdkCore.instance.context)) {
            executeSpec = false;
            app.logManager.defaultTarget.log("------- Trigger Precondition: Call in course. Trigger NOT executed");
          }

          // The battery check is skipped when the monitor reports an unknown state. Example: a
          // level of 12 with the default minimum of 15 cancels the trigger, and an unreadable
          // level cancels it too.
          if (executeSpec && !app.environment.batteryMonitor.isUnknown()) {
            Integer battery = app.environment.batteryMonitor.getBatteryLevel();
            if (battery == null) {
              app.logManager.defaultTarget.log("------- Trigger Precondition: Cannot obtain battery level. Trigger NOT executed");
              executeSpec = false;
            } else if (battery < Preferences.getInt("trigger_precondition_battery_level", 15, SdkCore.instance.context)) {
              app.logManager.defaultTarget.log(CommonUtils.formatUs("------- Trigger Precondition: Battery level %d below minimun (%d). Trigger NOT executed", battery.intValue(), Preferences.getInt("trigger_precondition_battery_level", 15, SdkCore.instance.context)));
              executeSpec = false;
            }
          }
        }
        // The spec is loaded even for triggers already cancelled, so a missing spec is logged for
        // those as well.
        ResourceSpec spec = app.repositories.jobStore.loadLicense(j);
        if (spec != null && spec.getTechnologies().size() > 0) {
          List<ReportTaskType> types = new ArrayList<>();
          types.addAll(spec.getTechnologies());
          for (ReportTaskType type : types) {
            // Any SmsA technology without SMS permission cancels the whole job.
            if (type == ReportTaskType.SmsA && !PermissionChecker.hasSmsPermission(app.context)) {
              executeSpec = false;
              app.logManager.defaultTarget.log("------- Trigger Precondition: Job has a SmsTask and permissions are not granted. Trigger NOT executed");
              break;
            }
          }
          if (executeSpec) {
            // Recording the time here arms the same-minute guard for the next call.
            lastTriggerTime = rightNow;
            app.logManager.defaultTarget.log("------- STARTING SCHEDULED JOB: " + spec.name + " (" + spec.resourceType + ")");
            // For these schedules, the start time is stored as the last execution, and the minute,
            // hour and day fields of every line are re-randomized.
            if (hasLocationConstraints(entry.getValue())) {
              app.repositories.jobRandoms.updateJobRandom(client.getInstallId(), j, rightNow.getTime(), null);
              for (CronSchedule.CronLine cl : entry.getValue().lines) {
                cl.randomizeField(CronSchedule.CronUnit.MINUTES);
                cl.randomizeField(CronSchedule.CronUnit.HOURS);
                cl.randomizeField(CronSchedule.CronUnit.DAYS);
              }
            }
            app.defaultService.gpsSink.startJob(spec, SessionTrigger.Scheduled);
          }
        } else {
          app.logManager.defaultTarget.log("------- Job spec null or job type empty. Trigger NOT executed");
        }
      }
    }
  }

  /**
   * Returns Long.MAX_VALUE when there are no schedules or none yields a next date. Without a
   * client, stored values are neither read nor written.
   */
  public synchronized long nextTriggerTime(Date base) {
    Client client = app.repositories.clientService.getCurrentClient();
    long nextTime = Long.MAX_VALUE;
    for (Map.Entry<Integer, CronSchedule> entry : jobTriggers.entrySet()) {
      final Long lastExecution, nextExecution;
      if (client != null && hasLocationConstraints(entry.getValue())) {
        JobRandom jr = app.repositories.jobRandoms.findJobRandom(client.getInstallId(), entry.getKey());
        if (jr != null) {
          lastExecution = jr.getLastExecution();
          nextExecution = jr.getNextExecution();
        } else {
          lastExecution = null;
          nextExecution = null;
        }
      } else {
        lastExecution = null;
        nextExecution = null;
      }

      Date nextExecutionDate = entry.getValue().nextExecution(base, lastExecution, nextExecution, entry.getKey());
      // Whenever a client exists and a date was found, the date is stored as the job's next
      // execution, with the last execution left null.
      if (client != null && nextExecutionDate != null) {
        if (nextExecution != null && nextExecution > base.getTime()) {
          app.repositories.jobRandoms.updateJobRandom(client.getInstallId(), entry.getKey(), null, nextExecutionDate.getTime());
        } else {
          app.repositories.jobRandoms.updateJobRandom(client.getInstallId(), entry.getKey(), null, nextExecutionDate.getTime());
        }
      }

      if (nextExecutionDate != null) {
        nextTime = Math.min(nextTime, nextExecutionDate.getTime());
      }
    }
    return nextTime;
  }

  /**
   * True as soon as any cron line has a non-empty units collection; a schedule with no lines gives
   * false.
   */
  public final boolean hasLocationConstraints(CronSchedule cronSchedule) {
    boolean conditions = false;

    for (CronSchedule.CronLine cronLine :
        cronSchedule.lines) {
      if (!cronLine.units.isEmpty()) {
        conditions = true;
        break;
      }
    }

    return conditions;
  }

  public synchronized void reloadJobs(Client client) {
    // Clearing first drops schedules of jobs no longer returned for the client.
    jobTriggers.clear();
    for (Job j : app.repositories.jobStore.getJobsForClient(client == null ? null : client)) {
      final Long nextExecution;
      JobRandom jr = app.repositories.jobRandoms.findJobRandom(client.getInstallId(), j.getJobId());
      if (jr != null) {
        nextExecution = jr.getNextExecution();
      } else {
        nextExecution = null;
      }

      // The stored next execution, or null, seeds the new schedule.
      jobTriggers.put(j.getJobId(), new CronSchedule(j.getTrigger(), nextExecution));
    }
    // The checks let this run while app.defaultService or its gpsSink is still unset, for example
    // from the constructor.
    if (app != null && app.defaultService != null && app.defaultService.gpsSink != null) {
      app.defaultService.gpsSink.scheduleNextAlarm(false);
    }
  }
}
