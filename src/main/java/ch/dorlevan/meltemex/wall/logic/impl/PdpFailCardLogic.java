/*
 * Turns each PDPFail event into a stored card with the failure reason and foreground process.
 * Accepting an event in meetsCriteria saves its extras in pendingExtras, which execute later
 * reads, so the two must run in that order. execute creates the card dated with the event's
 * timestamp, or with the current time if absent, and writes the entity under the mainLogic lock.
 * No report is sent, and isAvailable returns false.
 */
package ch.dorlevan.meltemex.wall.logic.impl;

import android.os.Bundle;

import app.monitor.WallManager.WallComponents;
import app.card.agent.CardLogic.CardLogicListener;
import app.card.agent.CardEvent;
import app.card.agent.CardAgent.TriggerKind;
import app.card.agent.EventCardLogic;
import app.card.agent.EventType;

import ch.dorlevan.meltemex.wall.logic.CardType;
import ch.dorlevan.meltemex.wall.persistence.entity.card.PdpFailEntity;
import ch.dorlevan.meltemex.wall.persistence.logic.card.PdpFailDBLogic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PdpFailCardLogic extends EventCardLogic
{
	public static final List<EventType> SUPPORTED_EVENTS = new ArrayList<>(Arrays.asList(EventType.PDPFail));
	public final PdpFailDBLogic dbLogic;
	public final WallComponents cardHost;
	public Bundle pendingExtras;

	public PdpFailCardLogic(PdpFailDBLogic dbLogic, WallComponents cardHost)
	{
		this.dbLogic = dbLogic;
		this.cardHost = cardHost;
	}

	@Override
	public List<EventType> getEventTypes()
	{
		return SUPPORTED_EVENTS;
	}

	@Override
	public boolean meetsCriteria(CardEvent event, TriggerKind trigger)
	{
		if (event.type == EventType.PDPFail)
		{
			// A later PDPFail event replaces these extras if it arrives before execute runs.
			pendingExtras = event.extras;
			return true;
		}

		return false;
	}

	@Override
	public void execute(CardLogicListener callback)
	{
		String reason = pendingExtras.getString("REASON");
		String processName = pendingExtras.getString("FG_PROCESS");
		// The current clock time is only a fallback; EVENT_TIMESTAMP in the extras takes
		// precedence for dating the card.
		long eventTimestamp = cardHost.clock.getTimeMillis();

		if (pendingExtras.containsKey("EVENT_TIMESTAMP"))
			eventTimestamp = pendingExtras.getLong("EVENT_TIMESTAMP");

		Integer cardId;
		// Creation and entity write are grouped under the shared mainLogic lock; a failed creation
		// returns a negative id and writes nothing.
		synchronized (dbLogic.mainLogic)
		{
			cardId = dbLogic.mainLogic.createCard(CardType.PdpFail, eventTimestamp);
			if (cardId > -1)
			{
				PdpFailEntity entity = dbLogic.dao.newEntity();
				entity.setCardId(cardId);
				entity.setReason(reason);
				entity.setProcess(processName);
				dbLogic.dao.stage(entity);
				dbLogic.dao.applyPending();
			}
		}
		// Listeners learn of the card only once it is fully stored and the lock is free.
		if (cardId > -1)
			dbLogic.delegate.onCardAdded(cardId);
	}

	@Override
	public boolean isAvailable()
	{
		return false;
	}
}
