package ch.dorlevan.meltemex.wall.report;

import ch.dorlevan.meltemex.wall.logic.CardType;

public class ConnectivityTestSuggestionNoConnectivityCardItem extends CardItem {

    public ConnectivityTestSuggestionNoConnectivityCardItem(final int cardId, final long createdAt) {
        super(cardId, createdAt);
    }

    @Override
    public CardType getType() {
        return CardType.SuggestConnectivityTestNoConnectivity;
    }

}
