package ch.dorlevan.meltemex.wall;

import ch.dorlevan.meltemex.wall.logic.CardCategory;
import ch.dorlevan.meltemex.wall.logic.CardType;
import java.util.List;

public interface IWall {

    boolean isMockEnabled();

    void setCardDelegate(IWallCardDelegate delegate);

    void requestCards(IWallCardDelegate delegate);

    void requestCard(int cardId, IWallCardDelegate delegate);

    void removeCard(int cardId, IWallCardDelegate delegate);

    void restoreCard(int cardId, IWallCardDelegate delegate);

    void disableCardTypes(List<CardType> removingTypes);

    void enableCardTypes(List<CardType> addingTypes);

    List<String> getAppKillers();

    Settings settings();

    void requestCardTypes(IWallCardDelegate delegate);

    void requestCardTypesByCategory(CardCategory category, IWallCardDelegate delegate);

    void requestAllCardsDisabledStatus(IWallCardDelegate delegate);
}
