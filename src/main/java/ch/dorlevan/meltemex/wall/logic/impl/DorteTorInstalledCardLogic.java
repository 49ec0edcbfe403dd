/*
 * Creates a DorteTorInstalled card when a package-installed or detection event names a package in
 * the scheduler's killer list. meetsCriteria filters the incoming events. execute(delegate)
 * creates the card while holding the main logic lock, notifies the delegate and sends a report
 * bundle. The no-argument execute writes the run time to shared preferences under
 * "killers_events_timestamp". getLastRunTime reads that key back, and getScheduleCalendar places
 * the next run two minutes after it.
 */
package ch.dorlevan.meltemex.wall.logic.impl;

import android.content.SharedPreferences;
import android.os.Bundle;

import app.monitor.WallManager;
import app.card.agent.CardAgent;
import app.card.agent.CardEvent;
import app.card.agent.CardLogic;
import app.card.agent.CardReportSender;
import app.card.agent.EventType;
import app.card.agent.PeriodicEventCardLogic;
import app.killers.InstalledAppsTracker;
import app.killers.DorteTorScheduler;
import app.storage.PreferencesSettingsStore;

import ch.dorlevan.meltemex.wall.logic.CardType;
import ch.dorlevan.meltemex.wall.persistence.logic.card.DorteTorInstalledDBLogic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class DorteTorInstalledCardLogic extends PeriodicEventCardLogic {
	
	/**
	 * getEventTypes returns this list, while getTriggerEvents returns the empty noEvents list.
	 */
	public static final List<EventType> triggerEvents = new ArrayList<EventType>(Arrays.asList(EventType.PackageInstalled, EventType.DorteTorDetected));
	public static final List<EventType> noEvents = new ArrayList<EventType>();

	public final DorteTorInstalledDBLogic dbLogic;
	public final DorteTorScheduler killerDetector;

	public DorteTorInstalledCardLogic(
			DorteTorInstalledDBLogic dbLogic,
			WallManager.WallComponents baseEnvironment,
			InstalledAppsTracker observer,
			DorteTorScheduler killerDetector) {
		super(baseEnvironment);
		this.dbLogic = dbLogic;
		this.killerDetector = killerDetector;
	}

	public DorteTorInstalledCardLogic(DorteTorInstalledDBLogic dbLogic, WallManager manager) {
		this(dbLogic, manager.components, manager.settingsObserver, manager.killerManager);
	}

	@Override
	public boolean isAvailable() {
		return true;
	}
	
	@Override
	public long getPeriod() {
		// 2 * 60 * 1000 = 120000 ms, which is two minutes. getScheduleCalendar adds the same
		// offset.
		return 2 * 60 * 1000;
	}
	
	@Override
	public void execute() {
		final long timestamp = environment.clock.getTimeMillis();
		// The cast reaches the raw SharedPreferences, so any other store implementation throws
		// ClassCastException here. commit writes synchronously, so the timestamp is stored before
		// the method returns.
		SharedPreferences.Editor editor = ((PreferencesSettingsStore) environment.preferences).preferences.edit();
		editor.putLong("killers_events_timestamp", timestamp);
		editor.commit();
	}

	@Override
	public long getLastRunTime() {
		// -1 means no run has been stored yet.
		long timestamp = ((PreferencesSettingsStore) environment.preferences).getLong("killers_events_timestamp", -1L);
		return timestamp;
	}

	@Override
	public Calendar getScheduleCalendar() {
		long timestamp = ((PreferencesSettingsStore) environment.preferences).getLong("killers_events_timestamp", -1L);
		final Calendar calendar = Calendar.getInstance();
		// With no stored run, -1 + 120000 gives 119999 ms after the epoch, so the scheduled time
		// is already in the past.
		calendar.setTimeInMillis(timestamp + 2 * 60 * 1000);
		
		return calendar;
	}	
	
	@Override
	public List<EventType> getEventTypes() {
		return triggerEvents;
	}

	@Override
	public List<EventType> getTriggerEvents() {
		return noEvents;
	}

	@Override
	public boolean meetsCriteria(CardEvent e, CardAgent.TriggerKind kind) {
		// Only EVENT triggers can qualify; every other trigger kind falls through to false.
		if (CardAgent.TriggerKind.EVENT == kind) {
			if (e.type == EventType.PackageInstalled || e.type == EventType.DorteTorDetected) {
				final String packageName = e.extras.getString("PACKAGE_NAME");
				// The null check covers events that carry no PACKAGE_NAME extra, so the list
				// lookup only runs with a real name.
				if (packageName != null && killerDetector.killerPackages.contains(packageName)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void execute(CardLogic.CardLogicListener delegate) {
		final CardType cardType = CardType.DorteTorInstalled;
		final Integer cardId;
		// Creating the card and notifying the delegate both happen under the shared mainLogic
		// lock, so card logics that lock the same object run one at a time.
		synchronized (dbLogic.mainLogic) {
			cardId = dbLogic.mainLogic.createCard(cardType, System.currentTimeMillis());
			if (cardId > -1) {
				dbLogic.delegate.onCardAdded(cardId);
			}
		}
		// The bundle stays null when createCard returns -1 or lower, and that null is still passed
		// to sendReport.
		Bundle bundle = null;
		if (cardId > -1) {
			dbLogic.mainLogic.getCard(cardId);
			bundle = new Bundle();
			bundle.putInt("CARD_TYPE", cardType.getValue());
			bundle.putLong("TIMESTAMP", environment.clock.getTimeMillis());
		}
		((CardReportSender)delegate).sendReport(bundle);
	}

}
