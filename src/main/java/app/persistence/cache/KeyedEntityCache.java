/*
 * Builds a CachedRepository over the given SQLite storage, mapping and key field, delegating to an
 * EntityDao on that storage.
 */
package app.persistence.cache;

import app.persistence.Definition;

import ch.dorlevan.persistence.Entity;

public class KeyedEntityCache<T extends Entity> extends CachedRepository<T> {

    public KeyedEntityCache(SqliteStorage storage, Definition<T> mapping, int keyField) {
        super(storage, mapping, new EntityDao<T>(storage, mapping), keyField);
    }

}
