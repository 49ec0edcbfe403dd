/*
 * Keeps a SQLite store of global coverage: 2G, 3G, 4G and aggregated tables, each in 1000, 8000
 * and 64000 variants, plus heat map tiles. The constructor builds thirteen repositories. It then
 * registers indexes on the LEFT, RIGHT, TOP and BOTTOM constants of each of the twelve coverage
 * tables. createSchema clears every table. upgradeSchema only logs the version change and swaps in
 * the new handle, leaving existing tables and rows as they are.
 */
package app.persistence;

import android.database.sqlite.SQLiteDatabase;

import app.core.SdkCore;
import app.persistence.cache.DefaultEntityCache;
import app.persistence.cache.KeyedEntityCache;
import app.persistence.cache.SqliteStorage;
import ch.dorlevan.meltemex.core.persistence.coverageentities.CoverageGlobal2g1000;
import ch.dorlevan.meltemex.core.persistence.coverageentities.CoverageGlobal2g64000;
import ch.dorlevan.meltemex.core.persistence.coverageentities.CoverageGlobal2g8000;
import ch.dorlevan.meltemex.core.persistence.coverageentities.CoverageGlobal3g1000;
import ch.dorlevan.meltemex.core.persistence.coverageentities.CoverageGlobal3g64000;
import ch.dorlevan.meltemex.core.persistence.coverageentities.CoverageGlobal3g8000;
import ch.dorlevan.meltemex.core.persistence.coverageentities.CoverageGlobal4g1000;
import ch.dorlevan.meltemex.core.persistence.coverageentities.CoverageGlobal4g64000;
import ch.dorlevan.meltemex.core.persistence.coverageentities.CoverageGlobal4g8000;
import ch.dorlevan.meltemex.core.persistence.coverageentities.CoverageGlobalAggregated1000;
import ch.dorlevan.meltemex.core.persistence.coverageentities.CoverageGlobalAggregated64000;
import ch.dorlevan.meltemex.core.persistence.coverageentities.CoverageGlobalAggregated8000;
import ch.dorlevan.meltemex.core.persistence.coverageentities.HeatMapTileEntity;

/**
 * Twelve repositories here are DefaultEntityCache instances with added column indexes; only the
 * heat map tiles use a KeyedEntityCache.
 */
public class GlobalCoverageDatabase extends SqliteStorage {

    /**
     * Each field is declared as Repository, so the constructor casts it back to DefaultEntityCache
     * to reach addIndex.
     */
    public Repository<CoverageGlobal2g1000> coverageGlobal2g1000Cache;
    public Repository<CoverageGlobal2g8000> coverageGlobal2g8000Cache;
    public Repository<CoverageGlobal2g64000> coverageGlobal2g64000Cache;
    /**
     * The 3G fields follow the 2G pattern: one repository per variant, each typed by its own
     * entity class.
     */
    public Repository<CoverageGlobal3g1000> coverageGlobal3g1000Cache;
    public Repository<CoverageGlobal3g8000> coverageGlobal3g8000Cache;
    public Repository<CoverageGlobal3g64000> coverageGlobal3g64000Cache;
    public Repository<CoverageGlobal4g1000> coverageGlobal4g1000Cache;
    public Repository<CoverageGlobal4g8000> coverageGlobal4g8000Cache;
    public Repository<CoverageGlobal4g64000> coverageGlobal4g64000Cache;
    /**
     * The aggregated variants are built and indexed exactly like the per-technology ones, with the
     * same four index calls each.
     */
    public Repository<CoverageGlobalAggregated1000>  coverageGlobalAggregated1000Cache;
    public Repository<CoverageGlobalAggregated8000>  coverageGlobalAggregated8000Cache;
    public Repository<CoverageGlobalAggregated64000> coverageGlobalAggregated64000Cache;
    /**
     * This is the only repository with no added indexes and no cast, so its cache type can change
     * without touching the index code.
     */
    public Repository<HeatMapTileEntity> heatMapTileCache;

    /**
     * Every repository must be assigned before the index block, because calling addIndex on an
     * unassigned field throws NullPointerException.
     */
    public GlobalCoverageDatabase() {
        // SdkCore.instance must be initialised before construction, because its context is read
        // here.
        super(SdkCore.instance.context);

        // Each coverage cache takes only the storage and an entity definition, unlike the keyed
        // heat map cache below, which gets a third argument of 1000.
        coverageGlobal2g1000Cache = new DefaultEntityCache<>(this, new EntityDefinition<>(CoverageGlobal2g1000.class));
        coverageGlobal2g8000Cache = new DefaultEntityCache<>(this, new EntityDefinition<>(CoverageGlobal2g8000.class));
        coverageGlobal2g64000Cache = new DefaultEntityCache<>(this, new EntityDefinition<>(CoverageGlobal2g64000.class));
        coverageGlobal3g1000Cache = new DefaultEntityCache<>(this, new EntityDefinition<>(CoverageGlobal3g1000.class));
        coverageGlobal3g8000Cache = new DefaultEntityCache<>(this, new EntityDefinition<>(CoverageGlobal3g8000.class));
        coverageGlobal3g64000Cache = new DefaultEntityCache<>(this, new EntityDefinition<>(CoverageGlobal3g64000.class));
        coverageGlobal4g1000Cache = new DefaultEntityCache<>(this, new EntityDefinition<>(CoverageGlobal4g1000.class));
        coverageGlobal4g8000Cache = new DefaultEntityCache<>(this, new EntityDefinition<>(CoverageGlobal4g8000.class));
        coverageGlobal4g64000Cache = new DefaultEntityCache<>(this, new EntityDefinition<>(CoverageGlobal4g64000.class));
        // If one of these twelve fields is switched to another Repository type, its raw cast in
        // the index block throws ClassCastException as soon as the database object is built.
        coverageGlobalAggregated1000Cache  = new DefaultEntityCache<>(this, new EntityDefinition<>(CoverageGlobalAggregated1000.class));
        coverageGlobalAggregated8000Cache  = new DefaultEntityCache<>(this, new EntityDefinition<>(CoverageGlobalAggregated8000.class));
        coverageGlobalAggregated64000Cache = new DefaultEntityCache<>(this, new EntityDefinition<>(CoverageGlobalAggregated64000.class));
        // The index block that follows has four calls per coverage table, forty-eight in all. Each
        // call uses the LEFT, RIGHT, TOP or BOTTOM constant from that table's own entity class, so
        // a new coverage table needs its own four lines there.
        heatMapTileCache = new KeyedEntityCache<>(this, new EntityDefinition<>(HeatMapTileEntity.class), 1000);

        ((DefaultEntityCache)coverageGlobal2g1000Cache).addIndex(CoverageGlobal2g1000.LEFT);
        ((DefaultEntityCache)coverageGlobal2g1000Cache).addIndex(CoverageGlobal2g1000.RIGHT);
        ((DefaultEntityCache)coverageGlobal2g1000Cache).addIndex(CoverageGlobal2g1000.TOP);
        ((DefaultEntityCache)coverageGlobal2g1000Cache).addIndex(CoverageGlobal2g1000.BOTTOM);
        ((DefaultEntityCache)coverageGlobal2g8000Cache).addIndex(CoverageGlobal2g8000.LEFT);
        ((DefaultEntityCache)coverageGlobal2g8000Cache).addIndex(CoverageGlobal2g8000.RIGHT);
        ((DefaultEntityCache)coverageGlobal2g8000Cache).addIndex(CoverageGlobal2g8000.TOP);
        ((DefaultEntityCache)coverageGlobal2g8000Cache).addIndex(CoverageGlobal2g8000.BOTTOM);
        ((DefaultEntityCache)coverageGlobal2g64000Cache).addIndex(CoverageGlobal2g64000.LEFT);
        ((DefaultEntityCache)coverageGlobal2g64000Cache).addIndex(CoverageGlobal2g64000.RIGHT);
        ((DefaultEntityCache)coverageGlobal2g64000Cache).addIndex(CoverageGlobal2g64000.TOP);
        ((DefaultEntityCache)coverageGlobal2g64000Cache).addIndex(CoverageGlobal2g64000.BOTTOM);
        ((DefaultEntityCache)coverageGlobal3g1000Cache).addIndex(CoverageGlobal3g1000.LEFT);
        ((DefaultEntityCache)coverageGlobal3g1000Cache).addIndex(CoverageGlobal3g1000.RIGHT);
        ((DefaultEntityCache)coverageGlobal3g1000Cache).addIndex(CoverageGlobal3g1000.TOP);
        ((DefaultEntityCache)coverageGlobal3g1000Cache).addIndex(CoverageGlobal3g1000.BOTTOM);
        ((DefaultEntityCache)coverageGlobal3g8000Cache).addIndex(CoverageGlobal3g8000.LEFT);
        ((DefaultEntityCache)coverageGlobal3g8000Cache).addIndex(CoverageGlobal3g8000.RIGHT);
        ((DefaultEntityCache)coverageGlobal3g8000Cache).addIndex(CoverageGlobal3g8000.TOP);
        ((DefaultEntityCache)coverageGlobal3g8000Cache).addIndex(CoverageGlobal3g8000.BOTTOM);
        ((DefaultEntityCache)coverageGlobal3g64000Cache).addIndex(CoverageGlobal3g64000.LEFT);
        ((DefaultEntityCache)coverageGlobal3g64000Cache).addIndex(CoverageGlobal3g64000.RIGHT);
        ((DefaultEntityCache)coverageGlobal3g64000Cache).addIndex(CoverageGlobal3g64000.TOP);
        ((DefaultEntityCache)coverageGlobal3g64000Cache).addIndex(CoverageGlobal3g64000.BOTTOM);
        ((DefaultEntityCache)coverageGlobal4g1000Cache).addIndex(CoverageGlobal4g1000.LEFT);
        ((DefaultEntityCache)coverageGlobal4g1000Cache).addIndex(CoverageGlobal4g1000.RIGHT);
        ((DefaultEntityCache)coverageGlobal4g1000Cache).addIndex(CoverageGlobal4g1000.TOP);
        ((DefaultEntityCache)coverageGlobal4g1000Cache).addIndex(CoverageGlobal4g1000.BOTTOM);
        ((DefaultEntityCache)coverageGlobal4g8000Cache).addIndex(CoverageGlobal4g8000.LEFT);
        ((DefaultEntityCache)coverageGlobal4g8000Cache).addIndex(CoverageGlobal4g8000.RIGHT);
        ((DefaultEntityCache)coverageGlobal4g8000Cache).addIndex(CoverageGlobal4g8000.TOP);
        ((DefaultEntityCache)coverageGlobal4g8000Cache).addIndex(CoverageGlobal4g8000.BOTTOM);
        ((DefaultEntityCache)coverageGlobal4g64000Cache).addIndex(CoverageGlobal4g64000.LEFT);
        ((DefaultEntityCache)coverageGlobal4g64000Cache).addIndex(CoverageGlobal4g64000.RIGHT);
        ((DefaultEntityCache)coverageGlobal4g64000Cache).addIndex(CoverageGlobal4g64000.TOP);
        ((DefaultEntityCache)coverageGlobal4g64000Cache).addIndex(CoverageGlobal4g64000.BOTTOM);
        ((DefaultEntityCache)coverageGlobalAggregated1000Cache).addIndex(CoverageGlobalAggregated1000.LEFT);
        ((DefaultEntityCache)coverageGlobalAggregated1000Cache).addIndex(CoverageGlobalAggregated1000.RIGHT);
        ((DefaultEntityCache)coverageGlobalAggregated1000Cache).addIndex(CoverageGlobalAggregated1000.TOP);
        ((DefaultEntityCache)coverageGlobalAggregated1000Cache).addIndex(CoverageGlobalAggregated1000.BOTTOM);
        ((DefaultEntityCache)coverageGlobalAggregated8000Cache).addIndex(CoverageGlobalAggregated8000.LEFT);
        ((DefaultEntityCache)coverageGlobalAggregated8000Cache).addIndex(CoverageGlobalAggregated8000.RIGHT);
        ((DefaultEntityCache)coverageGlobalAggregated8000Cache).addIndex(CoverageGlobalAggregated8000.TOP);
        ((DefaultEntityCache)coverageGlobalAggregated8000Cache).addIndex(CoverageGlobalAggregated8000.BOTTOM);
        ((DefaultEntityCache)coverageGlobalAggregated64000Cache).addIndex(CoverageGlobalAggregated64000.LEFT);
        ((DefaultEntityCache)coverageGlobalAggregated64000Cache).addIndex(CoverageGlobalAggregated64000.RIGHT);
        ((DefaultEntityCache)coverageGlobalAggregated64000Cache).addIndex(CoverageGlobalAggregated64000.TOP);
        ((DefaultEntityCache)coverageGlobalAggregated64000Cache).addIndex(CoverageGlobalAggregated64000.BOTTOM);
    }

    /**
     * Clears all thirteen repositories, heat map tiles first. A repository added to the
     * constructor but not listed here is not truncated on creation.
     */
    @Override
    public void createSchema(SQLiteDatabase db) {
        // Assigned before any truncate, so the repositories, which hold this storage object, run
        // after the fresh handle is in place.
        database = db;
        heatMapTileCache.truncate();
        coverageGlobal2g1000Cache.truncate();
        coverageGlobal2g8000Cache.truncate();
        coverageGlobal2g64000Cache.truncate();
        coverageGlobal3g1000Cache.truncate();
        coverageGlobal3g8000Cache.truncate();
        coverageGlobal3g64000Cache.truncate();
        coverageGlobal4g1000Cache.truncate();
        coverageGlobal4g8000Cache.truncate();
        coverageGlobal4g64000Cache.truncate();
        // The aggregated tables are cleared last; their order relative to the others does not
        // depend on anything shown.
        coverageGlobalAggregated1000Cache.truncate();
        coverageGlobalAggregated8000Cache.truncate();
        coverageGlobalAggregated64000Cache.truncate();
    }

    /**
     * Does not truncate or rebuild any table, so rows written under the old version remain.
     * DeviceStatsDatabase, by contrast, clears its tables on upgrade.
     */
    @Override
    public void upgradeSchema(SQLiteDatabase db, String path, int version, int newVersion) {
        SdkCore.instance.logManager.defaultTarget.log("Upgrading " + path + " database from version " + version + " to " + newVersion);
        // The new handle replaces the old one, so later repository calls through this storage use
        // the upgraded connection.
        database = db;
    }
}
