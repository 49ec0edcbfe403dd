/*
 * Builds a monthly data-usage card once per billing cycle, with the cycle anchored on the
 * configured starting day at 08:00. The stored last run time is the shared reference for
 * getScheduleCalendar (next run), getBillingDate (anchor in the last run's month) and getPeriod
 * (cycle length). meetsCriteria reads the monthly limit and starting day into the dataPlan and
 * billingDay fields and rejects the event if either is null. execute(callback) then unboxes those
 * fields, so it relies on meetsCriteria having accepted first. execute(callback) measures the
 * previous cycle's traffic, stores it as a card, notifies the delegate and sends a report;
 * execute() only records the run time.
 */
package ch.dorlevan.meltemex.wall.logic.impl;

import android.os.Bundle;

import app.analytics.CommonUtils;
import app.monitor.WallManager;
import app.card.agent.CardLogic.CardLogicListener;
import app.card.agent.CardEvent;
import app.card.agent.CardAgent.TriggerKind;
import app.card.agent.CardReportSender;
import app.card.agent.EventType;
import app.card.agent.PeriodicCardLogic;

import ch.dorlevan.meltemex.wall.logic.CardType;
import ch.dorlevan.meltemex.wall.persistence.entity.card.MonthlyDataUsageEntity;
import ch.dorlevan.meltemex.wall.persistence.logic.card.MonthlyDataUsageDBLogic;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class MonthlyDataUsageCardLogic extends PeriodicCardLogic
{
	/**
	 * The only event that can trigger this card outside the periodic schedule is a newly
	 * configured data plan.
	 */
	public static final List<EventType> SUPPORTED_EVENTS = new ArrayList<EventType>(Collections.singletonList(EventType.DataPlanConfigured));

	public final MonthlyDataUsageDBLogic dbLogic;
	/**
	 * Cached copies of the config values, refreshed from configValues by getScheduleCalendar,
	 * getPeriod, meetsCriteria and getBillingDate; execute(callback) uses whatever the last of
	 * these stored.
	 */
	public Long dataPlan;
	public Integer billingDay;

	public MonthlyDataUsageCardLogic(MonthlyDataUsageDBLogic dbLogic, WallManager wallManager)
	{
		super(wallManager.components);
		this.dbLogic = dbLogic;
	}

	@Override
	public void execute()
	{
		//Only stores the last run time
		environment.preferences.setLastMonth(environment.clock.getTimeMillis());
		return;
	}

	@Override
	public boolean isAvailable()
	{
		return true;
	}

	@Override
	public long getLastRunTime()
	{
		return environment.preferences.getLastMonth();
	}

	@Override
	public Calendar getScheduleCalendar()
	{
		billingDay = environment.collectors.configValues.getStartingDay();
		long referenceTime = getLastRunTime();
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(referenceTime);

		if (billingDay != null)
		{
			// Moves to next month when the last run is past the billing day, or on that day at or
			// after 08:00. Example with billing day 15: last run on 20 March gives 15 April 08:00,
			// last run on 10 March gives 15 March 08:00. The lenient Calendar rolls a billing day
			// beyond the month's length into the next month.
			if ((cal.get(Calendar.DAY_OF_MONTH) > billingDay) || (cal.get(Calendar.DAY_OF_MONTH) == billingDay) && (cal.get(Calendar.HOUR_OF_DAY) >= 8))
				cal.add(Calendar.MONTH, 1);

			cal.set(Calendar.DAY_OF_MONTH, billingDay);
			cal.set(Calendar.HOUR_OF_DAY, 8);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
		}
		else
			cal.setTimeInMillis(Long.MAX_VALUE);

		return cal;
	}

	@Override
	public List<EventType> getTriggerEvents()
	{
		return SUPPORTED_EVENTS;
	}

	@Override
	public long getPeriod()
	{
		billingDay = environment.collectors.configValues.getStartingDay();

		if (billingDay != null)
			return CommonUtils.getPeriodLength(getBillingDate(), billingDay) * (1000L * 60L * 60L * 24L);
		else
			return Long.MAX_VALUE;
	}

	@Override
	public boolean meetsCriteria(CardEvent event, TriggerKind trigger)
	{
		dataPlan = environment.collectors.configValues.getMonthlyLimit();
		billingDay = environment.collectors.configValues.getStartingDay();

		if (billingDay == null || dataPlan == null)
			return false;

		long now = environment.clock.getTimeMillis();
		long billingDate = getBillingDate().getTimeInMillis();
		// Within one period of the anchor the card is accepted only while now is in the anchor's
		// calendar month; once more than a period has passed it is always accepted. Example with
		// billing day 15 and last run in March: on 20 March it passes, on 10 April it fails.
		if (now - billingDate <= getPeriod())
		{
			Calendar today = Calendar.getInstance();
			today.setTimeInMillis(now);
			int thisMonth = today.get(Calendar.MONTH);
			Calendar lastBilling = Calendar.getInstance();
			lastBilling.setTimeInMillis(billingDate);
			int billingDateMonth = lastBilling.get(Calendar.MONTH);
			if (thisMonth != billingDateMonth)
				return false;
		}
		return true;
	}

	@Override
	public void execute(CardLogicListener callback)
	{
		// The clock's calendar is cloned so stepping back a month does not alter the shared
		// instance. The range covers one cycle: from the period start found in the previous month
		// to one second before the same time a month later.
		Calendar cal = (Calendar) environment.clock.getCalendar().clone();
		cal.add(Calendar.MONTH, -1);
		Calendar from = CommonUtils.getPeriodStart(cal, billingDay);
		Calendar to = (Calendar) from.clone();
		to.add(Calendar.MONTH, 1);
		to.add(Calendar.SECOND, -1);
		// True for billing days 1 to 14, stored as the entity's useStart flag.
		boolean isStart = (billingDay < 15);

		Long consumed = environment.collectors.trafficStats.getTrafficBetween(from.getTime(), to.getTime());
		long startMillis = from.getTimeInMillis();
		long endMillis = to.getTimeInMillis();
		long consumedValue = consumed;
		long dataPlanValue = dataPlan;

		Integer cardId;
		// Card row creation and entity write happen under the lock on mainLogic, which the other
		// card logics also take. A negative id means no card was created and no entity is written.
		synchronized (dbLogic.mainLogic)
		{
			cardId = dbLogic.mainLogic.createCard(CardType.MonthlyDataUsage, System.currentTimeMillis());
			if (cardId > -1)
			{
				MonthlyDataUsageEntity entity = dbLogic.dao.newEntity();
				entity.setCardId(cardId);
				entity.setStart(startMillis);
				entity.setEnd(endMillis);
				entity.setUseStart(isStart);
				entity.setConsumed(consumedValue);
				entity.setDataPlan(dataPlanValue);
				dbLogic.dao.stage(entity);
				dbLogic.dao.applyPending();
			}
		}
		// The delegate is told about the new card only after the lock is released.
		if (cardId > -1)
			dbLogic.delegate.onCardAdded(cardId);

		// Extras stay null when no card was created, yet the report is still sent.
		Bundle extras = null;
		if (cardId > -1)
		{
			extras = new Bundle();
			extras.putInt("CARD_TYPE", CardType.MonthlyDataUsage.getValue());
			extras.putLong("DATA_CONSUMED", consumed);
			extras.putLong("TIMESTAMP", environment.clock.getTimeMillis());
		}
		((CardReportSender) callback).sendReport(extras);

		return;
	}

	public Calendar getBillingDate()
	{
		//Read the billing day dynamically
		this.billingDay = environment.collectors.configValues.getStartingDay();
		// Unlike getScheduleCalendar this never advances the month: it keeps the last run's month
		// and only replaces the day and time with the billing day at 08:00.
		long referenceTime = getLastRunTime();
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(referenceTime);

		if (billingDay != null)
		{
			cal.set(Calendar.DAY_OF_MONTH, billingDay);
			cal.set(Calendar.HOUR_OF_DAY, 8);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
		}
		else
			cal.setTimeInMillis(Long.MAX_VALUE);

		return cal;
	}
}
