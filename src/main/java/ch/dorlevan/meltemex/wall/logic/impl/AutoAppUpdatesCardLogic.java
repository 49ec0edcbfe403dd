/*
 * Decides when to post a card about apps being updated in the background by the store app. It
 * tracks when that app leaves the foreground and how much traffic it had used by then. A later
 * package update that comes long enough after that moment, with enough extra store traffic, shows
 * a card. ForegroundProcessChanged events keep a flag and preference baselines current.
 * PackageUpdated events compare today's store traffic against those baselines, and hasCardToday
 * limits the card to one per calendar day. execute stores the card and sends a report through the
 * listener.
 */
package ch.dorlevan.meltemex.wall.logic.impl;

import android.os.Bundle;

import app.monitor.WallManager;
import app.card.agent.CardAgent;
import app.card.agent.CardEvent;
import app.card.agent.CardLogic;
import app.card.agent.CardReportSender;
import app.card.agent.EventCardLogic;
import app.card.agent.EventType;
import app.sdk.main.monitor.counters.AppTrafficItem;

import ch.dorlevan.meltemex.wall.logic.CardType;
import ch.dorlevan.meltemex.wall.persistence.entity.card.CardEntity;
import ch.dorlevan.meltemex.wall.persistence.logic.card.AutoAppUpdatesDBLogic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AutoAppUpdatesCardLogic extends EventCardLogic {

	public final AutoAppUpdatesDBLogic dbLogic;
	public final WallManager.WallComponents appContext;
	
	public static final List<EventType> eventTypes = new ArrayList<EventType>(Arrays.asList(EventType.PackageUpdated,
				EventType.ForegroundProcessChanged));
	
	/**
	 * These packages never trigger the card when they themselves are updated.
	 */
	public final List<String> ignoredPackages = new ArrayList<String>(Arrays.asList(
		"com.android.vending", "com.google.android.gms", "com.google.android.instantapps.supervisor"
	));
	
	/**
	 * Carries state between events: it is true from the moment the store package enters the
	 * foreground until the next foreground change to any other package.
	 */
	public boolean vendingForeground = false;

	public AutoAppUpdatesCardLogic(AutoAppUpdatesDBLogic dbLogic, WallManager.WallComponents wallComponents, WallManager.WallLogger wallLogger) {
		this.dbLogic = dbLogic;
		this.appContext = wallComponents;
	}
	
	public AutoAppUpdatesCardLogic(AutoAppUpdatesDBLogic dbLogic, WallManager context) {
		this(dbLogic, context.components, context.logger);
	}

	@Override
	public List<EventType> getEventTypes() {
		return eventTypes;
	}

	@Override
	public boolean meetsCriteria(CardEvent lastCardEvent, CardAgent.TriggerKind kind) {
		
		// The package name is read from the event extras before the type checks, so every event
		// passed in must carry a non-null extras bundle.
		String packageName = lastCardEvent.extras.getString("PACKAGE_NAME");
		
		if(lastCardEvent.type == EventType.ForegroundProcessChanged) {
			
			if("com.android.vending".equals(packageName)) {
				vendingForeground = true;
			}
			else {
				// Leaving the store after it was in the foreground records two values: the time,
				// and the store's traffic for the current day. Together they form the baseline for
				// the next PackageUpdated check.
				if(vendingForeground) {
					Long now = appContext.clock.getTimeMillis();
					appContext.preferences.setLastForegroundPlayStoreTimestamp(now);
					
					Date date = new Date(now);
					AppTrafficItem usageRecord = appContext.collectors.trafficStats.getAppTrafficByPackage(date, date, "com.android.vending");
					
					if(usageRecord != null) {
						
						long usage = usageRecord.getBytes();
						appContext.preferences.setLastBackgroundBytesForPlayStore(usage);
					}
				}
				vendingForeground = false;
			}
		}
		else if(lastCardEvent.type == EventType.PackageUpdated) {
			
			// Updates that happen while the store is in the foreground are skipped, so only
			// updates with the store not on screen count.
			if(!ignoredPackages.contains(packageName) && !vendingForeground) {
				
				Date date = new Date(appContext.clock.getTimeMillis());
				AppTrafficItem usageRecord = appContext.collectors.trafficStats.getAppTrafficByPackage(date, date, "com.android.vending");
				
				if(usageRecord != null) {
					long currentVendingUsage = usageRecord.getBytes();
					long now = appContext.clock.getTimeMillis();
					long last = appContext.preferences.getLastForegroundPlayStoreTimestamp();
					long lastVendingUsage = appContext.preferences.getLastBackgroundBytesForPlayStore();
					Calendar calendar = appContext.clock.getCalendar();
					// The same Calendar is reused: first it is set to now to read the year and day
					// of year, then to the stored timestamp. The current day must be read before
					// the second setTimeInMillis call.
					calendar.setTimeInMillis(now);
					int nowYear = calendar.get(Calendar.YEAR);
					int nowDay = calendar.get(Calendar.DAY_OF_YEAR);
					
					calendar.setTimeInMillis(last);
					int lastYear = calendar.get(Calendar.YEAR);
					int lastDay = calendar.get(Calendar.DAY_OF_YEAR);
					
					// Reset the stored usage when the check is done on a new day
					if(nowYear != lastYear || nowDay != lastDay) {
						appContext.preferences.setLastBackgroundBytesForPlayStore(0L);
						lastVendingUsage = 0L;
					}
					
					// First time that the card logic is checked
					if(last == 0L) {
						if(currentVendingUsage > 1048576) { // 1 MB
							if(!hasCardToday())
								return true;
						}
					}
					else {
						long updateSpanThreshold = 1200000; // 20 minutes
						// Worked example: the store left the foreground at 10:00 with 5,000,000
						// bytes, and an update arrives at 10:30 with 6,200,000 bytes. The
						// increment is 1,200,000, which is above 1,048,576, and 30 minutes is
						// above the 1,200,000 ms (20 minute) threshold, so the card is allowed
						// unless one already exists today.
						long vendingUsageIncrement = Math.abs(currentVendingUsage - lastVendingUsage);
						
						if(Math.abs(now - last) > updateSpanThreshold && vendingUsageIncrement > 1048576) // 1 MB
						{
							if(!hasCardToday())
								return true;
						}
					}
				}
			}
		}
		
		return false;
	}

	@Override
	public void execute(CardLogic.CardLogicListener listener) {
		// The card row is created under the shared mainLogic lock. This card type has no detail
		// entity.
		Integer cardId;
		synchronized (dbLogic.mainLogic) {
			cardId = dbLogic.mainLogic.createCard(CardType.AutoAppUpdates, System.currentTimeMillis());
		}
		if (cardId > -1) {
			dbLogic.delegate.onCardAdded(cardId);
		}
		
		// A report is sent even when creation failed, with null extras in that case. The listener
		// must be a CardReportSender, or the cast throws ClassCastException.
		Bundle extras = null;
		
		if(cardId > -1) {
			
			CardEntity card = dbLogic.mainLogic.getCard(cardId);
			
			extras = new Bundle();
			extras.putInt("CARD_TYPE", CardType.AutoAppUpdates.getValue());
			// TIMESTAMP is the creation time stored on the card, read back from the database.
			extras.putLong("TIMESTAMP", card.getTimestamp());
		}
		
		CardReportSender reportSender = (CardReportSender)listener;
		reportSender.sendReport(extras);
	}
	
	/**
	 * Returns true if any stored AutoAppUpdates card falls on the same year, month and day of
	 * month as the clock's current time, each read from the clock's calendar. If no such cards
	 * exist, it returns false without reading the clock.
	 */
	public final boolean hasCardToday() {
		List<CardEntity> autoUpdateCards = dbLogic.mainLogic.getCardsOfType(CardType.AutoAppUpdates);
		
		if(!autoUpdateCards.isEmpty()) {
		
			Date date = new Date(appContext.clock.getTimeMillis());
			Calendar calendarToday = appContext.clock.getCalendar();
			calendarToday.setTime(date);
			
			for(CardEntity card : autoUpdateCards) {
				date = new Date(card.getTimestamp());
				Calendar calendarCard = appContext.clock.getCalendar();
				calendarCard.setTime(date);
				
				if(calendarCard.get(Calendar.YEAR) == calendarToday.get(Calendar.YEAR) &&
					calendarCard.get(Calendar.MONTH) == calendarToday.get(Calendar.MONTH) &&
					calendarCard.get(Calendar.DAY_OF_MONTH) == calendarToday.get(Calendar.DAY_OF_MONTH)) {
					
					return true;
				}
			}
		}
		
		return false;
	}

	@Override
	public boolean isAvailable() {
		return true;
	}
}
