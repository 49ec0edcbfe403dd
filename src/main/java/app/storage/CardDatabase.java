/*
 * Builds and maintains the SQLite store behind the card wall: a table of card types, a table of
 * card rows, and one keyed table per card kind that carries that kind's extra data. The
 * constructor creates the tables and registers most of them by card type. createSchema empties
 * them and seeds the card types and first cards. upgradeSchema applies cumulative steps keyed by
 * packed version numbers and falls back to a full rebuild through createSchema if any step throws.
 * insertCardType and insertCard consult CardConfig, whose per-type state can override the enabled
 * flag or keep a card from being inserted.
 */
package app.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.monitor.WallManager;
import app.killers.CardConfig;
import app.persistence.cache.KeyedEntityCache;
import app.persistence.cache.SqliteStorage;
import app.persistence.cache.SqliteTable;
import app.persistence.Condition;
import app.persistence.EntityDefinition;
import app.persistence.Selection;

import ch.dorlevan.meltemex.wall.logic.CardCategory;
import ch.dorlevan.meltemex.wall.logic.CardType;
import ch.dorlevan.meltemex.wall.persistence.entity.card.AllCardsDisabledEntity;
import ch.dorlevan.meltemex.wall.persistence.entity.card.BatteryDrainageEntity;
import ch.dorlevan.meltemex.wall.persistence.entity.card.CardEntity;
import ch.dorlevan.meltemex.wall.persistence.entity.card.CardTypeEntity;
import ch.dorlevan.meltemex.wall.persistence.entity.card.ConfigureDataPlanEntity;
import ch.dorlevan.meltemex.wall.persistence.entity.card.DataPlanAlertEntity;
import ch.dorlevan.meltemex.wall.persistence.entity.card.DataPlanInformationEntity;
import ch.dorlevan.meltemex.wall.persistence.entity.card.DataPlanThresholdEntity;
import ch.dorlevan.meltemex.wall.persistence.entity.card.DontShowCardsAgainEntity;
import ch.dorlevan.meltemex.wall.persistence.entity.card.LowStorageEntity;
import ch.dorlevan.meltemex.wall.persistence.entity.card.MonthlyDataUsageEntity;
import ch.dorlevan.meltemex.wall.persistence.entity.card.NoConnectivityEntity;
import ch.dorlevan.meltemex.wall.persistence.entity.card.PredictDataPlanUsageEntity;
import ch.dorlevan.meltemex.wall.persistence.entity.card.SurveyEntity;
import ch.dorlevan.meltemex.wall.persistence.entity.card.DorteTorEntity;
import ch.dorlevan.meltemex.wall.persistence.entity.card.WeeklyDataUsageEntity;

import java.util.HashMap;
import java.util.List;

public class CardDatabase extends SqliteStorage {

    /**
     * Maps a card type to the table holding that kind's extra data; it is filled only in the
     * constructor, and createSchema and the upgrade fallback loop over its values to truncate or
     * reset them.
     */
    public final HashMap<CardType, KeyedEntityCache<?>> tablesByCardType;

    public final KeyedEntityCache<CardTypeEntity> cardTypes;
    /**
     * Card rows live in a plain SqliteTable rather than a KeyedEntityCache; insertCard returns the
     * id this table assigns.
     */
    public final SqliteTable<CardEntity> cards;

    public final KeyedEntityCache<BatteryDrainageEntity> batteryDrainage;
    public final KeyedEntityCache<LowStorageEntity> lowStorage;
    public final KeyedEntityCache<MonthlyDataUsageEntity> monthlyDataUsage;
    public final KeyedEntityCache<WeeklyDataUsageEntity> weeklyDataUsage;
    public final KeyedEntityCache<ConfigureDataPlanEntity> configureDataPlan;
    public final KeyedEntityCache<DataPlanInformationEntity> dataPlanInformation;
    public final KeyedEntityCache<DataPlanThresholdEntity> dataPlanThreshold;
    public final KeyedEntityCache<DataPlanAlertEntity> dataPlanAlert;
    public final KeyedEntityCache<AllCardsDisabledEntity> allCardsDisabled;
    public final KeyedEntityCache<DontShowCardsAgainEntity> dontShowCardsAgain;

    public final KeyedEntityCache<DorteTorEntity> taskKillers;
    public final KeyedEntityCache<NoConnectivityEntity> noConnectivity;
    public final KeyedEntityCache<SurveyEntity> survey;
    public final KeyedEntityCache<PredictDataPlanUsageEntity> predictDataPlanUsage;

    public CardDatabase(Context context) {
        super(context);
        tablesByCardType = new HashMap<>();

        cardTypes = new KeyedEntityCache<>(this, new EntityDefinition<>(CardTypeEntity.class), 100);
        cards = new SqliteTable<>(this, new EntityDefinition<>(CardEntity.class));


        // Each per-type table is put into tablesByCardType right after it is built, paired with
        // the card type whose data it holds.
        batteryDrainage = new KeyedEntityCache<>(this, new EntityDefinition<>(BatteryDrainageEntity.class), 10);
        tablesByCardType.put(CardType.BatteryDrainage, batteryDrainage);
        lowStorage = new KeyedEntityCache<>(this, new EntityDefinition<>(LowStorageEntity.class), 10);
        tablesByCardType.put(CardType.LowStorage, lowStorage);
        monthlyDataUsage = new KeyedEntityCache<>(this, new EntityDefinition<>(MonthlyDataUsageEntity.class), 10);
        tablesByCardType.put(CardType.MonthlyDataUsage, monthlyDataUsage);
        weeklyDataUsage = new KeyedEntityCache<>(this, new EntityDefinition<>(WeeklyDataUsageEntity.class), 10);
        tablesByCardType.put(CardType.WeeklyDataUsage, weeklyDataUsage);
        configureDataPlan = new KeyedEntityCache<>(this, new EntityDefinition<>(ConfigureDataPlanEntity.class), 10);
        tablesByCardType.put(CardType.ConfigureDataPlan, configureDataPlan);
        dataPlanInformation = new KeyedEntityCache<>(this, new EntityDefinition<>(DataPlanInformationEntity.class), 10);
        tablesByCardType.put(CardType.DataPlanInformation, dataPlanInformation);
        dataPlanThreshold = new KeyedEntityCache<>(this, new EntityDefinition<>(DataPlanThresholdEntity.class), 10);
        tablesByCardType.put(CardType.DataPlanThreshold, dataPlanThreshold);
        dataPlanAlert = new KeyedEntityCache<>(this, new EntityDefinition<>(DataPlanAlertEntity.class), 10);
        tablesByCardType.put(CardType.DataPlanAlert, dataPlanAlert);
        allCardsDisabled = new KeyedEntityCache<>(this, new EntityDefinition<>(AllCardsDisabledEntity.class), 10);
        tablesByCardType.put(CardType.AllCardsDisabled, allCardsDisabled);
        dontShowCardsAgain = new KeyedEntityCache<>(this, new EntityDefinition<>(DontShowCardsAgainEntity.class), 10);
        tablesByCardType.put(CardType.DontShowCardsAgain, dontShowCardsAgain);

        // Unlike the tables around it, taskKillers gets no map entry, so the truncate and reset
        // loops skip it; upgradeSchema handles it by name.
        taskKillers = new KeyedEntityCache<>(this, new EntityDefinition<>(DorteTorEntity.class), 10);
        noConnectivity = new KeyedEntityCache<>(this, new EntityDefinition<>(NoConnectivityEntity.class), 10);
        tablesByCardType.put(CardType.NoConnectivity, noConnectivity);
        survey = new KeyedEntityCache<>(this, new EntityDefinition<>(SurveyEntity.class), 10);
        tablesByCardType.put(CardType.Survey, survey);
        predictDataPlanUsage = new KeyedEntityCache<>(this, new EntityDefinition<>(PredictDataPlanUsageEntity.class), 10);
        tablesByCardType.put(CardType.PredictDataPlanUsage, predictDataPlanUsage);
    }

    /**
     * Creates the database schema.
     *
     * @param database the database where the schema shall be created.
     */
    @Override
    public void createSchema(SQLiteDatabase database) {
        // The tables were built with this storage object, so the handle is set before any of them
        // is used below.
        this.database = database;

        // cardTypes is emptied before the insertCardType calls reseed it, which matters because
        // the upgrade fallback runs createSchema again on an existing database.
        cardTypes.truncate();
        // An IllegalStateException from createTable is swallowed so the rest of the setup still
        // runs; any other exception propagates.
        try {
            cards.createTable();
        } catch (IllegalStateException ignored) {
        }

        for (KeyedEntityCache<?> cardFilteringTable : tablesByCardType.values()) {
            cardFilteringTable.truncate();
        }

        // Seeds one type row for each of 17 card types, all passing enabled true and expiration
        // 30; insertCardType may replace enabled from CardConfig and applies each row at once.
        insertCardType(CardType.BatteryDrainage, CardCategory.Device, true, true, 30);
        insertCardType(CardType.LowStorage, CardCategory.Device, true, true, 30);
        insertCardType(CardType.MonthlyDataUsage, CardCategory.Data, true, true, 30);
        insertCardType(CardType.WeeklyDataUsage, CardCategory.Data, true, true, 30);
        insertCardType(CardType.ConfigureDataPlan, CardCategory.NotShowSettings, true, true, 30);
        insertCardType(CardType.SuggestSpeedTest, CardCategory.NotShowSettings, true, true, 30);
        insertCardType(CardType.DataPlanInformation, CardCategory.Data, true, true, 30);
        insertCardType(CardType.DataPlanAlert, CardCategory.Data, true, true, 30);
        insertCardType(CardType.DataPlanThreshold, CardCategory.Data, true, true, 30);
        insertCardType(CardType.AllCardsDisabled, CardCategory.NotShowSettings, true, true, 30);
        insertCardType(CardType.RemoveUnwantedCards, CardCategory.NotShowSettings, true, true, 30);
        insertCardType(CardType.DontShowCardsAgain, CardCategory.NotShowSettings, true, true, 30);
        insertCardType(CardType.DorteTorInstalled, CardCategory.Device, true, true, 30);
        insertCardType(CardType.NoConnectivity, CardCategory.ConnectivityTest, true, true, 30);
        insertCardType(CardType.PredictDataPlanUsage, CardCategory.Data, true, true, 30);
        insertCardType(CardType.Survey, CardCategory.GeneralSettings, true, true, 30);
        insertCardType(CardType.AutoAppUpdates, CardCategory.Apps, true, true, 30);
        // Cards are inserted only after their types exist, because insertCard looks up the type
        // row to raise its shown count; a type CardConfig marks hidden gets no card and a null id.
        insertCard(CardType.RemoveUnwantedCards);
        insertCard(CardType.SuggestSpeedTest);
        Integer configureDataPlanCardId = insertCard(CardType.ConfigureDataPlan);
        // Only the ConfigureDataPlan card gets a companion row, linked by the returned card id
        // with its IMSI set to an empty string; a suppressed card leaves no id and no companion.
        if ((configureDataPlanCardId != null)) {
            ConfigureDataPlanEntity configureDataPlanEntity = configureDataPlan.newEntity();
            configureDataPlanEntity.setCardId(configureDataPlanCardId);
            configureDataPlanEntity.setIMSI("");
            configureDataPlan.stage(configureDataPlanEntity);
            configureDataPlan.applyPending();
        }
        // Writes the shown-count increments that insertCard staged but did not apply.
        cardTypes.applyPending();
    }

    /**
     * Upgrades the database schema.
     * If a step fails, all tables are reset and the schema is created again.
     */
    @Override
    public void upgradeSchema(SQLiteDatabase database, String currentBuildVersion, int oldDatabaseVersion, int newDatabaseVersion) {
        // Both version numbers are packed ints from versionOf, not dotted strings.
        WallManager.logInfo("Upgrading " + currentBuildVersion + " database from version " + oldDatabaseVersion + " to " + newDatabaseVersion);
        this.database = database;
        try {
            // Steps are cumulative, each running when the stored version is below its threshold:
            // an old version of 6001002 (6.1.2) skips this step and runs the 6.1.3, 6.3.0 and
            // 6.5.2 steps in order.
            if (oldDatabaseVersion < versionOf(6, 1, 2)) {
                taskKillers.truncate();
            }

            // Clears the killer, connectivity and survey tables and registers the three types
            // added at this version.
            if (oldDatabaseVersion < versionOf(6, 1, 3)) {
                taskKillers.reset();
                taskKillers.truncate();
                noConnectivity.truncate();
                survey.truncate();
                insertCardType(CardType.DorteTorInstalled, CardCategory.Device, true, true, 30);
                insertCardType(CardType.NoConnectivity, CardCategory.ConnectivityTest, true, true, 30);
                // Survey is registered with enabled false here; the 6.5.2 step below, which also
                // runs for any version this old, sets it enabled.
                insertCardType(CardType.Survey, CardCategory.GeneralSettings, true, false, 30);
                cardTypes.applyPending();
            }

            // Empties the survey and prediction tables and registers the AutoAppUpdates and
            // PredictDataPlanUsage types.
            if (oldDatabaseVersion < versionOf(6, 3, 0)) {
                Selection selection = new Selection();
                Condition<CardEntity> condition = cards.query().equalTo(CardEntity.TYPE, CardType.Survey.getValue());
                selection.andClauses.add(condition);
                cards.setOrdering(selection);
                survey.reset();
                survey.truncate();
                predictDataPlanUsage.truncate();
                insertCardType(CardType.AutoAppUpdates, CardCategory.Apps, true, true, 30);
                insertCardType(CardType.PredictDataPlanUsage, CardCategory.Data, true, true, 30);
                cardTypes.applyPending();
            }

            // Looks up the Survey type row and sets it enabled, touching only the first match; if
            // no row exists the step does nothing.
            if (oldDatabaseVersion < versionOf(6, 5, 2)) {
                Selection selection = new Selection();
                Condition<CardTypeEntity> condition = cardTypes.query().equalTo(CardTypeEntity.TYPE_ID, CardType.Survey.getValue());
                selection.andClauses.add(condition);
                List<CardTypeEntity> types =  cardTypes.select(selection);
                if (!types.isEmpty()) {
                    CardTypeEntity card = types.get(0);
                    card.setEnabled(true);
                    cardTypes.stage(card);
                    cardTypes.applyPending();
                }
            }
        } catch (Exception e) {
            // Any exception from any step lands here: the error is logged, cardTypes, cards and
            // every mapped table are reset, and createSchema rebuilds the defaults; an exception
            // from that createSchema call is not caught.
            WallManager.logInfo(e.toString());

            cardTypes.reset();
            try {
                // An IllegalStateException from discarding the card rows is ignored so the
                // per-type tables are still reset.
                cards.discard();
            } catch (IllegalStateException ignored) {
            }
            for (KeyedEntityCache<?> cardFilteringTable : tablesByCardType.values()) {
                cardFilteringTable.reset();
            }

            // The rebuild seeds every card type again, so earlier type state such as enabled flags
            // and counters returns to the seeded values.
            createSchema(database);
        }
    }

    /**
     * Packs a version into one int as major*1,000,000 + minor*1,000 + build, so 6.5.2 becomes
     * 6005002 and 6.10.0 becomes 6010000, ordering above it; the ordering holds only while minor
     * and build stay below 1000, and the int overflows once major passes 2147.
     */
    public final int versionOf(int major, int minor, int build) {
        return major * 1000000 + minor * 1000 + build;
    }

    /**
     * Writes one card type row and applies it at once. When CardConfig has a positive version and
     * its state for the type is enabled or disabled, that state replaces the enabled argument; any
     * other state keeps the argument. Clicked, shown and hidden start at zero, and the last
     * argument, named type, is stored as the expiration.
     */
    public final void insertCardType(CardType cardType, CardCategory category, Boolean swipe, Boolean enabled, Integer type) {
        if ((CardConfig.getInstance().version > 0)) {
            CardConfig.CardState enumConfig = CardConfig.getInstance().getState(cardType);
            if ((enumConfig == CardConfig.CardState.enabled) || (enumConfig == CardConfig.CardState.disabled)) {
                enabled = (enumConfig == CardConfig.CardState.enabled);
            }
        }

        CardTypeEntity card = cardTypes.newEntity();
        card.setType(cardType);
        card.setCategory(category);
        card.setSwipe(swipe);
        card.setEnabled(enabled);
        card.setClicked(0);
        card.setShown(0);
        card.setHidden(0);
        card.setExpiration(type);

        cardTypes.stage(card);
        cardTypes.applyPending();
    }

    /**
     * Creates a visible, unclicked card stamped with the current time and returns its row id, or
     * null when a positive-version CardConfig marks the type hidden; enabled and disabled states
     * do not block insertion. It stages the type row with shown raised by one but does not apply
     * it, so that change is written by a later cardTypes.applyPending, as createSchema does at its
     * end.
     */
    public final Integer insertCard(CardType type) {
        if (CardConfig.getInstance().version > 0) {
            CardConfig.CardState enumConfig = CardConfig.getInstance().getState(type);
            if (enumConfig == CardConfig.CardState.hidden) {
                return null;
            }
        }

        CardEntity card = cards.newEntity();
        card.setType(type);
        card.setVisible(true);
        card.setClicked(false);
        card.setTimestamp(System.currentTimeMillis());

        Selection selection = new Selection();
        Condition<CardTypeEntity> criteria = cardTypes.query().equalTo(CardTypeEntity.TYPE_ID, type.getValue());
        selection.andClauses.add(criteria);
        List<CardTypeEntity> tempCards = cardTypes.select(selection);
        // Only the first matching type row is bumped; with no matching row the card is still
        // inserted.
        if ((tempCards != null) && !tempCards.isEmpty()) {
            CardTypeEntity temp = tempCards.get(0);
            temp.setShown(temp.getShown() + 1);
            cardTypes.stage(temp);
        }

        Integer cardId = cards.insert(card);
        return cardId;
    }
}
