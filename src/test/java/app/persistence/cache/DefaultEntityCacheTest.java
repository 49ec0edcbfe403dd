package app.persistence.cache;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import app.persistence.Condition;
import app.persistence.EntityDefinition;
import app.persistence.Selection;
import app.storage.KillerDatabase;

import ch.dorlevan.meltemex.core.persistence.coverageentities.CoverageGlobalAggregated1000;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DefaultEntityCacheTest {

    private KillerDatabase db;
    private DefaultEntityCache<CoverageGlobalAggregated1000> tiles;

    @Before
    public void open() {
        db = new KillerDatabase(RuntimeEnvironment.getApplication());
        db.open("coverage-test.sqlite", 1);
        tiles = new DefaultEntityCache<>(db, new EntityDefinition<>(CoverageGlobalAggregated1000.class));
        tiles.truncate();
        tiles.addIndex(CoverageGlobalAggregated1000.LEFT);
        for (int left = 10; left <= 30; left += 10) {
            CoverageGlobalAggregated1000 tile = tiles.newEntity();
            tile.setKey("tile" + left);
            tile.setLeft(left);
            tiles.stage(tile);
        }
    }

    @After
    public void close() {
        db.close();
    }

    private TreeSet<Integer> lefts(Condition<CoverageGlobalAggregated1000> condition) {
        Selection selection = new Selection();
        selection.andClauses.add(condition);
        TreeSet<Integer> lefts = new TreeSet<>();
        for (CoverageGlobalAggregated1000 tile : tiles.query(selection))
            lefts.add(tile.getLeft());
        return lefts;
    }

    @Test
    public void indexedConditionsAnswerFromTheCache() {
        Condition<CoverageGlobalAggregated1000> c = tiles.query();
        assertEquals("[20]", lefts(c.equalTo(CoverageGlobalAggregated1000.LEFT, 20)).toString());
        assertEquals("[10]", lefts(c.lessThan(CoverageGlobalAggregated1000.LEFT, 20)).toString());
        assertEquals("[10, 20]", lefts(c.lessOrEqual(CoverageGlobalAggregated1000.LEFT, 20)).toString());
        assertEquals("[20, 30]", lefts(c.greaterOrEqual(CoverageGlobalAggregated1000.LEFT, 20)).toString());
        assertEquals("[30]", lefts(c.greaterThan(CoverageGlobalAggregated1000.LEFT, 20)).toString());
    }
}
