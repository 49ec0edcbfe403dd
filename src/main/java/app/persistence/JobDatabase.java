/*
 * Keeps JobRandom rows in a single SQLite-backed EntityDao. Creating the schema clears that table,
 * while a version upgrade does nothing.
 */
package app.persistence;

import android.database.sqlite.SQLiteDatabase;

import app.core.SdkCore;
import app.persistence.cache.EntityDao;
import app.persistence.cache.SqliteStorage;
import ch.dorlevan.meltemex.core.persistence.entities.JobRandom;

public class JobDatabase extends SqliteStorage {
    public Repository<JobRandom> jobRandomCache;

    public JobDatabase() {
        // Needs SdkCore.instance set before construction.
        super(SdkCore.instance.context);

        jobRandomCache = new EntityDao<>(this, new EntityDefinition<>(JobRandom.class));
    }

    @Override
    public void createSchema(SQLiteDatabase db) {
        database = db;
        jobRandomCache.truncate();
    }

    /**
     * Unlike the other stores' upgrade handlers, this one neither logs, stores the new handle, nor
     * touches the table.
     */
    @Override
    public void upgradeSchema(SQLiteDatabase db, String path, int version, int newVersion) {
    }
}
