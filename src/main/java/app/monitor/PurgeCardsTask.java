/*
 * Keeps the stored card collection at or below a threshold read from preferences, then logs when
 * the next purge is due. While holding the lock on the host's database, it loads all cards and
 * treats every card past index maxCards as excess. For each excess card, the logic registered for
 * its type saves it, then the card is deleted and reported to the card delegate if one is set. The
 * closing log step runs after the lock is released.
 */
package app.monitor;

import app.analytics.CommonUtils;
import ch.dorlevan.meltemex.wall.IWallCardDelegate;
import ch.dorlevan.meltemex.wall.persistence.entity.card.CardEntity;
import ch.dorlevan.meltemex.wall.persistence.logic.card.CardDBLogic;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Task that purges the card database so that it does not contain more than the configured
 * number of cards.
 */
public class PurgeCardsTask implements Runnable {

    public final WallManager host;

    public PurgeCardsTask(WallManager host) {
        this.host = host;
    }

    @Override
    public void run() {
        // Synchronizing on the database object keeps this read-then-delete sequence from
        // interleaving with other code that locks the same object.
        synchronized (this.host.database) {
            List<CardEntity> allCards = this.host.database.getAllCards();
            int maxCards = this.host.components.preferences.getPurgeThreshold();
            if (allCards.size() > maxCards) {
                WallManager.logInfo("Init purge cards process");
                // The first maxCards entries survive in the order getAllCards returns them. For
                // example, 12 cards with a threshold of 10 removes the entries at indexes 10 and
                // 11.
                List<CardEntity> excedent = allCards.subList(maxCards, allCards.size());
                for (CardEntity cardEntity : excedent) {
                    // A card whose type has no registered logic skips the save step but is still
                    // deleted and reported.
                    CardDBLogic cardLogic = this.host.cardLogics.get(cardEntity.getType());
                    if (cardLogic != null) {
                        cardLogic.saveCard(cardEntity.getCardId());
                    }
                    this.host.database.cardDao.deleteById(cardEntity);
                    IWallCardDelegate cardDelegate = this.host.cardDelegate;
                    if (cardDelegate != null) {
                        cardDelegate.onEraseCard(cardEntity.getCardId());
                    }
                }
            }
        }
        // The logged time is whatever purge timestamp is stored in preferences, formatted in GMT;
        // this method does not compute or update it.
        SimpleDateFormat formatter = CommonUtils.createGmtDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        long nextPurgeTime = this.host.components.preferences.getPurgeTimestamp();
        WallManager.logInfo(new StringBuilder("Purge cards next execution at: ").append(formatter.format(new Date(nextPurgeTime))).toString());
    }
}
