/*
 * Report item for a survey card that carries a survey hash string as passed; getType returns
 * Survey, and the hash plays no part in equals.
 */
package ch.dorlevan.meltemex.wall.report;

import ch.dorlevan.meltemex.wall.logic.CardType;

public class SurveyItem extends CardItem {
    public final String surveyHash;

    public SurveyItem(final int cardId, final long createdAt, final String surveyHash) {
        super(cardId, createdAt);
        this.surveyHash = surveyHash;
    }

    @Override
    public CardType getType() {
        return CardType.Survey;
    }

    public String getSurveyHash() {
        return surveyHash;
    }
}
