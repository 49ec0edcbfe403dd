/*
 * Produces a most-used-app card each month, driven by a period end stored in preferences rather
 * than by the periodic schedule, whose methods return null or zero here. meetsCriteria seeds that
 * period end on first use and then accepts once the clock has passed it. execute(callback) asks
 * traffic stats for the top app from the first instant of the period end's month up to the period
 * end, stores it as a card under the mainLogic lock, and always moves the period end forward.
 * setPeriodEnd rounds any instant up to the last millisecond of its month.
 */
package ch.dorlevan.meltemex.wall.logic.impl;

import app.monitor.WallManager.WallComponents;
import app.card.agent.CardLogic.CardLogicListener;
import app.card.agent.CardEvent;
import app.card.agent.CardAgent.TriggerKind;
import app.card.agent.EventType;
import app.card.agent.PeriodicCardLogic;
import app.sdk.main.monitor.counters.AppTrafficItem;

import ch.dorlevan.meltemex.wall.logic.CardType;
import ch.dorlevan.meltemex.wall.persistence.entity.card.MonthlyMostUsedAppEntity;
import ch.dorlevan.meltemex.wall.persistence.logic.card.MonthlyMostUsedAppDBLogic;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MonthlyMostUsedAppCardLogic extends PeriodicCardLogic
{
	public MonthlyMostUsedAppDBLogic dbLogic;

	public MonthlyMostUsedAppCardLogic(MonthlyMostUsedAppDBLogic dbLogic, WallComponents cardHost)
	{
		super(cardHost);
		this.dbLogic = dbLogic;
	}

	@Override
	public boolean isAvailable()
	{
		return false;
	}

	@Override
	public void execute()
	{}

	@Override
	public long getLastRunTime()
	{
		return 0;
	}

	@Override
	public Calendar getScheduleCalendar()
	{
		return null;
	}

	@Override
	public List<EventType> getTriggerEvents()
	{
		return null;
	}

	@Override
	public boolean meetsCriteria(CardEvent event, TriggerKind trigger)
	{
		Long periodEnd = environment.preferences.getMostMonthlyAppTimestamp();
		// -1 means no period end stored yet; the first call seeds it one month ahead and declines.
		// Example: now in mid May gives a period end at the last millisecond of June.
		if (periodEnd == -1)
		{
			Calendar cal = environment.clock.getCalendar();
			cal.setTimeInMillis(environment.clock.getTimeMillis());
			cal.add(Calendar.MONTH, 1);
			setPeriodEnd(cal.getTimeInMillis());
			return false;
		}
		else
		{
			// Accepts only strictly after the period end.
			return (environment.clock.getTimeMillis() > periodEnd);
		}
	}

	@Override
	public void execute(CardLogicListener callback)
	{
		Long periodEnd = environment.preferences.getMostMonthlyAppTimestamp();
		Calendar cal = environment.clock.getCalendar();
		cal.setTimeInMillis(periodEnd);
		// The Date is taken before the calendar is moved back, so it keeps the period end.
		Date to = cal.getTime();

		//set the cal to the first day of the month
		cal.set(Calendar.DAY_OF_MONTH, cal.getMinimum(Calendar.DAY_OF_MONTH));
		// getMinimum gives zero for each time field, so from is midnight of the first day.
		cal.set(Calendar.HOUR_OF_DAY, cal.getMinimum(Calendar.HOUR_OF_DAY));
		cal.set(Calendar.MINUTE, cal.getMinimum(Calendar.MINUTE));
		cal.set(Calendar.SECOND, cal.getMinimum(Calendar.SECOND));
		cal.set(Calendar.MILLISECOND, cal.getMinimum(Calendar.MILLISECOND));
		Date from = cal.getTime();
		// With no top app, no card is made but the period end still advances below.
		AppTrafficItem stats = environment.collectors.trafficStats.getTopAppTraffic(from, to);

		if (stats != null)
		{
			String appName = stats.appName;
			// Each total is the sum of its two parts.
			Integer foregroundSeconds = stats.wifiSeconds + stats.cellularSeconds;
			Long backgroundCellular = stats.bytesDownBackgroundCellular + stats.bytesUpBackgroundCellular;
			Long foregroundCellular = stats.bytesDownForegroundCellular + stats.bytesUpForegroundCellular;
			Long foregroundWifi = stats.bytesDownForegroundWifi + stats.bytesUpForegroundWifi;
			Long backgroundWifi = stats.bytesDownBackgroundWifi + stats.bytesUpBackgroundWifi;

			Integer cardId;
			// Same lock as the other card logics so card creation and entity write stay together;
			// a negative id skips the entity.
			synchronized (dbLogic.mainLogic)
			{
				cardId = dbLogic.mainLogic.createCard(CardType.MonthlyMostUsedApp, System.currentTimeMillis());
				if (cardId > -1)
				{
					MonthlyMostUsedAppEntity entity = dbLogic.dao.newEntity();
					entity.setCardId(cardId);
					entity.setAppName(appName);
					entity.setForegroundSeconds(foregroundSeconds);
					entity.setBackgroundCellularTraffic(backgroundCellular);
					entity.setForegroundCellularTraffic(foregroundCellular);
					entity.setBackgroundWifiTraffic(backgroundWifi);
					entity.setForegroundWifiTraffic(foregroundWifi);
					dbLogic.dao.stage(entity);
					dbLogic.dao.applyPending();
				}
			}
			if (cardId > -1)
				dbLogic.delegate.onCardAdded(cardId);
		}

		//Now update period end to next month's period end
		setPeriodEnd(environment.clock.getTimeMillis());

		return;
	}

	/**
	 * Sets every field below the month to its maximum in that month and saves the result as the
	 * period end.
	 */
	public final void setPeriodEnd(Long from)
	{
		Calendar cal = environment.clock.getCalendar();
		cal.setTimeInMillis(from);
		// getActualMaximum respects the month's real length (29 for February in a leap year),
		// while getMaximum on the time fields gives 23, 59, 59 and 999.
		cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
		cal.set(Calendar.HOUR_OF_DAY, cal.getMaximum(Calendar.HOUR_OF_DAY));
		cal.set(Calendar.MINUTE, cal.getMaximum(Calendar.MINUTE));
		cal.set(Calendar.SECOND, cal.getMaximum(Calendar.SECOND));
		cal.set(Calendar.MILLISECOND, cal.getMaximum(Calendar.MILLISECOND));
		environment.preferences.setMostMonthlyAppTimestamp(cal.getTimeInMillis());
	}

	@Override
	public long getPeriod()
	{
		// No fixed period; timing comes from the stored period end.
		return 0;
	}
}
