package ch.dorlevan.meltemex.wall.persistence.entity.card;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * Detail row of a survey card, keyed by card_id.
 */
public class SurveyEntity extends Entity {

	@Column(name = "card_id", type = Column.Type.Integer, id = true)
	public static final Object CARD_ID = new Object();

	@Column(name = "survey_hash", type = Column.Type.String)
	public static final Object SURVEY_HASH = new Object();

	public SurveyEntity() {
	}

	public Integer getCardId() {
		return (Integer) get(CARD_ID);
	}

	public String getSurveyHash() {
		return (String) get(SURVEY_HASH);
	}

	public void setCardId(Integer cardId) {
		set(CARD_ID, cardId);
	}

	public void setSurveyHash(String surveyHash) {
		set(SURVEY_HASH, surveyHash);
	}
}
