package app.persistence.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.persistence.Condition;
import app.persistence.EntityDefinition;
import app.persistence.Selection;
import app.storage.KillerDatabase;

import ch.dorlevan.meltemex.wall.persistence.entity.card.CardEntity;
import ch.dorlevan.meltemex.wall.persistence.entity.card.DataPlanAlertEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EntityDaoTest {

    private KillerDatabase db;

    @Before
    public void open() {
        db = new KillerDatabase(RuntimeEnvironment.getApplication());
        db.open("persistence-test.sqlite", 1);
    }

    @After
    public void close() {
        db.close();
    }

    @Test
    public void stagedEntityIsWrittenOnApplyPendingAndReadBack() {
        KeyedEntityCache<DataPlanAlertEntity> cache = new KeyedEntityCache<>(db, new EntityDefinition<>(DataPlanAlertEntity.class), 10);
        cache.truncate();
        DataPlanAlertEntity alert = cache.newEntity();
        alert.setCardId(7);
        alert.setDataConsumed(1500000000L);
        alert.setMonthlyDataPlan(2000000000L);
        alert.setDaysLeftFromCycle(3);
        alert.setDaysInCycle(30);
        cache.stage(alert);

        EntityDao<DataPlanAlertEntity> dao = new EntityDao<>(db, new EntityDefinition<>(DataPlanAlertEntity.class));
        assertNull(dao.findById(7));

        cache.applyPending();
        DataPlanAlertEntity stored = dao.findById(7);
        assertEquals(Integer.valueOf(7), stored.getCardId());
        assertEquals(Long.valueOf(1500000000L), stored.getDataConsumed());
        assertEquals(Long.valueOf(2000000000L), stored.getMonthlyDataPlan());
        assertEquals(Integer.valueOf(3), stored.getDaysLeftFromCycle());
        assertEquals(Integer.valueOf(30), stored.getDaysInCycle());
    }

    @Test
    public void anUpdatedCopyOfACachedRowIsWhatApplyPendingWrites() {
        KeyedEntityCache<DataPlanAlertEntity> cache = new KeyedEntityCache<>(db, new EntityDefinition<>(DataPlanAlertEntity.class), 10);
        cache.truncate();
        DataPlanAlertEntity alert = cache.newEntity();
        alert.setCardId(7);
        alert.setDataConsumed(1500L);
        cache.stage(alert);

        DataPlanAlertEntity copy = cache.findById(7);
        copy.setDataConsumed(1800L);
        cache.update(copy, copy);
        cache.applyPending();
        EntityDao<DataPlanAlertEntity> dao = new EntityDao<>(db, new EntityDefinition<>(DataPlanAlertEntity.class));
        assertEquals(Long.valueOf(1800L), dao.findById(7).getDataConsumed());
    }

    @Test
    public void selectionPicksTheRowsOfItsConditionsInOrderAndLimit() {
        SqliteTable<CardEntity> cards = new SqliteTable<>(db, new EntityDefinition<>(CardEntity.class));
        cards.createTable();
        long[] timestamps = {100L, 200L, 300L, 400L};
        for (long timestamp : timestamps) {
            for (int type = 1; type <= 2; type++) {
                CardEntity card = cards.newEntity();
                card.set(CardEntity.TYPE, type);
                card.set(CardEntity.TIMESTAMP, timestamp);
                card.set(CardEntity.VISIBLE, true);
                cards.insert(card);
            }
        }

        Condition<CardEntity> condition = cards.query();
        Selection selection = new Selection();
        selection.andClauses.add(condition.equalTo(CardEntity.TYPE, 2));
        selection.andClauses.add(condition.greaterOrEqual(CardEntity.TIMESTAMP, 200L));
        selection.andClauses.add(condition.lessThan(CardEntity.TIMESTAMP, 400L));
        List<CardEntity> found = cards.select(selection);
        assertEquals(2, found.size());
        for (CardEntity card : found) {
            assertEquals(2, card.get(CardEntity.TYPE));
            assertTrue((Long) card.get(CardEntity.TIMESTAMP) >= 200L && (Long) card.get(CardEntity.TIMESTAMP) < 400L);
        }

        selection.enabled = false;
        selection.setKey(1);
        List<CardEntity> last = cards.select(selection);
        assertEquals(1, last.size());
        assertEquals(300L, last.get(0).get(CardEntity.TIMESTAMP));
    }

    @Test
    public void flushRebuildsAnOlderTableAndKeepsItsRows() {
        db.database.execSQL("CREATE TABLE DataPlanAlertEntity ( card_id INTEGER NOT NULL, data_consumed INTEGER, PRIMARY KEY ( card_id  ) );");
        db.database.execSQL("INSERT INTO DataPlanAlertEntity (card_id, data_consumed) VALUES (4, 900)");

        EntityDao<DataPlanAlertEntity> dao = new EntityDao<>(db, new EntityDefinition<>(DataPlanAlertEntity.class));
        dao.flush();

        DataPlanAlertEntity kept = dao.findById(4);
        assertEquals(Long.valueOf(900L), kept.getDataConsumed());
        assertNull(kept.getDaysInCycle());
        kept.setDaysInCycle(31);
        dao.stage(kept);
        assertEquals(Integer.valueOf(31), dao.findById(4).getDaysInCycle());
    }
}
