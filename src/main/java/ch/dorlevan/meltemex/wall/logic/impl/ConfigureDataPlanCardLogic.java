/*
 * Reacts to data plan configuration and SIM changes. meetsCriteria records the event type and
 * extras in lastEvent and eventBundle, and execute acts on them, so the two must be called in that
 * order. A configured plan counts only when both the monthly limit and the starting day are set;
 * execute then only migrates existing cards. A SIM change is detected by comparing CURR_IMSI with
 * the last IMSI kept in preferences; execute then migrates cards and creates a ConfigureDataPlan
 * card holding the new IMSI.
 */
package ch.dorlevan.meltemex.wall.logic.impl;

import android.os.Bundle;

import app.monitor.WallManager;
import app.card.agent.CardAgent;
import app.card.agent.CardEvent;
import app.card.agent.CardLogic;
import app.card.agent.EventCardLogic;
import app.card.agent.EventType;

import ch.dorlevan.meltemex.wall.logic.CardType;
import ch.dorlevan.meltemex.wall.persistence.entity.card.ConfigureDataPlanEntity;
import ch.dorlevan.meltemex.wall.persistence.logic.card.ConfigureDataPlanDBLogic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConfigureDataPlanCardLogic extends EventCardLogic {

	public final ConfigureDataPlanDBLogic dbLogic;
	public final WallManager.WallComponents appContext;
	
	public Bundle eventBundle = null;
	
	/**
	 * Set on every non-null event, even one that then fails the criteria, so execute follows the
	 * most recent event checked.
	 */
	public EventType lastEvent;
	
	public static final List<EventType> eventTypes = new ArrayList<EventType>(Arrays.asList(EventType.SimCardChanged, 
				EventType.DataPlanConfigured));

	public ConfigureDataPlanCardLogic(ConfigureDataPlanDBLogic dbLogic, WallManager context) {
		this.dbLogic = dbLogic;
		this.appContext = context.components;
	}
	
	@Override
	public List<EventType> getEventTypes() {
		return eventTypes;
	}

	@Override
	public boolean meetsCriteria(CardEvent lastCardEvent, CardAgent.TriggerKind kind) {

		if (lastCardEvent == null)
			return false;
		
		lastEvent = lastCardEvent.type;
		
		eventBundle = lastCardEvent.extras;
		
		switch(lastCardEvent.type) {
			case DataPlanConfigured:
				Long dataLimit = appContext.collectors.configValues.getMonthlyLimit();
				Integer billingDay = appContext.collectors.configValues.getStartingDay();
				// Both values must be non-null; a limit without a billing day, or the reverse,
				// does not qualify.
				if (dataLimit != null && billingDay != null) {
					return true;
				}
				break;
				
			case SimCardChanged:
				
				if(eventBundle != null) {
					
					String newIMSI = eventBundle.getString("CURR_IMSI");
					
					if(newIMSI != null) {
						
						String savedIMSI = appContext.preferences.getLastImsi();
						
						// The first IMSI ever seen is only saved, so the first SIM report never
						// produces a card.
						if(savedIMSI == null) {
							
							appContext.preferences.setLastImsi(newIMSI);
						}
						else {

							// A different IMSI is saved before returning true. Checking the same
							// event again therefore compares equal and returns false.
							if(!newIMSI.equals(savedIMSI)) {
								
								appContext.preferences.setLastImsi(newIMSI);
								return true;
							}
						}
					}
				}
				
				break;
			default:
				break;
		}
		
		return false;
	}

	@Override
	public void execute(CardLogic.CardLogicListener listener) {
		switch(lastEvent) {
			case DataPlanConfigured:
				// For a configured plan, no new card is created; existing cards are only migrated.
				dbLogic.migrateCards();
				break;
				
			case SimCardChanged:
				if(eventBundle != null) {
					
					String currentImsi = eventBundle.getString("CURR_IMSI");
					
					if(currentImsi != null) {

						Integer cardId;
						// Migration, card creation and the IMSI entity are all written under the
						// shared mainLogic lock, so they happen as one step relative to other
						// logics that lock the same object.
						synchronized (dbLogic.mainLogic) {
							dbLogic.migrateCards();
							cardId = dbLogic.mainLogic.createCard(CardType.ConfigureDataPlan, System.currentTimeMillis());
							if (cardId > -1) {
								ConfigureDataPlanEntity entity = dbLogic.dao.newEntity();
								entity.setCardId(cardId);
								entity.setIMSI(currentImsi);
								dbLogic.dao.stage(entity);
								dbLogic.dao.applyPending();
							}
						}
						if (cardId > -1) {
							dbLogic.delegate.onCardAdded(cardId);
						}
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	public boolean isAvailable() {
		return false;
	}
}
