package ch.dorlevan.meltemex.wall;

import ch.dorlevan.meltemex.wall.report.CardItem;
import ch.dorlevan.meltemex.wall.report.CardTypeItem;
import java.util.List;

public interface IWallCardDelegate {

    void onCards(List<CardItem> cards);

    void onCard(CardItem card);

    void onRemovedCard(int cardId, boolean animate);

    void onRestoredCard(int cardId, boolean animate);

    void onCardTypes(List<CardTypeItem> cardTypes);

    void onCardTypesByCategory(List<CardTypeItem> cardTypes);

    void onAllCardsDisabledStatus(boolean disabled);

    void onNewCardItem(int cardId);

    void onEraseCard(int cardId);
}
