/*
 * Turns each PDPDrop event into a stored card with the drop reason and foreground process.
 * meetsCriteria keeps the event's extras in pendingExtras and accepts. execute reads the reason,
 * the process and an optional event timestamp from those extras, then writes the card and entity
 * under the mainLogic lock. execute therefore depends on meetsCriteria running first, since
 * pendingExtras starts null. No report is sent, and isAvailable returns false.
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
import ch.dorlevan.meltemex.wall.persistence.entity.card.PdpDropEntity;
import ch.dorlevan.meltemex.wall.persistence.logic.card.PdpDropDBLogic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PdpDropCardLogic extends EventCardLogic
{
	public static final List<EventType> SUPPORTED_EVENTS = new ArrayList<>(Arrays.asList(EventType.PDPDrop));
	public final PdpDropDBLogic dbLogic;
	public final WallComponents cardHost;
	public Bundle pendingExtras;

	public PdpDropCardLogic(PdpDropDBLogic dbLogic, WallComponents cardHost)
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
		if (event.type == EventType.PDPDrop)
		{
			// Only the latest event's extras are kept; a second drop before execute overwrites the
			// first.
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
		// The card is dated with the event's own timestamp when present, and with the current
		// clock time otherwise.
		long eventTimestamp = cardHost.clock.getTimeMillis();

		if (pendingExtras.containsKey("EVENT_TIMESTAMP"))
			eventTimestamp = pendingExtras.getLong("EVENT_TIMESTAMP");

		Integer cardId;
		// Card row and entity are written under the lock shared with the other card logics; a
		// negative id skips the entity.
		synchronized (dbLogic.mainLogic)
		{
			cardId = dbLogic.mainLogic.createCard(CardType.PdpDrop, eventTimestamp);
			if (cardId > -1)
			{
				PdpDropEntity entity = dbLogic.dao.newEntity();
				entity.setCardId(cardId);
				entity.setReason(reason);
				entity.setProcess(processName);
				dbLogic.dao.stage(entity);
				dbLogic.dao.applyPending();
			}
		}
		// The delegate is notified after the lock is released.
		if (cardId > -1)
			dbLogic.delegate.onCardAdded(cardId);
	}

	@Override
	public boolean isAvailable()
	{
		return false;
	}
}
