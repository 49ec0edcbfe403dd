package ch.dorlevan.meltemex.core.device.monitor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.SystemClock;

import app.core.SdkCore;
import app.events.ServiceEvent;
import app.events.ServiceEventType;
import app.meltemex.util.NxUtils;
import ch.dorlevan.meltemex.core.util.trace.CounterEvent;

import ch.dorlevan.meltemex.core.persistence.entities.Client;
import ch.dorlevan.meltemex.core.persistence.entities.Config;
import ch.dorlevan.meltemex.core.subscribers.BackgroundMonitoringSubscriber;

import java.util.LinkedList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Keeps the latest battery level, plug state and temperature, read from the sticky
 * ACTION_BATTERY_CHANGED broadcast, and turns them into BatteryLow, high temperature and drainage
 * events.
 */
public class BatteryMonitor {
    public Context context;
    public BatteryReceiver receiver;
    public ScheduledExecutorService scheduler;
    public SdkCore core = SdkCore.instance;

    public PendingIntent alarmIntent;
    public AlarmManager alarmManager = null;

    public LinkedList<Integer> batteryWindow = null;

    // runtime tracking
    public Integer batteryLevel = null;
    public Boolean plugged = null;
    public Double temperature = null;
    public Integer pendingLevel = null;

    // lock used for pendingLevel access
    public Object lock = new Object();

    /**
     *  True while a high temperature event is ongoing, false once it finished,
     *  null if not determined yet.
     *  It is compared against the value only when the battery is not plugged
     */
    public Boolean highTemp = null;
    
    /**
     * Starts armed so the first checkBatteryLow call emits an event. Connecting power arms it
     * again.
     */
    public AtomicBoolean lowEventArmed = new AtomicBoolean(true);
    public Integer lastNotifiedLevel = null;

    public Executor executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			return new Thread(runnable);
		}
	});
    
    public ScheduledFuture<?> scheduledTask = null;

    // time of the last temperature check
    public long lastTemperatureTime = 0L;
    
    public BatteryMonitor(Context context) {
        this.context = context;
        receiver = new BatteryReceiver();

        scheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r);
            }
        });

    	core.subscribers.backgroundMonitoring.addListener(new AlarmListener());
    }

    /**
     * Refreshes the state first, then emits BatteryLow if the event is armed or the level differs
     * from the last one reported.
     */
    public synchronized void checkBatteryLow(Context aContext) {
        refreshFromSticky(aContext);
        // getAndSet disarms in the same step, so each arming lets exactly one call through on the
        // "time" condition.
        boolean isTime = lowEventArmed.getAndSet(false);
        boolean isLevelChanged = (batteryLevel != lastNotifiedLevel);
        boolean isNewBatteryLow = isTime || isLevelChanged;
        if (isNewBatteryLow) {
            // dispatch event
            core.logManager.defaultTarget.log("DETECTED BATTERY LOW EVENT");

            ServiceEvent event = new ServiceEvent(
                    SystemClock.elapsedRealtime(),
                    ServiceEventType.BatteryLow,
                    true);

            // try to persist the event on demand
            LinkedList<ServiceEvent> capturedEvents = new LinkedList<ServiceEvent>();
            capturedEvents.add(event);
            core.ticker.addRecords(capturedEvents);

            // The next check compares against this value, so a repeated check at the same level
            // stays quiet unless re-armed.
            lastNotifiedLevel = batteryLevel;
        }
    }

    /**
     * Returns false when the sticky broadcast can't be read. Expects plugged to be set already,
     * since it is unboxed directly. Events are produced only while unplugged.
     */
    public boolean checkTemperature(Context aContext) {
        Intent intent;
        try {
            intent = aContext.registerReceiver(
                    null,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        } catch (Exception ex) {
            return false;
        }

        if (intent == null)
            return false;

        // A missing extra keeps -1, i.e. -0.1 degrees, which never starts an event. A value of 412
        // becomes 41.2 degrees.
        int temp = -1;
        temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, temp);
        // because this int is decimal * 10
        temperature = temp/10.0;

        if (!plugged) {
            // An undetermined state counts as not ongoing, so the first reading at 40.0 or above
            // starts an event.
            if (highTemp != null && highTemp) {
                // there could be an ongoing event, check it
                if (temperature < 40.0) {
                    highTemp = false;
                    LinkedList<ServiceEvent> capturedEvents = new LinkedList<>();
                    capturedEvents.add(new ServiceEvent(
                            SystemClock.elapsedRealtime(),
                            ServiceEventType.HighTemperatureFinished,
                            true));

                    core.ticker.addRecords(capturedEvents);
                }
            } else {
                // check if started a new event
                if (temperature >= 40.0) {
                    highTemp = true;
                    LinkedList<ServiceEvent> capturedEvents = new LinkedList<>();
                    capturedEvents.add(new ServiceEvent(
                            SystemClock.elapsedRealtime(),
                            ServiceEventType.HighTemperatureStarted,
                            true));

                    core.ticker.addRecords(capturedEvents);
                }
            }
        }

        return true;
    }

    /**
     * -1 until a valid level has been parsed, or after invalid level or scale extras.
     */
    public Integer getBatteryLevel() {
        return batteryLevel == null ? -1 : batteryLevel;
    }

    /**
     * Hands out the level captured at the last power disconnect once and then clears it. Returns
     * -1 when nothing is pending.
     */
    public int takePendingLevel() {
        synchronized(lock) {
            if (this.pendingLevel == null)
                return -1;

            int anResult = this.pendingLevel;
            this.pendingLevel = null;
            return anResult;
        }
    }

    /**
     * True until a battery intent has given a level or a plug state.
     */
    public boolean isUnknown() {
        return batteryLevel == null && plugged == null;
    }

    /**
     * An unknown plug state reads as unplugged.
     */
    public boolean isPlugged() {
        return plugged == null ? false : plugged;
    }

    /**
     * A non-null alarmManager means an alarm is already armed, so repeated calls do nothing. The
     * wakeup fires 600,000 ms (10 minutes) from now.
     */
    public void scheduleAlarm() {
    	if (alarmManager != null)
    		return;

    	alarmManager = (AlarmManager)core.context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 10 * 60 * 1000, alarmIntent);
    }

    /**
     * Clearing alarmManager lets scheduleAlarm arm again. scheduledTask must be set before this is
     * called.
     */
    public void stopMonitoring() {
        context.unregisterReceiver(receiver);

        if (alarmManager != null && alarmIntent != null) {
            alarmManager.cancel(alarmIntent);
            alarmManager = null;
        }

        synchronized (this) {
            // false lets a run already in progress finish.
            scheduledTask.cancel(false);
            scheduledTask = null;
        }
    }

    /**
     * Registering a null receiver only returns the current sticky intent. Failures are logged,
     * never thrown.
     */
    public final synchronized void refreshFromSticky(Context aContext) {
        try {
            Intent intent = aContext.getApplicationContext().registerReceiver(
                    null,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            );

        	if (intent == null)
                return;
            
            parseBatteryIntent(intent);
        } catch (Exception e) {
            SdkCore.instance.logManager.defaultTarget.logError(e);
        }
    }
    
    public final synchronized void parseBatteryIntent(Intent intent) {
        try {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            boolean refreshTimestamp = false;
            if (level >= 0 && scale > 0) {
                // The percentage is truncated, e.g. level 37 of scale 50 gives 74. Invalid extras
                // clear the level to null.
                Integer levelNew = (int) ((double) level / scale * 100);
                refreshTimestamp = !levelNew.equals(this.batteryLevel);
                this.batteryLevel = levelNew;
            }
            else {
                batteryLevel = null;
            }

            // 0 means on battery, and any positive plug type counts as plugged. A missing extra
            // clears the state to null.
            int aPlugStatus = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            if (aPlugStatus >= 0) {
                Boolean pluggedNew = aPlugStatus > 0;
                refreshTimestamp |= !pluggedNew.equals(this.plugged);
                this.plugged = pluggedNew;
            }
            else {
                this.plugged = null;
            }

            // Pending logs are flushed only when the level or plug state actually changed.
            if (refreshTimestamp) {
                // the plugged state or the battery level changed
                if (core.defaultService != null)
                    core.defaultService.flushPendingLogs();
            }

            // The counter is recorded on every parse, whether or not anything changed.
            if (core.profiler != null) {
                CounterEvent batteryLevelEvent = NxUtils.createCounterEvent(
                        "BatteryLevel",
                        // attributes
                        new Object[]{
                                "level", batteryLevel,
                                "AC Power", plugged?"ON":"OFF"
                        });
                SdkCore.instance.profiler.queueEvent(batteryLevelEvent);
            }
        }
        catch (Exception e) {
            SdkCore.instance.logManager.defaultTarget.logError(e);
        }
    }

    /**
     * Arms the alarm when background monitoring is enabled and cancels it when it is disabled.
     * Clearing alarmManager allows re-arming later.
     */
    public class AlarmListener implements BackgroundMonitoringSubscriber.Listener {
		@Override
		public void onBackgroundMonitoringEnabled() {
			scheduleAlarm();
		}

		@Override
		public void onBackgroundMonitoringDisabled() {
	        if (alarmManager != null && alarmIntent != null) {
	            alarmManager.cancel(alarmIntent);
	            alarmManager = null;
	        }
		}
    }

    /**
     * Battery changes are parsed on the single worker thread. Power connect and disconnect are
     * handled inline.
     */
    public class BatteryReceiver extends BroadcastReceiver {

    	@Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent == null)
                return;

            switch (intent.getAction()) {
                case Intent.ACTION_BATTERY_CHANGED: {
                    if(executor == null) return;
                    executor.execute(new Runnable() {
						@Override
						public void run() {
							parseBatteryIntent(intent);
		                }
					});
                } break;

                case Intent.ACTION_POWER_CONNECTED:
                    // Set at once so isPlugged reflects the connection before the next battery
                    // broadcast arrives.
                    plugged = true;
                    core.logManager.defaultTarget.log("Battery plugged");
                    lowEventArmed.set(true);
                    break;

                case Intent.ACTION_POWER_DISCONNECTED:
                    core.logManager.defaultTarget.log("Battery unplugged");

                    // remember the level at the time of unplugging
                    synchronized(lock) {
                        // Null when the level is unknown, in which case takePendingLevel returns
                        // -1.
                        pendingLevel = batteryLevel;
                    }
                    break;

                case "com.example.batterydrainage":
                	// Handled only when the broadcast is addressed to this package.
                	if (context.getPackageName().equals(intent.getPackage())) {
	                	final BatteryMonitor monitor = BatteryMonitor.this;
	                	
	                    if(executor == null) return;
	                    executor.execute(new Runnable() {
							@Override
							public void run() {
			                	// Holding the monitor keeps the window and level consistent with
			                	// the synchronized parse and refresh methods.
			                	synchronized (monitor) {
					            	monitor.core.profiler.beginEvent("checkBatteryDrainage");
					                Integer batteryDrainagePercentage = null;
					                Integer batteryDrainageDuration = null;
					    
					                try{
					                    Client c = monitor.core.repositories.clientService.getCurrentClient();
					                    if (c != null) {
					                        Config cfg = monitor.core.repositories.configService.getOrCreateConfig(c.getInstallId());
					                        batteryDrainagePercentage = cfg.getBatteryDrainageEventPercentage();
					                        if (batteryDrainagePercentage != null) {
					                            // The period divided by 10 gives the window length
					                            // in samples. For example, 60 gives 6 samples, i.e.
					                            // 60 minutes at 10 minutes per sample.
					                            batteryDrainageDuration = (int) (cfg.getBatteryDrainageEventPeriod().intValue() / 10.0f);
					                        }
					                    }
					                }catch(Exception e){
					                    monitor.core.logManager.defaultTarget.log("Couldn't obtain the battery drainage config information");
					                }
					    
					                if (batteryDrainageDuration != null && batteryDrainagePercentage != null) {

					                    // batteryWindow starts null and must be set before the
					                    // first drainage tick.
					                    int currentLength = monitor.batteryWindow.size();

					                    // remove old entries
					                    if (currentLength > batteryDrainageDuration) {
					                        monitor.core.logManager.defaultTarget.log("batteryDrainageWindow = " + monitor.batteryWindow +
					                                ". Length = " + monitor.batteryWindow.size() + ".");
					                        // Drops the oldest samples so at most the configured
					                        // count remains before the new one is added.
					                        while (currentLength > batteryDrainageDuration) {
					                            monitor.batteryWindow.removeFirst();
					                            currentLength = monitor.batteryWindow.size();
					                        }
					                    }

					                    // init battery level from the oldest window record
					                    int initBatteryLevel = -1;
					                    // With an empty window the start stays -1, so the drop is
					                    // negative and can't meet a non-negative threshold.
					                    if (currentLength > 0) {
					                        initBatteryLevel = monitor.batteryWindow.getFirst();
					                    }

					                    // get last battery level
					                    Integer endBatteryLevel = monitor.batteryLevel != null ? monitor.batteryLevel : -1;

					                    // add last battery level into window
					                    monitor.batteryWindow.add(endBatteryLevel);
					                    currentLength++;

					                    // Evaluated only once the window is full and the current
					                    // level is known. The drop is oldest minus newest, e.g. 80
					                    // to 65 gives 15.
					                    if (currentLength >= batteryDrainageDuration && endBatteryLevel >= 0) {

					                        // compute battery drainage percentage
					                        int currentDrainagePercentage = initBatteryLevel - endBatteryLevel;

					                        // persist event if meets the requirements
					                        if (currentDrainagePercentage >= batteryDrainagePercentage) {
					                            try {
					                                // window length in minutes, one sample every 600 seconds
					                                int iDrainageDuration = currentLength * 600 / 60;
					                                // DRAINAGE_PERIOD is the window length times 10
					                                // minutes, e.g. 6 samples gives 60.
					                                ServiceEvent batteryDrainageEvent = new ServiceEvent(
					                                        SystemClock.elapsedRealtime(),
					                                        ServiceEventType.BatteryDrainage,
					                                        true);

					                                batteryDrainageEvent.addExtra("INIT_BATTERY_LEVEL", initBatteryLevel);
					                                batteryDrainageEvent.addExtra("DRAINAGE_PERIOD", iDrainageDuration);
					                                batteryDrainageEvent.addExtra("END_BATTERY_LEVEL", endBatteryLevel);

					                                LinkedList<ServiceEvent> capturedEvents = new LinkedList<ServiceEvent>();
					                                capturedEvents.add(batteryDrainageEvent);
					                                monitor.core.ticker.addRecords(capturedEvents);

					                                // Cleared after reporting, so the next event needs a
					                                // complete new window.
					                                monitor.batteryWindow.clear();
					                            } catch (Exception ex) {
					                                monitor.core.logManager.defaultTarget.logError(ex);
					                            }
					                        }

					                        // Slides the window by one so the next tick evaluates
					                        // the same length again.
					                        if(monitor.batteryWindow.size() > 0) {
					                            monitor.batteryWindow.removeFirst();
					                        }
					                    }

					                    if (monitor.core.defaultService != null)
					                        monitor.core.defaultService.flushPendingLogs();
					                    monitor.core.profiler.endEvent("checkBatteryDrainage");
					                }
					                else {
					                    // Without a drainage config no samples are kept, so a
					                    // later config starts from an empty window.
					                    monitor.batteryWindow.clear();
					                    monitor.core.profiler.endEvent("checkBatteryDrainage");
					                }
				                }
				                // Each handled tick arms the next one 10 minutes out, even when no
				                // config was found.
				                AlarmManager am = monitor.alarmManager;
				                if (am != null)
				                    am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				                            SystemClock.elapsedRealtime() + 10 * 60 * 1000, monitor.alarmIntent);
							}
		                });
                	}
                    break;
            }
        }
    }
}
