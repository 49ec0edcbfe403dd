/*
 * Creates a survey card when a NewSurvey event carries a SURVEY_CODE extra. meetsCriteria stores
 * the code in the surveyCode field. execute saves that code as the survey hash of a new entity
 * linked to the card, then notifies the delegate and sends a report.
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
import ch.dorlevan.meltemex.wall.persistence.entity.card.SurveyEntity;
import ch.dorlevan.meltemex.wall.persistence.logic.card.SurveyDBLogic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SurveyCardLogic extends EventCardLogic {
	
	public static final List<EventType> triggerEvents = new ArrayList<EventType>(Collections.singletonList(EventType.NewSurvey));

	public final SurveyDBLogic dbLogic;
	/**
	 * meetsCriteria sets this field and execute reads it. A later matching event overwrites it.
	 */
	public String surveyCode;
	public final WallManager.WallComponents context;
	
	public SurveyCardLogic(SurveyDBLogic dbLogic, WallManager manager) {
		this.dbLogic = dbLogic;
		context = manager.components;
	}
	
	@Override
	public boolean isAvailable() {
		return true;
	}

	@Override
	public List<EventType> getEventTypes() {
		return triggerEvents;
	}

	@Override
	public boolean meetsCriteria(CardEvent e, CardAgent.TriggerKind kind) {
		if(e.type == EventType.NewSurvey) {
			Bundle extras = e.extras;
			if(null != extras) {
				// A key that is present with a null value still yields false.
				if(extras.containsKey("SURVEY_CODE")) {
					surveyCode = extras.getString("SURVEY_CODE");
					return (null != surveyCode);
				}
			}
		}
		return false;
	}

	@Override
	public void execute(CardLogic.CardLogicListener delegate) {
		// The code is copied before taking the lock, so the entity stores the value as it was when
		// execute started.
		final String surveyHash = surveyCode;
		final CardType cardType = CardType.Survey;
		final Integer cardId;
		synchronized (dbLogic.mainLogic) {
			cardId = dbLogic.mainLogic.createCard(cardType, System.currentTimeMillis());
			if (cardId > -1) {
				final SurveyEntity entity = dbLogic.dao.newEntity();
				entity.setCardId(cardId);
				entity.setSurveyHash(surveyHash);
				// The entity is staged and applied inside the lock, together with the card row it
				// belongs to.
				dbLogic.dao.stage(entity);
				dbLogic.dao.applyPending();
			}
		}
		if (cardId > -1) {
			dbLogic.delegate.onCardAdded(cardId);
		}
		Bundle bundle = null;
		// The bundle stays null when no card was created, and that null is still sent.
		if (cardId > -1) {
			bundle = new Bundle();
			bundle.putInt("CARD_TYPE", cardType.getValue());
			bundle.putLong("TIMESTAMP", context.clock.getTimeMillis());
		}
		((CardReportSender)delegate).sendReport(bundle);
	}

}
