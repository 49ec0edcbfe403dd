/*
 * Holds a single keyed table of killer entities in its own SQLite store; createSchema records the
 * database handle and empties that table.
 */
package app.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.persistence.cache.KeyedEntityCache;
import app.persistence.cache.SqliteStorage;
import app.persistence.EntityDefinition;

import ch.dorlevan.meltemex.wall.persistence.entity.KillerEntity;

public class KillerDatabase extends SqliteStorage {

    /**
     * Field initializers run after super(context) returns, so killers is set before the
     * constructor body but not during the superclass constructor.
     */
    public final KeyedEntityCache<KillerEntity> killers = new KeyedEntityCache<>(this, new EntityDefinition<>(KillerEntity.class), 10);

    public KillerDatabase(Context context) {
        super(context);
    }

    @Override
    public void createSchema(SQLiteDatabase database) {
        this.database = database;
        killers.truncate();
    }

    @Override
    public void upgradeSchema(SQLiteDatabase database, String currentBuildVersion, int oldDatabaseVersion, int newDatabaseVersion) {
    }
}
