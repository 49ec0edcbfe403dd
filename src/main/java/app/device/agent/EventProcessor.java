/*
 * Turns events delivered with traffic-cache updates into stored report events and announces each
 * new report on the report queue. The constructor registers the instance with the cache and
 * event-info subscribers and sets two flags. PDP and call handling need the precise phone state
 * permission, and call handling is also enabled when the device store reports "callstate" usable.
 * onCacheUpdated filters each bucket's service, call and PDP lists by enum ordinal and hands
 * matches to handleEvent, onCallEvent or handlePdpEvent. Each handler builds a report and, if one
 * results, posts MSG_NEW_EVENT_REPORT to the report queue's executor.
 */
package app.device.agent;

import android.content.pm.PackageManager;
import android.os.SystemClock;

import app.call.model.ReportEventType;
import app.client.store.ReportEventStore;
import app.core.SdkCore;
import app.eventbus.EventData;
import app.eventbus.SubscriberRunnable;
import app.events.CallEvent;
import app.events.CallEventReport;
import app.events.DataTechReporter;
import app.events.EventInfo;
import app.events.PdpEvent;
import app.events.ServiceEvent;
import app.events.ServiceStateReporter;
import app.traffic.stats.TrafficTracker;
import app.analytics.CommonUtils;

import ch.dorlevan.meltemex.core.persistence.entities.Client;
import ch.dorlevan.meltemex.core.persistence.entities.ReportEvent;
import ch.dorlevan.meltemex.core.subscribers.CacheSubscriber;
import ch.dorlevan.meltemex.core.subscribers.EventInfoSubscriber;
import ch.dorlevan.meltemex.core.subscribers.ReportSubscriber;

import java.util.LinkedList;
import java.util.List;

public class EventProcessor implements
    CacheSubscriber.Listener,
    EventInfoSubscriber.Listener
{
  public SdkCore app = null;
  public boolean supportsPdpNotifications = false;
  public boolean supportsCallNotifications = false;
  /**
   * Elapsed realtime of the last memory-low check that passed both window tests; -1 until the
   * first one.
   */
  public long lastMemoryLowTime = -1;
  /**
   * Sliding window of at most five memory-low events, oldest first.
   */
  public List<ServiceEvent> recentMemoryEvents;
  /**
   * Storage figures copied from the latest low-storage bucket and read by the low-storage branch
   * of handleEvent.
   */
  public Long freeStorage = 0L;
  public Long totalStorage = 0L;

  public EventProcessor() {
    app = SdkCore.instance;

    app.subscribers.cacheSubscriber.addListener(this);
    app.subscribers.eventInfo.addListener(this);

    recentMemoryEvents = new LinkedList<>();

    int readPhoneStatePermission = app.context.checkCallingOrSelfPermission("android.permission.READ_PRECISE_PHONE_STATE");
    boolean hasReadPhoneStatePermission = readPhoneStatePermission == PackageManager.PERMISSION_GRANTED;
    if (hasReadPhoneStatePermission) {
      supportsPdpNotifications = true;
      supportsCallNotifications = true;
    }

    // Call handling can come from either source, but PDP handling stays off without the
    // permission.
    supportsCallNotifications = supportsCallNotifications || app.deviceStore.isUsable("callstate");

    app.logManager.defaultTarget.log("Supports call notifications: " + supportsCallNotifications + " / Supports PDP notifications: " + supportsPdpNotifications);
  }


  @Override public void onCacheUpdated(TrafficTracker.Bucket bucket) {
    // An exception anywhere below is logged and skips the rest of the bucket, including the lists
    // handled later.
    try {
      LinkedList<ServiceStateReporter> reporters = bucket.packetEvents;

      if (reporters != null) {
        for (ServiceStateReporter reporter : reporters) {
          ServiceEvent evt = (ServiceEvent)reporter.event;
          // Events are picked by ordinal, so reordering the event type enum changes which events
          // are handled.
          switch (evt.type.ordinal()) {
            case 12: // battery drainage
            case 27: // high temperature
              handleEvent(reporter);
              break;
            case 32: // data plan limit
            case 33: // data plan threshold
              handleEvent(reporter);
              break;
            case 31: // low storage
              // These fields must be set before handleEvent runs, because its low-storage branch
              // reads them instead of the reporter.
              freeStorage = bucket.sessionRx;
              totalStorage = bucket.sessionTx;
              handleEvent(reporter);
              break;
            default:
              break;
          }
        }
      }

      if (supportsCallNotifications) {
        LinkedList<CallEventReport> callEvents = bucket.trafficEvents;
        if (callEvents != null) {
          for (CallEventReport ce : callEvents) {
            switch (((CallEvent)ce.event).eventType.ordinal()) {
              case 12: // call drop
              case 16: // call failures
              case 17:
              case 18:
              case 19:
                onCallEvent(ce);
                break;
            }
          }
        }
      }


      if (supportsPdpNotifications) {
	          LinkedList<DataTechReporter> pdpEvents = bucket.statusEvents;
	          if (pdpEvents != null) {
	            for (DataTechReporter pe : pdpEvents) {
	              PdpEvent pdpEvent = (PdpEvent)pe.event;
	              switch (pdpEvent.type.ordinal()) {
	              case 3: // PDP drop
	              case 4: // PDP fail
	                // PDP drops and failures without a cause string are ignored.
	                if (pdpEvent.cause != null && pdpEvent.cause.length() > 0) {
	                  handlePdpEvent(pe);
	                }
	              default:
	                break;
	              }
	            }
	          }
	      }
    } catch (Exception e) {
      app.logManager.defaultTarget.log("Exception processing an event in EventProcessorAgent: " + CommonUtils.stackTraceToString(e));
    }
  }


  /**
   * Maps ordinal 12 to CallDrop and ordinals 16 to 19 to CallFail, and stores the report through
   * addBatteryEvent. Any other ordinal leaves the report null and posts nothing.
   */
  public final void onCallEvent(CallEventReport reporter) {
    ReportEvent report = null;
    switch(((CallEvent)reporter.event).eventType.ordinal()) {
      case 12: // call drop
        report = app.repositories.reportEventStore.addBatteryEvent(reporter, ReportEventType.CallDrop);
        break;
      case 16: // call failures
      case 17:
      case 18:
      case 19:
        report = app.repositories.reportEventStore.addBatteryEvent(reporter, ReportEventType.CallFail);
        break;
    }

    if (report != null) {
      // This message carries no extras, unlike the one posted by handleEvent, which attaches the
      // report.
      EventData msg = new EventData(ReportSubscriber.ReportMessage.MSG_NEW_EVENT_REPORT);
      app.subscribers.reportQueue.executor.execute(new SubscriberRunnable(app.subscribers.reportQueue, msg));
    }
  }

  /**
   * Stores PDP drops and failures as PdpDrop or PdpFail reports through addConnectionEvent and
   * announces them the same way onCallEvent does.
   */
  public final void handlePdpEvent(DataTechReporter reporter) {
    ReportEvent report = null;

    PdpEvent pdpEvent = (PdpEvent)reporter.event;
    switch(pdpEvent.type.ordinal()) {
      case 3: // PDP drop
        report = app.repositories.reportEventStore.addConnectionEvent(reporter, ReportEventType.PdpDrop);
        break;

      case 4: // PDP fail
        report = app.repositories.reportEventStore.addConnectionEvent(reporter, ReportEventType.PdpFail);
        break;
    }

    if (report != null) {
      EventData msg = new EventData(ReportSubscriber.ReportMessage.MSG_NEW_EVENT_REPORT);

      app.subscribers.reportQueue.executor.execute(
        new SubscriberRunnable(app.subscribers.reportQueue, msg));
    }
  }

  /**
   * Data plan events go through addDataEvent, while low storage, high temperature, memory low and
   * battery drainage build the entity here. Each inline branch locks the database object and gets
   * the current client. Only if a client exists does it create an unread report with the client's
   * user id and the event time in milliseconds as a string, set the type-specific fields, stage it
   * and trim stored events. Without a client, report stays null and nothing is posted.
   */
  public final void handleEvent(ServiceStateReporter reporter) {
    ServiceEvent evt = (ServiceEvent)reporter.event;
    ReportEvent report = null;

        switch (evt.type.ordinal()) {
            case 32: // data plan limit
            	report = app.repositories.reportEventStore.addDataEvent(reporter, ReportEventType.DataPlanLimit);
                break;
            case 33: // data plan threshold
            	report = app.repositories.reportEventStore.addDataEvent(reporter, ReportEventType.DataPlanThreshold);
                break;
            case 31: { // low storage
              ReportEventStore store = app.repositories.reportEventStore;
              Long free = freeStorage;
              Long total = totalStorage;
              // Holding the database lock keeps client lookup, staging and trimming together
              // against other code that locks the same object.
              synchronized (store.app.database) {
                Client client = store.app.repositories.clientService.getCurrentClient();
                if (client != null) {
                  report = store.app.database.reportEventRepository.newEntity();
                  report.setRead(Boolean.FALSE);
                  report.setUserId(client.getUserId());
                  report.setTimestamp(Long.toString(reporter.event.getTimestampMillis()));
                  report.setType(ReportEventType.LowStorageAvailable);
                  report.setFreeStorage(free);
                  report.setTotalStorage(total);
                  store.app.database.reportEventRepository.stage(report);
                  store.trimEvents();
                }
              }
            	break;
            }
            case 27: { // high temperature
              ReportEventStore store = app.repositories.reportEventStore;
              synchronized (store.app.database) {
                Client client = store.app.repositories.clientService.getCurrentClient();
                if (client != null) {
                  report = store.app.database.reportEventRepository.newEntity();
                  report.setRead(Boolean.FALSE);
                  report.setUserId(client.getUserId());
                  report.setTimestamp(Long.toString(reporter.event.getTimestampMillis()));
                  report.setType(ReportEventType.HighTemperature);
                  report.setBatteryLevel(reporter.batteryLevel);
                  report.setCpu(reporter.cpu);
                  String usedApp = reporter.usedAppName;
                  if (usedApp != null) {
                    // The package name is replaced by its label from packageHelper before it is
                    // stored.
                    report.setUsedApp(store.app.components.packageHelper.getLabel(usedApp));
                  }
                  store.app.database.reportEventRepository.stage(report);
                  store.trimEvents();
                }
              }
              break;
            }
            case 11: // memory low
              // Dropping the oldest entry before adding keeps the window at five.
              if (recentMemoryEvents.size() == 5) {
                recentMemoryEvents.remove(0);
              }
              recentMemoryEvents.add(evt);

              // report only when 5 events arrive within 15 minutes, at most once per hour
              if (recentMemoryEvents.size() == 5) {
                // Example: events at minutes 0, 3, 6, 9 and 12 pass, since 0 + 15 > 12. If the
                // fifth came at minute 16, nothing is reported and the next event drops the oldest
                // and tests the window again.
                long diff = recentMemoryEvents.get(0).timestamp + (15 * 60 * 1000);
                if ((diff > evt.timestamp)) {
                  long now = SystemClock.elapsedRealtime();
                  // With lastMemoryLowTime at -1, this still needs at least one hour of elapsed
                  // realtime, so no memory-low report is made within the first hour after boot.
                  long reportDiff = now - (60 * 60 * 1000);

                  if (reportDiff > lastMemoryLowTime) {
                    ReportEventStore store = app.repositories.reportEventStore;
                    synchronized (store.app.database) {
                      Client client = store.app.repositories.clientService.getCurrentClient();
                      if (client != null) {
                        EventInfo info = (ServiceEvent)reporter.event;
                        report = store.app.database.reportEventRepository.newEntity();
                        report.setRead(Boolean.FALSE);
                        report.setUserId(client.getUserId());
                        report.setTimestamp(Long.toString(reporter.event.getTimestampMillis()));
                        report.setType(ReportEventType.MemoryLow);
                        String usedApp = reporter.usedAppName;
                        if (usedApp != null) {
                          report.setUsedApp(store.app.components.packageHelper.getLabel(usedApp));
                        }
                        List<String> params = info.extras;
                        // A missing or unparsable UPTIME is skipped, and the report is still
                        // staged without it.
                        if (params != null) {
                          try {
                            String uptime = store.findParamValue("UPTIME", params);
                            if (uptime != null) {
                              report.setUptimeMillis(Long.parseLong(uptime));
                            }
                          } catch (Exception ignored) {}
                        }
                        store.app.database.reportEventRepository.stage(report);
                        store.trimEvents();
                      }
                    }
                    // The time and the cleared window are updated even when no client was found,
                    // so five new events and another hour are needed before the next attempt.
                    lastMemoryLowTime = now;
                    recentMemoryEvents.clear();
                  }
                }
              }
              break;
            case 12: { // battery drainage
                ReportEventStore store = app.repositories.reportEventStore;
                synchronized (store.app.database) {
                  Client client = store.app.repositories.clientService.getCurrentClient();
                  EventInfo info = (ServiceEvent)reporter.event;
                  if (client != null) {
                    report = store.app.database.reportEventRepository.newEntity();
                    report.setRead(Boolean.FALSE);
                    report.setUserId(client.getUserId());
                    report.setTimestamp(Long.toString(info.getTimestampMillis()));
                    report.setType(ReportEventType.BatteryDrainage);
                    List<String> params = info.extras;
                    if (!params.isEmpty()) {
                      try {
                        // One try covers all three parses, so a bad value skips the fields after
                        // it. For example, an unparsable INIT_BATTERY_LEVEL leaves drainage period
                        // and end battery level unset, but the report is still staged.
                        String initBattery = store.findParamValue("INIT_BATTERY_LEVEL", params);
                        if (initBattery != null) {
                          report.setInitBattery(Integer.parseInt(initBattery));
                        }
                        String drainagePeriod = store.findParamValue("DRAINAGE_PERIOD", params);
                        if (drainagePeriod != null) {
                          report.setDrainagePeriod(Integer.parseInt(drainagePeriod));
                        }
                        String endBattery = store.findParamValue("END_BATTERY_LEVEL", params);
                        if (endBattery != null) {
                          report.setBatteryLevel(Integer.parseInt(endBattery));
                        }
                      } catch (Exception ignored) {}
                    }
                    store.app.database.reportEventRepository.stage(report);
                    store.trimEvents();
                  }
                }
                break;
            }
            default:
                break;
        }

    if (report != null) {
      EventData msg = new EventData(ReportSubscriber.ReportMessage.MSG_NEW_EVENT_REPORT);

      msg.extras.put("event_report", report);
      app.subscribers.reportQueue.executor.execute(
        new SubscriberRunnable(app.subscribers.reportQueue, msg));
    }
  }
}
