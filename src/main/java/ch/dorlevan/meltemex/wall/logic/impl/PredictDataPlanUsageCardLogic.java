/*
 * Predicts whether data traffic will pass the configured monthly limit before the billing period
 * ends, and creates a prediction card. meetsCriteria reads the limit and the billing start day and
 * measures traffic since the period start. It then extrapolates the daily pace and leaves its
 * results in public fields. execute(delegate) persists those fields into a card entity and a
 * report, so it must follow a meetsCriteria call that set them. A day counter in preferences
 * spaces out repeated warnings, and getScheduleCalendar runs the check daily at 8:00.
 */
package ch.dorlevan.meltemex.wall.logic.impl;

import android.os.Bundle;

import app.persistence.Condition;
import app.persistence.Selection;
import app.analytics.CommonUtils;
import app.monitor.WallManager;
import app.card.agent.CardAgent;
import app.card.agent.CardEvent;
import app.card.agent.CardLogic;
import app.card.agent.CardReportSender;
import app.card.agent.EventType;
import app.card.agent.PeriodicCardLogic;
import app.killers.CardConfig;

import ch.dorlevan.meltemex.wall.logic.CardType;
import ch.dorlevan.meltemex.wall.persistence.entity.card.CardEntity;
import ch.dorlevan.meltemex.wall.persistence.entity.card.PredictDataPlanUsageEntity;
import ch.dorlevan.meltemex.wall.persistence.logic.card.MainDBLogic;
import ch.dorlevan.meltemex.wall.persistence.logic.card.PredictDataPlanUsageDBLogic;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class PredictDataPlanUsageCardLogic extends PeriodicCardLogic {

	public static final List<EventType> triggerEvents = new ArrayList<EventType>(Collections.singletonList(EventType.DataPlanConfigured));

	public final PredictDataPlanUsageDBLogic dbLogic;
	/**
	 * meetsCriteria fills these fields and execute reads them. Nothing synchronizes them between
	 * the two calls.
	 */
	public Long dataPlan = 0L;
	public Long consumed = 0L;
	/**
	 * predictionDate and goodPrediction start as null, and execute unboxes them. They must
	 * therefore be set by the full branch of meetsCriteria first.
	 */
	public Long predictionDate;
	public Boolean goodPrediction;
	public Long estimatedDay = 0L;
	public Integer billingDay;
	public Long estimatedConsumption = 0L;

	public PredictDataPlanUsageCardLogic(PredictDataPlanUsageDBLogic dbLogic, WallManager.WallComponents components) {
		super(components);
		this.dbLogic = dbLogic;
	}

	public PredictDataPlanUsageCardLogic(PredictDataPlanUsageDBLogic dbLogic, WallManager monitor) {
		this(dbLogic, monitor.components);
	}
	
	@Override
	public void execute() {
		// getLastRunTime and getScheduleCalendar read this stored run time back.
		environment.preferences.setPredictDataPlanUsageTimestamp(environment.clock.getTimeMillis());
	}
	
	@Override
	public boolean isAvailable() {
		return true;
	}

	@Override
	public long getLastRunTime() {
		return environment.preferences.getPredictDataPlanUsageTimestamp();
	}

	@Override
	public Calendar getScheduleCalendar() {
		final Calendar calendar = Calendar.getInstance();
		final long timestamp = getLastRunTime();
		calendar.setTimeInMillis(timestamp);
		
		final Integer billingDay = environment.collectors.configValues.getStartingDay();
		final Long dataPlan = environment.collectors.configValues.getMonthlyLimit();
		
		// If either the billing day or the limit is not configured, the schedule moves to
		// Long.MAX_VALUE, which keeps it beyond any real date.
		if ((billingDay != null) && (dataPlan != null)) {
			final Long consumed = getMillisSinceBillingStart();
			
			if (consumed > dataPlan) {
				// data plan exceeded: postpone by the billing day plus one month
				calendar.add(Calendar.DAY_OF_MONTH, billingDay);
				// Example: last run on March 10 with billing day 5 becomes March 15, then April
				// 15, and the lines below set it to 8:00.
				calendar.add(Calendar.MONTH, 1);
			}  
			else {
				// tomorrow at 8am
				calendar.add(Calendar.DAY_OF_MONTH, 1);
			}

			// Both branches end at exactly 8:00:00.000 on the chosen day.
			calendar.set(Calendar.HOUR_OF_DAY, 8);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);

		}
		else {
			// larger than normal date
			calendar.setTimeInMillis(Long.MAX_VALUE);
		}
		
		return calendar;
	}

	@Override
	public List<EventType> getTriggerEvents() {
		return triggerEvents;
	}

	@Override
	public long getPeriod() {
		// Long.MAX_VALUE remains the period when no billing day is configured.
		long oneDay = Long.MAX_VALUE;
		// This call also overwrites the billingDay field that meetsCriteria uses.
		billingDay = environment.collectors.configValues.getStartingDay();
		if (billingDay != null) {
			// length of the billing period as of the previous day at 8:00
			long latestTimestamp = getLastRunTime();
			final Calendar now = Calendar.getInstance();
			now.setTimeInMillis(latestTimestamp);
			now.add(Calendar.DAY_OF_MONTH, -1);
			now.set(Calendar.HOUR_OF_DAY, 8);
			now.set(Calendar.MINUTE, 0);
			now.set(Calendar.SECOND, 0);
			now.set(Calendar.MILLISECOND, 0);
			long size = CommonUtils.getPeriodLength(now, billingDay);
			// Example: a 30-day period gives 30 * 86400000 = 2592000000 ms. size is a long, so the
			// product does not overflow.
			oneDay = size * 24 * 60 * 60 * 1000;
		}
		return oneDay;
	}	
	
	@Override
	public boolean meetsCriteria(CardEvent e, CardAgent.TriggerKind kind) {
		dataPlan = environment.collectors.configValues.getMonthlyLimit();
		billingDay = environment.collectors.configValues.getStartingDay();
		consumed = getMillisSinceBillingStart();
		boolean result = false;
		// The prediction only runs when the plan is configured and the limit is not yet passed.
		// Otherwise the result is false and the stored counter is left unchanged.
		if (billingDay != null && dataPlan != null && consumed <= dataPlan) {
			
			final int displayedIn = environment.preferences.getPredictDataPlanUsageCountDays();
			int displayedPrev = displayedIn + 1;
		
			final Calendar now = environment.clock.getCalendar();
			final Calendar periodStart = CommonUtils.getPeriodStart(now, billingDay);
			
			predictionDate = periodStart.getTimeInMillis();
			final Long remaining = dataPlan - consumed;
			final int periodLength = CommonUtils.getPeriodLength(now, billingDay);
			final int elapsedDays = CommonUtils.getDaysIntoPeriod(now, billingDay);
			final int remainingDays = CommonUtils.getPeriodLength(now, billingDay) - CommonUtils.getDaysIntoPeriod(now, billingDay) + 1;
			// Because consumed <= dataPlan here, this equals dataPlan - consumed.
			final Long remainingData = Math.abs(consumed - dataPlan);
			int delta = elapsedDays - 1;
			// elapsedDays of 1 or 2 both give a divisor of 1. Example: elapsedDays 11 gives delta
			// 10, so 2000 consumed means 200 per day.
			if (delta == 0) delta = 1; // prevent divide by 0
			final float consumedPerDay = (float) consumed / delta;
			final float remainingPerDay = (float) remainingData / remainingDays;
			int displayIn = 7;
			
			// Example: 2000 consumed at 200 per day with 20 days left gives 2000 + 4000 = 6000.
			estimatedConsumption = (long) (consumed + consumedPerDay * remainingDays);

			goodPrediction = consumedPerDay <= remainingPerDay || remaining <= remainingPerDay;
			if (!goodPrediction) {

				float percentExceeded = 100 * (remainingPerDay > 0 ? (consumedPerDay - remainingPerDay) / remainingPerDay : 0);
				// Each 16.67% over the allowed daily pace removes one day of waiting. Example:
				// 3000 left over 20 days allows 150 per day; a pace of 210 is 40% over, ceil(2.4)
				// = 3, so displayIn is 4. At about 117% over or more, displayIn is 0 or less and
				// the card is due at once.
				displayIn = 7 - (int)Math.ceil(percentExceeded/16.666666f);

				if (displayedPrev >= displayIn) {
					result = true;
					
					// Example: (5000 - 2000) / 210 = 14.28, truncated to 14, then 14 + 11 - 1 = 24
					// days after the period start. Results past the period are clamped to its last
					// day.
					int predictedExceedDay = (int)((dataPlan - consumed) / consumedPerDay) + elapsedDays - 1;
					if (predictedExceedDay >= periodLength) {
						predictedExceedDay = periodLength - 1;
					}
					periodStart.add(Calendar.DAY_OF_YEAR, predictedExceedDay);

					estimatedDay = periodStart.getTimeInMillis();
					displayedPrev = 0;
				}
			}
			else {
				if (estimatedConsumption <= dataPlan) {
					// When the pace is fine, a card is shown only if the latest card of this type
					// in the current period recorded a bad prediction.
					result = estimatedCardExists(predictionDate, now.getTimeInMillis());
				}
				displayedPrev = 0;
			}
			environment.preferences.setPredictDataPlanUsageCountDays(displayedPrev);
		}
		return result;
	}

	/**
	 * Returns the traffic between the billing period start and now, or 0 when the billing day or
	 * the limit is missing.
	 */
	public long getMillisSinceBillingStart() {
		long millis = 0;
		final Integer billingDay = environment.collectors.configValues.getStartingDay();
		final Long dataPlan = environment.collectors.configValues.getMonthlyLimit();
		if (billingDay != null && dataPlan != null) {
			final Calendar now = environment.clock.getCalendar();
			final Date today = now.getTime();
			final Date start = CommonUtils.getPeriodStart(now, billingDay).getTime();
			millis = environment.collectors.trafficStats.getTrafficBetween(start, today);
		}
		
		return millis;
	}

	private boolean estimatedCardExists(long start, long end) {
		boolean result = false;
		final MainDBLogic mainLogic = dbLogic.mainLogic;
		final CardType cardType = CardType.PredictDataPlanUsage;
		final List<CardEntity> list;
		// A hidden card type in a configuration with version > 0 counts as having no earlier
		// cards.
		if (CardConfig.getInstance().version > 0 && CardConfig.getInstance().getState(cardType) == CardConfig.CardState.hidden) {
			list = new ArrayList<CardEntity>();
		}
		else {
			// cards of this type created between start and end
			final Selection selection = new Selection();
			final Condition<CardEntity> condition = mainLogic.cardDao.query();
			selection.andClauses.add(condition.equalTo(CardEntity.TYPE, cardType.getValue()));
			selection.andClauses.add(condition.greaterOrEqual(CardEntity.TIMESTAMP, start));
			selection.andClauses.add(condition.lessOrEqual(CardEntity.TIMESTAMP, end));
			list = mainLogic.cardDao.select(selection);
		}
		if (list.size() > 0) {
			// The check uses the last card that select returns.
			final PredictDataPlanUsageEntity entity = dbLogic.createEntity(list.get(list.size() - 1).getCardId());
			if (entity != null) result = !entity.getIsGoodPrediction();
		}
		return result;
	}


	@Override
	public void execute(CardLogic.CardLogicListener delegate) {
		// These unboxing reads need the values that meetsCriteria set.
		final long start = predictionDate;
		final long consumedValue = consumed;
		final long dataPlanValue = dataPlan;
		final boolean isGoodPrediction = goodPrediction;
		final long estimatedDayValue = estimatedDay;
		final long estimatedConsumptionValue = estimatedConsumption;
		final long timestamp = environment.clock.getTimeMillis();
		final CardType cardType = CardType.PredictDataPlanUsage;
		final Integer cardId;
		// The card row and its detail entity are both written under the lock. The delegate is
		// notified after the lock is released.
		synchronized (dbLogic.mainLogic) {
			cardId = dbLogic.mainLogic.createCard(cardType, timestamp);
			if (cardId > -1) {
				final PredictDataPlanUsageEntity entity = dbLogic.dao.newEntity();
				entity.setCardId(cardId);
				entity.setStart(start);
				entity.setConsumed(consumedValue);
				entity.setDataPlan(dataPlanValue);
				entity.setIsGoodPrediction(isGoodPrediction);
				entity.setEstimatedDay(estimatedDayValue);
				entity.setEstimatedConsumption(estimatedConsumptionValue);
				dbLogic.dao.stage(entity);
				dbLogic.dao.applyPending();
			}
		}
		if (cardId > -1) {
			dbLogic.delegate.onCardAdded(cardId);
		}
		Bundle bundle = null;
		if (cardId > -1) {
			bundle = new Bundle();
			bundle.putInt("CARD_TYPE", cardType.getValue());
			bundle.putLong("TIMESTAMP", environment.clock.getTimeMillis());
			bundle.putBoolean("IS_GOOD", (boolean) goodPrediction);
			if (!goodPrediction) {
				// Example: estimatedConsumption 6000 with dataPlan 5000 gives (1.2 - 1) * 100 =
				// 20. The values come from the fields, not the local copies.
				final long percentExceeded = Math.round((((float) estimatedConsumption / (float) dataPlan) - 1) * 100);
				bundle.putLong("DATA_PERCENT_EXCEEDED", percentExceeded);
			}
		}
		((CardReportSender)delegate).sendReport(bundle);
	}	

}
