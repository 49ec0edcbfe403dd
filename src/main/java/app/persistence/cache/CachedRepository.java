/*
 * Puts a write-behind cache in front of a delegate repository. When the schema has exactly one id
 * column, cached entities live in a map keyed by that column's value and can serve findById;
 * otherwise staged entities only queue in a list. Staged writes reach the delegate when flushCache
 * or applyPending stages them inside a begin, commit, end transaction. Query-style reads call one
 * of these two first, so the delegate sees pending writes. The cache collections are read and
 * replaced while holding lock.
 */
package app.persistence.cache;

import ch.dorlevan.persistence.Entity;

import app.persistence.Condition;
import app.persistence.Definition;
import app.persistence.EntityDefinition;
import app.persistence.Repository;
import app.persistence.Selection;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CachedRepository<T extends Entity> implements Repository {
    public Transaction transactions;
    public Map<Object,T> cacheMap = new HashMap<>();
    public List<T> cacheList = new LinkedList<>();
    public boolean singleKey;
    public int keyIndex;
    public Repository<T> delegate;
    public Object lock = new Object();
    public int cacheLimit;
    public Definition<T> schema;

    public CachedRepository(Transaction transactions, Definition<T> schema, Repository<T> delegate, int cacheLimit) {
        // schema must be an EntityDefinition. keyIndex is set only in single-key mode and stays 0
        // otherwise.
        int[] cols = ((EntityDefinition)schema).idColumns;
        if (cols.length == 1) {
            singleKey = true;
            keyIndex = cols[0];
        } else {
            singleKey = false;
        }
        this.transactions = transactions;
        this.schema = schema;
        this.delegate = delegate;
        this.cacheLimit = cacheLimit;
    }

    /**
     * Drops cached entries without writing them, so staged but unflushed entities are lost. Only
     * the collection for the current mode is replaced.
     */
    public void clearCache() {
        synchronized (lock) {
            if (singleKey) {
                cacheMap = new HashMap<>();
            } else {
                cacheList = new LinkedList<>();
            }
        }
    }

    public void cacheEntity(T e) {
        Object key = toKey(e);
        synchronized (lock) {
            cacheMap.put(key, e);
        }
    }

    public T lookupCached(Object pk) {
        Object key = toKey(pk);
        synchronized (lock) {
            T e = cacheMap.get(key);
            return e;
        }
    }

    public T copy(T object) {
        return delegate.copy(object);
    }

    /**
     * The Object overloads cast and forward to the typed methods; an argument that is not an
     * Entity throws ClassCastException.
     */
    @Override
    public Object copy(Object o) {
        return copy((T) (Entity) o);
    }

    @Override
    public List<T> selectAll() {
        applyPending();
        return delegate.selectAll();
    }

    /**
     * In single-key mode a cached entity is updated in place by copying the new values into it,
     * and the change reaches the delegate only on a later flush or applyPending. On a miss the
     * update is written through and a copy is cached. Without a single key the queue is flushed
     * first, so the delegate applies the update after the earlier staged writes.
     */
    public void update(Object pk, T entity) {
        synchronized (lock) {
            if(singleKey) {
                T cached = lookupCached(pk);
                if(cached != null) {
                    Object[] values = ((EntityDefinition)schema).snapshotValues(entity);
                    ((EntityDefinition)schema).setValuesCopy(values, cached);
                    return;
                }
                delegate.update(pk, entity);
                cacheEntity(delegate.copy(entity));
            } else {
                flushCache();
                this.delegate.update(pk, entity);
            }
        }
    }

    @Override
    public void update(Object pk, Object value) {
        update(pk, (T) (Entity) value);
    }

    @Override
    public T newEntity() {
        return delegate.newEntity();
    }

    @Override
    public void reset() {
        clearCache();
        delegate.reset();
    }

    public List<T> findMatching(T x) {
        applyPending();
        return delegate.findMatching(x);
    }

    @Override
    public List findMatching(Object o) {
        return findMatching((T) (Entity) o);
    }

    /**
     * Removing the entry from the map keeps a later flush from writing it back. The removed entry,
     * which is null on a miss, goes to delegate.remove before the delete by key.
     */
    @Override
    public void deleteById(Object pk) {
        synchronized (lock) {
            if(singleKey) {
                Object key = toKey(pk);
                T cached;
                synchronized (lock) {
                    cached = cacheMap.remove(key);
                }
                delegate.remove(cached);
                delegate.deleteById(pk);
            } else {
                flushCache();
                this.delegate.deleteById(pk);
            }
        }
    }

    /**
     * In single-key mode callers get a delegate copy rather than the cached instance, so their
     * changes take effect only through update. A miss loads from the delegate and caches the
     * loaded entity itself.
     */
    @Override
    public T findById(Object pk) {
        synchronized (lock) {
            if(singleKey) {
                T cached = lookupCached(pk);
                if (cached != null) {
                    return delegate.copy(cached);
                }
                T res = delegate.findById(pk);
                if (res != null) {
                    cacheEntity(res);
                    return delegate.copy(res);
                } else {
                    return null;
                }
            } else {
                flushCache();
                return delegate.findById(pk);
            }
        }
    }

    @Override
    public void flush() {
        flushCache();
        delegate.flush();
    }

    @Override
    public void remove(Object o) {
    }

    public void populate(T e, List<T> others) {
        applyPending();
        delegate.populate(e, others);
    }

    @Override
    public void populate(Object o, List list) {
        populate((T) (Entity) o, list);
    }

    /**
     * A cacheLimit of 0 or less means no limit; otherwise a full cache is flushed before the new
     * entity is added. With a limit of 3 and 3 entries, staging a fourth writes the three and
     * leaves only the new one cached. In single-key mode, staging an entity whose key is already
     * cached replaces the earlier one.
     */
    public void stage(T obj) {
        synchronized (lock) {
            if (singleKey) {
                if (cacheLimit > 0 && cacheLimit <= cacheMap.size()) {
                    flushCache();
                }
                cacheEntity(obj);
            } else {
                if (cacheLimit > 0 && cacheList.size() >= cacheLimit) {
                    flushCache();
                }
                cacheList.add(obj);
            }
        }
    }

    @Override
    public void stage(Object o) {
        stage((T) (Entity) o);
    }

    /**
     * Accepts either an entity, whose value at keyIndex becomes the key, or a bare key value,
     * which is used as it is.
     */
    public Object toKey(Object obj) {
        Object key = obj instanceof Entity ? ((EntityDefinition)schema).getValue(obj, keyIndex) : obj;
        return key;
    }

    // writes all cached entities to the delegate and empties the cache
    public void flushCache() {
        synchronized (lock) {
            if (singleKey) {
                // Entries are detached before writing. If a delegate write throws, commit is
                // skipped, end still runs, and the detached entries are put back.
                transactions.begin();
                Map<Object,T> old = cacheMap;
                cacheMap = new HashMap();
                boolean committed = false;
                try {
                    for (T e : old.values()) {
                        delegate.stage(e);
                    }
                    transactions.commit();
                    committed = true;
                } finally {
                    if (!committed)
                        cacheMap = old;
                    transactions.end();
                }
            } else {
                // List mode uses the same detach, write and restore scheme as the keyed map above.
                transactions.begin();
                List<T> old = cacheList;
                cacheList = new LinkedList();
                boolean committed = false;
                try {
                    for (T e : old) {
                        delegate.stage(e);
                    }
                    transactions.commit();
                    committed = true;
                } finally {
                    if (!committed)
                        cacheList = old;
                    transactions.end();
                }
            }
        }
    }

    @Override
    public Condition<T> query() {
        return delegate.query();
    }

    /**
     * Like clearCache, truncate, discard and reset drop pending entries without writing them to
     * the delegate.
     */
    @Override
    public void truncate() {
        clearCache();
        delegate.truncate();
    }

    @Override
    public void discard() {
        clearCache();
        delegate.discard();
    }

    // writes cached entities to the delegate; keyed caches keep their entries
    public void applyPending() {
        synchronized (lock) {
            if (singleKey) {
                // The map is not detached here, so nothing needs restoring on failure, and
                // iterating a copy of the values keeps the loop apart from changes to the map.
                transactions.begin();
                try {
                    for (T e : new LinkedList<>(cacheMap.values()) ) {
                        delegate.stage(e);
                    }
                    transactions.commit();
                } finally {
                    transactions.end();
                }
            } else {
                // A list cache has no lookups to serve, so its entries are flushed and removed
                // instead.
                flushCache();
            }
        }
    }

    @Override
    public void setOrdering(Selection Selection) {
        synchronized (lock) {
            flushCache();
            delegate.setOrdering(Selection);
        }
    }

    @Override
    public List<T> select(Selection selection) {
        synchronized (lock) {
            applyPending();
            return delegate.select(selection);
        }
    }

    @Override
    public void createTable() {
        flushCache();
        delegate.createTable();
    }


    @Override
    public List listRelated(Object entity) {
        Entity ent = (Entity)entity;
        applyPending();
        return ((Repository) delegate).listRelated(ent);
    }

    @Override
    public Class<?> getEntityClass() {
        return ((EntityDefinition)schema).entityClass;
    }


}
