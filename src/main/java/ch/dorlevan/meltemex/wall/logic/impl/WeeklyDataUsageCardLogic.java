/*
 * Builds a weekly data-usage card once a data plan is configured. meetsCriteria reads the monthly
 * limit into dataPlan, and both it and getScheduleCalendar read the starting day into
 * cycleFirstDay. execute(listener) relies on those fields, so meetsCriteria must run first. It
 * measures last week's traffic and the traffic since the current plan period began, stores them
 * with the cycle day counts in a new card row under the main database lock, and reports the
 * result. execute() records the run time in preferences, and getLastRunTime reads it back as the
 * anchor for scheduling and the week test.
 */
package ch.dorlevan.meltemex.wall.logic.impl;

import android.os.Bundle;

import app.analytics.CommonUtils;
import app.monitor.WallManager;
import app.card.agent.CardAgent;
import app.card.agent.CardEvent;
import app.card.agent.CardLogic;
import app.card.agent.CardReportSender;
import app.card.agent.EventType;
import app.card.agent.PeriodicCardLogic;

import ch.dorlevan.meltemex.wall.logic.CardType;
import ch.dorlevan.meltemex.wall.persistence.entity.card.WeeklyDataUsageEntity;
import ch.dorlevan.meltemex.wall.persistence.logic.card.MainDBLogic;
import ch.dorlevan.meltemex.wall.persistence.logic.card.WeeklyDataUsageDBLogic;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Logic for data usage (weekly) card.
 */
public class WeeklyDataUsageCardLogic extends PeriodicCardLogic {

	/**
	 * Only trigger event. getTriggerEvents returns this shared list itself, so any change made
	 * through that result affects every instance.
	 */
	public final static List<EventType> requiredStates = new ArrayList<>(
			Collections.singletonList(EventType.DataPlanConfigured));

	// Fetched preference from environment.
	public Integer cycleFirstDay;

	/**
	 * Keeps the database logic that execute(listener) later uses to create the card row and its
	 * details entity.
	 */
	public WeeklyDataUsageCardLogic(WeeklyDataUsageDBLogic logic, WallManager.WallComponents components) {
		super(components);
		this.dataUsageDbLogic = logic;
	}

	public WeeklyDataUsageCardLogic(WeeklyDataUsageDBLogic logic, WallManager wallManager) {
		this(logic, wallManager.components);
	}

	// Fetched preference from environment.
	public Long dataPlan;

	public final WeeklyDataUsageDBLogic dataUsageDbLogic;

	@Override
	public boolean isAvailable() {
		return true;
	}

	/**
	 * 7 days × 24 h × 3600 s × 1000 ms = 604,800,000 ms.
	 */
	@Override
	public long getPeriod() {
		// One week in milliseconds
		return 604800000L;
	}

	/**
	 * The next run is 08:00 on the first day of a week, taken from the last run. With weeks
	 * starting Monday, a last run on Wednesday at 10:00 moves 7 days ahead, then back to that
	 * week's Monday at 08:00. A last run on Monday at 07:00 stays in its week and becomes that
	 * Monday at 08:00. Without a starting day the time is set to Long.MAX_VALUE, the largest
	 * representable instant.
	 */
	@Override
	public Calendar getScheduleCalendar() {

		cycleFirstDay = environment.collectors.configValues.getStartingDay();

		long lastRunTime = this.getLastRunTime();

		Calendar nextExecution = environment.clock.getCalendar();
		nextExecution.setTimeInMillis(lastRunTime);

		if (cycleFirstDay != null) {

			// Set next execution for first day of the week at 8 am
			int firstDayOfWeek = nextExecution.getFirstDayOfWeek();
			int currentDayOfWeek = nextExecution.get(Calendar.DAY_OF_WEEK);
			int currentHour = nextExecution.get(Calendar.HOUR_OF_DAY);

			// Only a run on the first day of the week before 08:00 keeps the current week; any
			// other day or a later hour moves to the following week.
			if (currentDayOfWeek != firstDayOfWeek || currentHour >= 8) {
				// Get next week
				nextExecution.add(Calendar.DAY_OF_MONTH, 7);
			}

			// Set next execution to first day of the week
			nextExecution.set(Calendar.DAY_OF_WEEK, nextExecution.getFirstDayOfWeek());
			nextExecution.set(Calendar.HOUR_OF_DAY, 8);
			nextExecution.set(Calendar.MINUTE, 0);
			nextExecution.set(Calendar.SECOND, 0);
			nextExecution.set(Calendar.MILLISECOND, 0);
		} else {
			nextExecution.setTimeInMillis(Long.MAX_VALUE);
		}
		return nextExecution;
	}

	@Override
	public List<EventType> getTriggerEvents() {
		return requiredStates;
	}

	/**
	 * Returns true only when the starting day and monthly limit are both set and the week test
	 * passes. It also refreshes both public fields for execute(listener).
	 */
	@Override
	public boolean meetsCriteria(CardEvent event, CardAgent.TriggerKind kind) {

		dataPlan = environment.collectors.configValues.getMonthlyLimit();
		cycleFirstDay = environment.collectors.configValues.getStartingDay();

		long now = environment.clock.getTimeMillis();
		long lastRunTime = this.getLastRunTime();

		Calendar scheduled = environment.clock.getCalendar();
		scheduled.setTimeInMillis(lastRunTime);

		// Set last run time to first day of the week at 8 am
		scheduled.set(Calendar.DAY_OF_WEEK, scheduled.getFirstDayOfWeek());
		scheduled.set(Calendar.HOUR_OF_DAY, 8);
		scheduled.set(Calendar.MINUTE, 0);
		scheduled.set(Calendar.SECOND, 0);
		scheduled.set(Calendar.MILLISECOND, 0);
		long scheduledTime = scheduled.getTimeInMillis();

		Calendar ccNow = environment.clock.getCalendar();
		Calendar ccScheduled = environment.clock.getCalendar();

		ccNow.setTimeInMillis(now); // reference TimeZone in now
		ccScheduled.setTimeInMillis(scheduledTime);

		// When exactly one of the two instants is in daylight time, scheduledTime is shifted by
		// that non-zero offset. For example, it gains 3,600,000 ms when only the scheduled time
		// has a one-hour DST offset.
		int offHere = ccNow.get(Calendar.DST_OFFSET);
		int offThere = ccScheduled.get(Calendar.DST_OFFSET);

		if(offThere > 0 && offHere == 0){
			scheduledTime += offThere;
		}else if(offThere == 0 && offHere > 0){
			scheduledTime -= offHere;
		}


		// Starts true. When more than a week has passed since the scheduled time, the week-of-year
		// comparison is skipped and the test passes. A negative difference, with now before the
		// scheduled time, does enter the comparison.
		boolean sameWeek = true;
		// Within one week (in milliseconds) of the scheduled time
		if( (now-scheduledTime) <= 604800000L ){

			Calendar nowCal = environment.clock.getCalendar();
			nowCal.setTimeInMillis(now);
			int nowWeekOfYear = nowCal.get(Calendar.WEEK_OF_YEAR);

			Calendar scheduledCal = environment.clock.getCalendar();
			scheduledCal.setTimeInMillis(scheduledTime);
			int scheduledWeekOfYear = scheduledCal.get(Calendar.WEEK_OF_YEAR);

			// Inside the window, differing week numbers fail the test, for example now in week 12
			// and the scheduled time in week 11.
			if (nowWeekOfYear != scheduledWeekOfYear)
				sameWeek = false;
		}

		boolean meetsCriteria = sameWeek && cycleFirstDay != null && dataPlan != null;

		return meetsCriteria;
	}

	/**
	 * Stores the current clock time as the last run, which getLastRunTime returns for
	 * getScheduleCalendar and meetsCriteria.
	 */
	@Override
	public void execute() {
		environment.preferences.setWeeklyDataUsageTimestamp(environment.clock
				.getTimeMillis());
	}

	/**
	 * dataPlan must be non-null, which meetsCriteria ensures when it returns true, because it is
	 * unboxed into a long below. The listener must be a CardReportSender, since it is cast to one
	 * at the end.
	 */
	@Override
	public void execute(CardLogic.CardLogicListener cardLogicListener) {

		// Set to last previous week
		Calendar cf = environment.clock.getCalendar();
		Calendar start = environment.clock.getCalendar();
		Calendar end = environment.clock.getCalendar();
		Calendar now = environment.clock.getCalendar();

		// One week back from now, so ds becomes the start of the previous week.
		cf.add(Calendar.WEEK_OF_YEAR, -1);

		Date ds = CommonUtils.startOfWeek(cf.getTime());
		// de starts from that same week start. Adding 7 days and subtracting one second gives one
		// second before the next week's start.
		Date de = CommonUtils.startOfWeek(ds);

		// We add 7 days, so we update to the end of the week
		Calendar dFin = Calendar.getInstance();
		dFin.setTime(de);

		dFin.add(Calendar.DAY_OF_MONTH, 7);
		dFin.add(Calendar.SECOND, -1);

		de = dFin.getTime();

		start.setTime(ds);
		end.setTime(de);

		// Calculate Periodo Inicio
		Calendar first = CommonUtils.getPeriodStart(end, cycleFirstDay);

		// If ds and de not in period, do adjustment.
		if (start.before(first) && end.after(first)) {
			// When the plan period began inside last week, weekly traffic is counted only from the
			// period start, so it never spans two periods.
			ds = first.getTime();
		}

		// Fill days in cycle and days into period
		int diasIntoPeriodo = CommonUtils.getDaysIntoPeriod(end,
				cycleFirstDay);
		int diasPeriodo = CommonUtils.getPeriodLength(end,
				cycleFirstDay);

		// Fill the last number for: until now
		now.setTimeInMillis(environment.clock.getTimeMillis());

		// When now lies between the period start and de, both day counts drop by the whole days
		// from the period start's midnight to today's midnight. For example, a start three days
		// ago gives dif = 3.
		if (first.before(now) && end.after(now)) {

			Date dBeg = first.getTime();
			Date dEnd = now.getTime();

			Calendar beg = Calendar.getInstance();
			Calendar nw = Calendar.getInstance();

			beg.setTime(dBeg);
			beg.set(Calendar.HOUR_OF_DAY, 0);
			beg.set(Calendar.MINUTE, 0);
			beg.set(Calendar.SECOND, 0);
			beg.set(Calendar.MILLISECOND, 0);

			nw.setTime(dEnd);
			nw.set(Calendar.HOUR_OF_DAY, 0);
			nw.set(Calendar.MINUTE, 0);
			nw.set(Calendar.SECOND, 0);
			nw.set(Calendar.MILLISECOND, 0);

			// 24 × 60 × 60 × 1000 = 86,400,000 ms per day; the integer division drops any partial
			// day.
			int dif = (int) ((nw.getTimeInMillis() - beg.getTimeInMillis()) / (24 * 60 * 60 * 1000));

			diasPeriodo -= dif;
			diasIntoPeriodo -= dif;
		}

		// Traffic over the possibly clipped last week, then over the plan period up to de. Both
		// Long results are unboxed into longs below.
		Long weeklyconsumed = environment.collectors.trafficStats
				.getTrafficBetween(ds, de);
		Long consumed = environment.collectors.trafficStats
				.getTrafficBetween(first.getTime(), de);

		WeeklyDataUsageDBLogic dbLogic = this.dataUsageDbLogic;
		long consumedWeek = weeklyconsumed;
		long consumedUntilNow = consumed;
		long plan = dataPlan;
		CardType type;
		Integer cardId;

		// Create the card and store its details under the main database lock
		synchronized (dbLogic.mainLogic) {
			MainDBLogic mainDbLogic = dbLogic.mainLogic;
			type = CardType.WeeklyDataUsage;
			cardId = mainDbLogic.createCard(type, System.currentTimeMillis());
			if (cardId.intValue() > -1) {
				WeeklyDataUsageEntity entity = dbLogic.dao.newEntity();
				entity.setCardId(cardId);
				entity.setDayInCycle(diasIntoPeriodo);
				entity.setDaysInCycle(diasPeriodo);
				entity.setConsumedWeek(consumedWeek);
				entity.setConsumedUntilNow(consumedUntilNow);
				entity.setDataPlan(plan);
				dbLogic.dao.stage(entity);
				dbLogic.dao.applyPending();
			}
		}
		// The delegate is notified outside the lock, and only for a card that was created.
		if (cardId.intValue() > -1) {
			dbLogic.delegate.onCardAdded(cardId);
		}

		// A null Bundle is reported when no card was created. Otherwise it carries the card type
		// value, last week's traffic and the current time.
		Bundle data = null;

		if (cardId > -1) {
			data = new Bundle();
			data.putInt("CARD_TYPE",
					type.getValue());
			data.putLong("DATA_CONSUMED",
					weeklyconsumed);
			data.putLong("TIMESTAMP",
					environment.clock.getTimeMillis());
		}

		((CardReportSender)cardLogicListener).sendReport(data);
	}

	/**
	 * Reads the timestamp written by execute().
	 */
	@Override
	public long getLastRunTime() {
		return environment.preferences.getWeeklyDataUsageTimestamp();
	}

}
