/*
 * Records how long the device stays without any connectivity, using an exact alarm to wait before
 * creating the card. meetsCriteria tracks the latest radio, wifi and airplane states from
 * ServiceStateChanged events. When radio is out of service, wifi is not connected and airplane
 * mode is disabled, with no pending job, it loads the wait time and accepts. execute then builds
 * an unstarted AlarmThread and sets an alarm that broadcasts a package-scoped action;
 * AlarmReceiver starts the thread when that broadcast arrives, and the thread stores the elapsed
 * time as a card. If the states change before that, meetsCriteria cancels the alarm and either
 * runs the job at once or drops it.
 */
package ch.dorlevan.meltemex.wall.logic.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import app.format.ThreadSafeDateFormat;
import app.monitor.WallManager;
import app.monitor.WallManager.WallComponents;
import app.card.agent.CardLogic.CardLogicListener;
import app.card.agent.CardEvent;
import app.card.agent.CardAgent.TriggerKind;
import app.card.agent.CardReportSender;
import app.card.agent.EventCardLogic;
import app.card.agent.EventType;

import ch.dorlevan.meltemex.wall.connector.impl.SystemMonitor;
import ch.dorlevan.meltemex.wall.logic.CardType;
import ch.dorlevan.meltemex.wall.persistence.entity.card.NoConnectivityEntity;
import ch.dorlevan.meltemex.wall.persistence.logic.card.NoConnectivityDBLogic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class NoConnectivityCardLogic extends EventCardLogic
{
	public static final List<EventType> SUPPORTED_EVENTS = new ArrayList<EventType>(Collections.singletonList(EventType.ServiceStateChanged));

	public Context context;
	public final NoConnectivityDBLogic dbLogic;
	public final WallComponents cardHost;
	public AlarmManager alarmManager;
	/**
	 * The single pending job; null whenever no alarm is outstanding.
	 */
	public AlarmThread alarmThread;
	public PendingIntent alarmIntent;
	public long waitMillis = 0;
	/**
	 * Each state stays null until the first event of its kind arrives, which blocks the loss check
	 * until all three are known.
	 */
	public Integer radioState = null;
	public Integer wifiState = null;
	public Integer airplaneState = null;

	public NoConnectivityCardLogic(NoConnectivityDBLogic dbLogic, WallManager wallManager)
	{
		this(dbLogic, wallManager.components, wallManager.host.context);
	}

	public NoConnectivityCardLogic(NoConnectivityDBLogic dbLogic, WallComponents cardHost, Context androidContext)
	{
		this.dbLogic = dbLogic;
		this.cardHost = cardHost;
		this.context = androidContext;
		// The receiver for the custom action is registered once, at construction, so alarms set by
		// execute can reach it.
		this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		IntentFilter filter = new IntentFilter("ch.dorlevan.meltemex.wall.performtaskaction");
		AlarmReceiver alarmReceiver = new AlarmReceiver();
		this.context.registerReceiver(alarmReceiver, filter);
	}

	public class AlarmReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent == null) return;
			// Only intents explicitly addressed to this package are acted on, matching the package
			// set in execute.
			if (NoConnectivityCardLogic.this.context.getPackageName().equals(intent.getPackage()))
			{
				if (intent.getAction().equals("ch.dorlevan.meltemex.wall.performtaskaction"))
				{
					// The field is cleared after start so the thread is started at most once;
					// starting a Thread twice throws IllegalThreadStateException.
					if (alarmThread != null)
					{
						alarmThread.start();
						alarmThread = null;
					}
				}
			}
		}
	}

	public class AlarmThread extends Thread
	{
		public final CardLogicListener callback;
		public final long startTime;

		public AlarmThread(CardLogicListener callback)
		{
			this.callback = callback;
			// elapsedRealtime keeps counting through sleep and ignores wall-clock changes, so the
			// measured span is not skewed by clock adjustments.
			this.startTime = SystemClock.elapsedRealtime();
		}

		@Override
		public void run()
		{
			// Measured from the thread's construction in execute, so the wait delay is included in
			// the recorded time; the int copy is what the entity stores.
			long timeInNoConnectivityThread = SystemClock.elapsedRealtime() - this.startTime;
			int period = (int) timeInNoConnectivityThread;

			// create the card
			Integer cardId;
			// Card creation and entity write stay together under the mainLogic lock; a negative id
			// means nothing is stored.
			synchronized (dbLogic.mainLogic)
			{
				cardId = dbLogic.mainLogic.createCard(CardType.NoConnectivity, System.currentTimeMillis());
				if (cardId > -1)
				{
					NoConnectivityEntity entity = dbLogic.dao.newEntity();
					entity.setCardId(cardId);
					entity.setPeriod(period);
					dbLogic.dao.stage(entity);
					dbLogic.dao.applyPending();
				}
			}
			if (cardId > -1)
				dbLogic.delegate.onCardAdded(cardId);

			// Extras are null when no card was created, and the report is sent either way.
			Bundle extras = null;
			if (cardId > -1)
			{
				extras = new Bundle();
				extras.putInt("CARD_TYPE", CardType.NoConnectivity.getValue());
				extras.putLong("TIMESTAMP", cardHost.clock.getTimeMillis());
				extras.putLong("TIME_IN_NO_CONNECTIVITY", timeInNoConnectivityThread);
			}

			((CardReportSender) this.callback).sendReport(extras);
		}

	}


	@Override
	public boolean isAvailable()
	{return true;}


	@Override
	public List<EventType> getEventTypes()
	{
		return SUPPORTED_EVENTS;
	}


	@Override
	public boolean meetsCriteria(CardEvent event, TriggerKind trigger)
	{
		if (event.type == EventType.ServiceStateChanged)
		{
			// Radio codes update radioState, wifi codes update wifiState, and any other code is
			// treated as an airplane-mode state.
			Integer state = event.extras.getInt("SERVICE_STATE");
			if (state == SystemMonitor.NetworkStateCode.RADIO_IN_SERVICE.code.intValue() || state == SystemMonitor.NetworkStateCode.RADIO_OUT_OF_SERVICE.code.intValue())
				this.radioState = state;
			else
				if (state == SystemMonitor.NetworkStateCode.WIFI_CONNECTED.code.intValue() || state == SystemMonitor.NetworkStateCode.WIFI_NOT_CONNECTED.code.intValue())
					this.wifiState = state;
				else
					this.airplaneState = state;

			//if loss of connectivity then start alarm
			if (this.radioState != null)
				if (this.radioState == SystemMonitor.NetworkStateCode.RADIO_OUT_OF_SERVICE.code.intValue())
					if (this.wifiState != null && this.wifiState == SystemMonitor.NetworkStateCode.WIFI_NOT_CONNECTED.code.intValue())
						if (this.airplaneState != null && this.airplaneState == SystemMonitor.NetworkStateCode.AIRPLANE_MODE_DISABLED.code.intValue())
						{
							// A loss reported again while a job is pending is declined, so only
							// one alarm exists at a time.
							if (alarmThread == null)
							{
								this.waitMillis = cardHost.preferences.getNoConnectivityCheckTime();
								return true;
							}
							return false;
						}

			// Reached when the three loss conditions no longer all hold while a job is still
			// pending.
			if (alarmThread != null)
			{
				//connectivity recovered while an alarm is still pending
				if (alarmIntent != null)
					alarmManager.cancel(alarmIntent);
				// If the wait has already elapsed (for example 75,000 ms passed against a 60,000
				// ms wait), the job runs now on its own thread. Otherwise the unstarted thread is
				// interrupted, which has no effect on a thread never started, and it is simply
				// dropped.
				if (SystemClock.elapsedRealtime() - alarmThread.startTime >= waitMillis)
				{
					// scheduled delay has already passed. Run the alarm job now.
					alarmThread.start();
					WallManager.logInfo("Seems like an alarm is still scheduled and connectivity is recovered but the trigger alarm time was already passed. Most likely the doze has delayed our alarm trigger for some reason.");
				}
				else
				{
					alarmThread.interrupt();
					WallManager.logInfo("An alarm has been interrupted due to device has recovered connectivity.");
				}
				// Clearing the job lets the next loss schedule a fresh alarm.
				alarmThread = null;
			}
		}
		return false;
	}

	@Override
	public void execute(CardLogicListener callback)
	{
		// The thread is only created here; the alarm broadcast is what starts it.
		this.alarmThread = new AlarmThread(callback);
		Intent intent = new Intent("ch.dorlevan.meltemex.wall.performtaskaction");
		intent.setPackage(context.getPackageName());
		// FLAG_CANCEL_CURRENT replaces any earlier intent with the same request code, so a new
		// alarm supersedes an old one.
		int flags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
		this.alarmIntent = PendingIntent.getBroadcast(context, 100021, intent, flags);
		// RTC_WAKEUP takes wall-clock time, so the wake time is the clock's now plus the wait.
		long wakeUpTime = cardHost.clock.getTimeMillis() + this.waitMillis;

		// setExactAndAllowWhileIdle, available from API 23, can fire during Doze; older releases
		// fall back to setExact.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, wakeUpTime, alarmIntent);
		else
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, wakeUpTime, alarmIntent);

		ThreadSafeDateFormat dateFormat = new ThreadSafeDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
		// The logged wake time is shown in GMT with milliseconds.
		dateFormat.setTimeZone(TimeZone.getTimeZone("gmt"));
		WallManager.logInfo("Next \"NoConnectivity\" alarm scheduled at " + dateFormat.format(new Date(wakeUpTime)));
	}
}
