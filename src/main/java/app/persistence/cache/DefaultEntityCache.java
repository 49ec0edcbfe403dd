/*
 * Builds an EntityCache whose transactions run on the given SQLite storage, with an EntityDao over
 * that storage and mapping as its delegate.
 */
package app.persistence.cache;

import app.persistence.Definition;

import ch.dorlevan.persistence.Entity;

public class DefaultEntityCache<T extends Entity> extends EntityCache<T> {

	public DefaultEntityCache(SqliteStorage storage, Definition<T> mapping) {
        super(storage, mapping, new EntityDao<T>(storage, mapping));
	}

}
