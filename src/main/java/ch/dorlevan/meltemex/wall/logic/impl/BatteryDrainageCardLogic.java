/*
 * Records a battery drainage event as a card and reports it. meetsCriteria accepts only
 * BatteryDrainage events and keeps their extras in eventBundle. execute must run after that,
 * because it reads the start level, end level and drainage period from the kept bundle. The card
 * row and its detail entity are written together under the shared mainLogic lock. Afterwards the
 * delegate is notified and a report is sent through the listener.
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

import ch.dorlevan.meltemex.wall.logic.CardType;
import ch.dorlevan.meltemex.wall.persistence.entity.card.BatteryDrainageEntity;
import ch.dorlevan.meltemex.wall.persistence.logic.card.BatteryDrainageDBLogic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BatteryDrainageCardLogic extends EventCardLogic {

	public final BatteryDrainageDBLogic dbLogic;
	public final WallManager.WallComponents appContext;
	
	public static final List<EventType> eventTypes = new ArrayList<EventType>(Collections.singletonList(EventType.BatteryDrainage));
	
	/**
	 * Set by meetsCriteria and read by execute. It holds the extras of the most recent accepted
	 * event only.
	 */
	public Bundle eventBundle;

	public BatteryDrainageCardLogic(BatteryDrainageDBLogic dbLogic, WallManager context) {
		this.dbLogic = dbLogic;
		this.appContext = context.components;
	}

	@Override
	public List<EventType> getEventTypes() {
		return eventTypes;
	}

	@Override
	public boolean meetsCriteria(CardEvent lastCardEvent, CardAgent.TriggerKind kind) {
		
		if (lastCardEvent.type == EventType.BatteryDrainage) {
			
			eventBundle = lastCardEvent.extras;
			return true;
		}
		
		return false;
	}

	@Override
	public void execute(CardLogic.CardLogicListener listener) {
		
		// Bundle.getInt returns 0 for a missing key, so absent levels or period are stored as 0
		// rather than failing.
		int startBatteryLevel = eventBundle.getInt("INIT_BATTERY_LEVEL");
		int endBatteryLevel = eventBundle.getInt("FINAL_BATTERY_LEVEL");
		int drainageTime = eventBundle.getInt("DRAINAGE_PERIOD");
		
		// The card is dated with the event's own EVENT_TIMESTAMP when present; otherwise it uses
		// the clock's current time.
		long timestamp = appContext.clock.getTimeMillis();
		
		if(eventBundle.containsKey("EVENT_TIMESTAMP"))
			timestamp = eventBundle.getLong("EVENT_TIMESTAMP");
		
		Integer cardId;
		synchronized (dbLogic.mainLogic) {
			cardId = dbLogic.mainLogic.createCard(CardType.BatteryDrainage, timestamp);
			if (cardId > -1) {
				BatteryDrainageEntity entity = dbLogic.dao.newEntity();
				entity.setCardId(cardId);
				entity.setInitBattery(startBatteryLevel);
				entity.setEndBattery(endBatteryLevel);
				entity.setPeriod(drainageTime);
				dbLogic.dao.stage(entity);
				dbLogic.dao.applyPending();
			}
		}
		if (cardId > -1) {
			dbLogic.delegate.onCardAdded(cardId);
		}
		
		// A failed creation sends a null report. TIMESTAMP here is taken from the clock at report
		// time, not from the card's stored timestamp.
		Bundle extras = null;
		
		if(cardId > -1) {
			
			extras = new Bundle();
			extras.putInt("CARD_TYPE", CardType.BatteryDrainage.getValue());
			extras.putInt("DRAINAGE_PERIOD", drainageTime);
			extras.putLong("TIMESTAMP", appContext.clock.getTimeMillis());
		}
		
		// The listener must implement CardReportSender, or this cast throws ClassCastException.
		CardReportSender reportSender = (CardReportSender)listener;
		reportSender.sendReport(extras);
	}

	@Override
	public boolean isAvailable() {
		return true;
	}
}
