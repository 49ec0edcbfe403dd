/*
 * Produces a card for the app with the most traffic in a week, driven by a reset timestamp kept in
 * preferences instead of a period or trigger events. When none is stored (-1), meetsCriteria
 * stores a first reset at the end of next week; later it returns true once the clock passes the
 * reset. execute(listener) then asks for the top app from the start of that reset's week up to the
 * reset. It writes a card and its details row under the main database lock, and moves the reset to
 * the end of the current week through setNextReset.
 */
package ch.dorlevan.meltemex.wall.logic.impl;

import app.monitor.WallManager;
import app.card.agent.CardAgent;
import app.card.agent.CardEvent;
import app.card.agent.CardLogic;
import app.card.agent.EventType;
import app.card.agent.PeriodicCardLogic;
import app.sdk.main.monitor.counters.AppTrafficItem;

import ch.dorlevan.meltemex.wall.logic.CardType;
import ch.dorlevan.meltemex.wall.persistence.entity.card.WeeklyMostUsedAppEntity;
import ch.dorlevan.meltemex.wall.persistence.logic.card.WeeklyMostUsedAppDBLogic;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class WeeklyMostUsedAppCardLogic extends PeriodicCardLogic {

	/**
	 * Added to the first day of the week to reach its last day. With weeks starting Sunday, 1 + 6
	 * = 7, which is Calendar.SATURDAY.
	 */
	public final Integer resetOffsetDays = 6;

	public WeeklyMostUsedAppCardLogic(WeeklyMostUsedAppDBLogic logic, WallManager.WallComponents components) {
		super(components);
		this.mostUsedAppDbLogic = logic;
	}

	public WeeklyMostUsedAppDBLogic mostUsedAppDbLogic;

	@Override
	public long getPeriod() {

		return 0;
	}

	@Override
	public boolean isAvailable() {

		return false;
	}

	@Override
	public Calendar getScheduleCalendar() {

		return null;
	}

	@Override
	public List<EventType> getTriggerEvents() {

		return null;
	}

	/**
	 * -1 means no reset is stored yet. That first call only stores one and returns false, so no
	 * card is built before the end of the following week.
	 */
	@Override
	public boolean meetsCriteria(CardEvent event, CardAgent.TriggerKind kind) {
		Long nextReset = environment.preferences.getMostWeeklyAppTimestamp();

		if (nextReset == -1L) {
			// No reset stored yet: schedule it for the end of next week
			Calendar reset = this.environment.clock.getCalendar();
			reset.setTimeInMillis(this.environment.clock.getTimeMillis());
			reset.add(Calendar.WEEK_OF_YEAR, 1);
			setNextReset(reset.getTimeInMillis());

			return false;
		} else {
			// Due once the stored reset time has passed
			long now = this.environment.clock.getTimeMillis();

			if (now > nextReset) {
				return true;
			}
		}

		return false;
	}

	@Override
	public void execute() {

		// Nothing to do here.
	}

	@Override
	public void execute(CardLogic.CardLogicListener cardLogicListener) {

		// The stored reset marks the end of the queried window. The start is the first day of that
		// week at 00:00:00.000, since getMinimum is 0 for each of those fields.
		Long nextReset = environment.preferences.getMostWeeklyAppTimestamp();

		// Start of the week that ends at the stored reset
		Calendar firstDayOfWeek = environment.clock.getCalendar();
		firstDayOfWeek.setTimeInMillis(nextReset);

		Date endTimeDate = firstDayOfWeek.getTime();

		int firstDoW = firstDayOfWeek.getFirstDayOfWeek();
		firstDayOfWeek.set(Calendar.DAY_OF_WEEK, firstDoW);
		firstDayOfWeek.set(Calendar.HOUR_OF_DAY,
				firstDayOfWeek.getMinimum(Calendar.HOUR_OF_DAY));
		firstDayOfWeek.set(Calendar.MINUTE,
				firstDayOfWeek.getMinimum(Calendar.MINUTE));
		firstDayOfWeek.set(Calendar.SECOND,
				firstDayOfWeek.getMinimum(Calendar.SECOND));
		firstDayOfWeek.set(Calendar.MILLISECOND,
				firstDayOfWeek.getMinimum(Calendar.MILLISECOND));

		Date startTimeDate = firstDayOfWeek.getTime();

		AppTrafficItem us = environment.collectors.trafficStats
				.getTopAppTraffic(startTimeDate, endTimeDate);

		// A null result skips card creation, but the reset is still advanced below.
		if (us != null) {
			WeeklyMostUsedAppDBLogic dbLogic = this.mostUsedAppDbLogic;
			String appName = us.appName;
			// Foreground seconds sum the Wi-Fi and cellular seconds. Each traffic total adds up
			// and down bytes for one network and one foreground or background state.
			Integer foregroundSeconds = us.wifiSeconds + us.cellularSeconds;
			Long backgroundCellularTraffic = us.bytesUpBackgroundCellular + us.bytesDownBackgroundCellular;
			Long foregroundCellularTraffic = us.bytesUpForegroundCellular + us.bytesDownForegroundCellular;
			Long foregroundWifiTraffic = us.bytesUpForegroundWifi + us.bytesDownForegroundWifi;
			Long backgroundWifiTraffic = us.bytesUpBackgroundWifi + us.bytesDownBackgroundWifi;
			Integer cardId;

			// Create the card and store its details under the main database lock
			synchronized (dbLogic.mainLogic) {
				cardId = dbLogic.mainLogic.createCard(CardType.WeeklyMostUsedApp, System.currentTimeMillis());
				if (cardId.intValue() > -1) {
					WeeklyMostUsedAppEntity entity = dbLogic.dao.newEntity();
					entity.setCardId(cardId);
					entity.setAppName(appName);
					entity.setForegroundSeconds(foregroundSeconds);
					entity.setBackgroundCellularTraffic(backgroundCellularTraffic);
					entity.setForegroundCellularTraffic(foregroundCellularTraffic);
					entity.setBackgroundWifiTraffic(backgroundWifiTraffic);
					entity.setForegroundWifiTraffic(foregroundWifiTraffic);
					dbLogic.dao.stage(entity);
					dbLogic.dao.applyPending();
				}
			}
			if (cardId.intValue() > -1) {
				dbLogic.delegate.onCardAdded(cardId);
			}
		}

		// Schedule the next reset for the end of the current week
		setNextReset(environment.clock.getTimeMillis());
	}

	/**
	 * Stores the last moment of the week containing when: the day resetOffsetDays after the first
	 * day of the week, at the field maxima (23:59:59.999 for a GregorianCalendar). It is called
	 * with now plus one week on first use and with now after each run.
	 */
	public final void setNextReset(Long when) {

		// Last day of the week of the given time, at its latest moment
		Calendar firstDayOfWeek = environment.clock.getCalendar();
		firstDayOfWeek.setTimeInMillis(when);
		int firstDoW = firstDayOfWeek.getFirstDayOfWeek();
		int realDay = this.resetOffsetDays + firstDoW;
		firstDayOfWeek.set(Calendar.DAY_OF_WEEK, realDay);
		firstDayOfWeek.set(Calendar.HOUR_OF_DAY,
				firstDayOfWeek.getMaximum(Calendar.HOUR_OF_DAY));
		firstDayOfWeek.set(Calendar.MINUTE,
				firstDayOfWeek.getMaximum(Calendar.MINUTE));
		firstDayOfWeek.set(Calendar.SECOND,
				firstDayOfWeek.getMaximum(Calendar.SECOND));
		firstDayOfWeek.set(Calendar.MILLISECOND,
				firstDayOfWeek.getMaximum(Calendar.MILLISECOND));

		environment.preferences.setMostWeeklyAppTimestamp(firstDayOfWeek.getTimeInMillis());
	}

	/**
	 * Returns the stored next-reset time, which lies in the future after a run rather than marking
	 * when the last run happened.
	 */
	@Override
	public long getLastRunTime() {

		return environment.preferences.getMostWeeklyAppTimestamp();
	}

}
