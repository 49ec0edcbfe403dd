/*
 * Caches entities of one mapping in front of a delegate repository and holds staged writes until a
 * flush stages them to the delegate inside one transaction. When the mapping has exactly one id
 * column, entities live in a map keyed by that column's value and are mirrored into per-column
 * sorted indexes of Integer values, which let query answer integer comparisons without the
 * delegate. With composite ids, staged entities only wait in a pending list, and lookups flush
 * first and go to the delegate. Delegate reads are preceded by flushKeepingCache or flushAndReset,
 * so the delegate sees staged changes.
 */
package app.persistence.cache;

import android.util.Log;

import app.persistence.Condition;
import app.persistence.Definition;
import app.persistence.EntityDefinition;
import app.persistence.Repository;
import app.persistence.Selection;

import ch.dorlevan.persistence.Entity;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class EntityCache<T extends Entity> implements Repository<T> {

    /**
     * Two entries are equal when they hold equal keys; the sort value is ignored.
     * HashSet intersection therefore matches by entity, across indexes. entityRef must be non-null
     * when hashed.
     */
    public class IndexEntry {
        public IndexEntry(Object entityRef, Integer sortValue) {
            this.entityRef = entityRef;
            this.sortValue = sortValue;
        }
        public Object entityRef;
        public Integer sortValue;
        /**
         * Passing anything that is not an IndexEntry throws ClassCastException from the cast.
         */
        public boolean equals(Object other) {
            Object otherRef = ((IndexEntry) other).entityRef;
            return entityRef == otherRef || (entityRef != null && entityRef.equals(otherRef));
        }
        public int hashCode() {
            return entityRef.hashCode();
        }
    }

    /**
     * Orders by sortValue, which must be non-null because it is unboxed. On equal sort values,
     * equal keys give 0, a null key sorts first, and other keys are ordered by hash code and then
     * by string form, so entries sharing a sort value are all kept.
     */
    public class SortedIndex<K> extends TreeSet<IndexEntry> {
        public SortedIndex() {
            super(new Comparator<IndexEntry>() {
                public int compare(IndexEntry value1, IndexEntry value2) {
                    if (value1.sortValue < value2.sortValue)
                        return -1;
                    if (value1.sortValue > value2.sortValue)
                        return 1;
                    // Only query's range bounds use a null key, and it places a bound before every
                    // real entry with the same sort value, so (null, 5) precedes every entry
                    // valued 5.
                    if (value1.entityRef == null || value2.entityRef == null)
                        return value1.entityRef == null ? (value2.entityRef == null ? 0 : -1) : 1;
                    if (value1.entityRef.equals(value2.entityRef))
                        return 0;
                    int hash1 = value1.entityRef.hashCode();
                    int hash2 = value2.entityRef.hashCode();
                    if (hash1 != hash2)
                        return hash1 < hash2 ? -1 : 1;
                    // Unequal keys with the same hash code fall back to comparing their string
                    // forms.
                    return value1.entityRef.toString().compareTo(value2.entityRef.toString());
                }
            });
        }
    };

    public Repository<T> delegate;
    /**
     * Entities keyed by their key field value as toKey gives it; filled by the single-id paths and
     * by select.
     */
    public Map<Object, T> entities = new HashMap<Object, T>();
    /**
     * Entities staged under a composite-id mapping, in stage order with duplicates kept, until
     * flushAndReset stages them to the delegate.
     */
    public List<T> pending = new LinkedList<T>();
    /**
     * Maps a column identifier, as looked up in the mapping's columnIndexes, to the sorted index
     * of the Integer values cached entities hold in that column.
     */
    public HashMap<Object, SortedIndex<IndexEntry>> indexes = new HashMap<Object, SortedIndex<IndexEntry>>();
    public Definition<T> mapping;
    public Transaction transaction;
    public Object lock = new Object();
    /**
     * Column number of the single id column; assigned only when singleKey is set.
     */
    public int keyField;
    public boolean singleKey = false;

    /**
     * Registers an empty index for a column; registering the same column again leaves the existing
     * index and its entries untouched. Entities already cached are not back-filled, so only later
     * putCached calls add entries.
     */
    public void addIndex(Object index) {
        try {
            if (indexes.containsKey(index))
                throw new IllegalStateException("Index exists");

            SortedIndex<IndexEntry> map = new SortedIndex<IndexEntry>();
            indexes.put(index, map);
        } catch (IllegalStateException ignore) {
        }
    }

    /**
     * mapping must be an EntityDefinition or the cast throws ClassCastException. Exactly one id
     * column enables the keyed cache; zero or several select the pending-list mode.
     */
    public EntityCache(Transaction transaction, Definition<T> mapping, Repository<T> delegate) {
        EntityDefinition<T> extension = (EntityDefinition<T>) mapping;
        if (extension.idColumns.length == 1) {
            singleKey = true;
            keyField = extension.idColumns[0];
        } else {
            singleKey = false;
        }
        this.transaction = transaction;
        this.mapping = mapping;
        this.delegate = delegate;
    }


    public void createTable() {
        delegate.createTable();
    }

    public void truncate() {
        delegate.truncate();
    }

    /**
     * Lets callers pass either an entity or a bare key: an entity yields its key field value,
     * anything else is used unchanged.
     */
    public final Object toKey(Object entity) {
        if (entity instanceof Entity)
            return ((EntityDefinition<T>) mapping).getValue((Entity) entity, keyField);
        return entity;
    }

    /**
     * index must be registered and listed in columnIndexes, otherwise map is null or unboxing a
     * null column number throws. Only Integer values are indexed, so an entity holding null or
     * another type in that column is absent from the index and not returned by query's cache path.
     */
    public final void addIndexEntry(Object index, T entity, Object key) {
        SortedIndex<IndexEntry> map = indexes.get(index);
        int indexField = ((Integer)((EntityDefinition) mapping).columnIndexes.get(index));
        Object value = ((EntityDefinition<T>) mapping).getValue(entity, indexField);
        if (value instanceof Integer)
            map.add(new IndexEntry(key, (Integer) value));
    }

    /**
     * The TreeSet finds the entry through its comparator, so entity must still hold the value that
     * was indexed; after the value changes, the old entry is not found and stays.
     */
    public final void removeIndexEntry(Object index, T entity, Object key) {
        SortedIndex<IndexEntry> map = indexes.get(index);
        int indexField = ((EntityDefinition<T>) mapping).columnIndexes.get(index);
        Object value = ((EntityDefinition<T>) mapping).getValue(entity, indexField);
        if (value instanceof Integer)
            map.remove(new IndexEntry(key, (Integer) value));
    }

    /**
     * For a String key containing /Active or /Passive past its first character, it also logs an
     * error when the cached entity's own key field differs from the lookup key ignoring case; the
     * returned entity is the same either way.
     */
    public final T getCached(Object key) {
        key = toKey(key);
        synchronized (lock) {
            if (key instanceof String) {
                String lowercaseKey = ((String) key);
                if (lowercaseKey.indexOf("/Active") > 0 || lowercaseKey.indexOf("/Passive") > 0) {
                    T entity = entities.get(key);
                    if (entity != null) {
                        Object compareKey = ((EntityDefinition<T>) mapping).getValue(entity, keyField);
                        if (compareKey instanceof String) {
                            String compareLowercaseKey = (String) compareKey;
                            if (!lowercaseKey.equalsIgnoreCase(compareLowercaseKey)) {
                                Log.e("MelteMex", "ERROR: cacheGet: " + lowercaseKey + "->" + compareLowercaseKey);
                            }
                        }
                    }
                }
            }
            return entities.get(key);
        }
    }

    public final void putCached(T entity) {
        // Stores the entity under its own key field value and refreshes its entries in every
        // registered index.
        Object key = toKey(entity);
        synchronized (lock) {
            if (key instanceof String) {
                String lowercaseKey = ((String) key);
                if (lowercaseKey.indexOf("/Active") > 0 || lowercaseKey.indexOf("/Passive") > 0) {
                    Object compareKey = ((EntityDefinition<T>) mapping).getValue(entity, keyField);
                    if (compareKey instanceof String) {
                        String compareLowercaseKey = (String) compareKey;
                        if (!lowercaseKey.equalsIgnoreCase(compareLowercaseKey)) {
                            Log.e("MelteMex", "ERROR: cachePut: " + lowercaseKey + "->" + compareLowercaseKey);
                        }
                    }
                }
            }
            // Replacing an entity under an existing key swaps its index entries for new ones.
            T previous = entities.put(key, entity);
            for (Object index : indexes.keySet()) {
                if (previous != null)
                    removeIndexEntry(index, previous, key);
                addIndexEntry(index, entity, key);
            }
        }
    }

    /**
     * Drops the entity and its index entries; returns it, or null when nothing was cached under
     * that key.
     */
    public final T removeCached(Object key) {
        key = toKey(key);
        synchronized (lock) {
            T entity = entities.remove(key);
            if (entity != null) {
                for (Object index : indexes.keySet()) {
                    removeIndexEntry(index, entity, key);
                }
            }
            return entity;
        }
    }

    /**
     * Use this method with great care!
     * <p>
     * Finds the entities matching the selection. Integer conditions are answered from the
     * cache indexes; any other condition flushes the cache and queries the delegate.
     * </p>
     *
     * @param selection
     *            the selection
     * @return the list of matching entities (maybe empty)
     */

    public List<T> query(Selection selection) {
        // Each indexed and-clause narrows the hits below by intersection. Any or-clause sends the
        // whole selection to the delegate.
        List<Condition> clauses = new LinkedList(selection.andClauses);
        clauses.addAll(selection.orClauses);
        // Besides or-clauses, any clause whose value is not an Integer also sends the selection to
        // the delegate.
        boolean hasStringClauses = !selection.orClauses.isEmpty();
        for (Condition clause : clauses) {
            if (!(clause.value instanceof Integer)) {
                hasStringClauses = true;
                break;
            }
        }

        if (hasStringClauses) {
            // The delegate only knows what was staged to it, so cached changes are pushed first,
            // keeping the cache.
            flushKeepingCache();
            return delegate.select(selection);
        }

        // hits stays null until a clause on an indexed column with one of =, >, >=, <, <= is met;
        // other clauses narrow nothing, and with none of these query returns an empty list.
        HashSet<IndexEntry> hits = null;
        for (Condition clause : clauses) {
            HashSet<IndexEntry> matches = null;
            Object column = clause.column;
            Object value = clause.value;
            String operator = clause.operator;
            // The early return above guarantees value is an Integer here.
            Integer intValue = (Integer)value;

            synchronized (lock) {
                SortedIndex<IndexEntry> index = indexes.get(column);
                if (index != null) {
                    if (operator.equals("=")) {
                        matches = new HashSet<IndexEntry>();
                        IndexEntry fromElement = new IndexEntry(null, intValue);
                        // subSet excludes its upper bound, so "= 5" ends before sort value 6.
                        IndexEntry toElement = new IndexEntry(null, intValue+1);
                        Set<IndexEntry> set = index.subSet(fromElement, toElement);
                        matches.addAll(set);
                    } else if (operator.equals(">")) {
                        matches = new HashSet<IndexEntry>();
                        // > 5 starts at (null, 6), the lowest possible entry valued 6, so entries
                        // valued 5 are skipped.
                        IndexEntry fromElement = new IndexEntry(null, intValue+1);
                        Set<IndexEntry> set = index.tailSet(fromElement);
                        matches.addAll(set);
                    } else if (operator.equals(">=")) {
                        matches = new HashSet<IndexEntry>();
                        IndexEntry fromElement = new IndexEntry(null, intValue);
                        Set<IndexEntry> set = index.tailSet(fromElement);
                        matches.addAll(set);
                    } else if (operator.equals("<")) {
                        matches = new HashSet<IndexEntry>();
                        // headSet excludes its bound, so < 5 stops before (null, 5), which
                        // precedes every entry valued 5.
                        IndexEntry toElement = new IndexEntry(null, intValue);
                        Set<IndexEntry> set = index.headSet(toElement);
                        matches.addAll(set);
                    } else if (operator.equals("<=")) {
                        matches = new HashSet<IndexEntry>();
                        // <= 5 stops before (null, 6), so every entry valued 5 is kept.
                        IndexEntry toElement = new IndexEntry(null, intValue+1);
                        Set<IndexEntry> set = index.headSet(toElement);
                        matches.addAll(set);
                    }
                }
            }

            if (matches != null) {
                if (hits != null)
                    hits.size();
                matches.size();
                // Each match set narrows the hits; the first one replaces null hits.
                if (hits != null) {
                    // Example: hits {A, B} from one column and matches {B, C} from another leave
                    // {B}, even though B's sort values differ between the two indexes.
                    HashSet<IndexEntry> newHits = new HashSet<IndexEntry>();
                    for (IndexEntry entry : hits) {
                        if (matches.contains(entry)) {
                            newHits.add(entry);
                        }
                    }
                    hits = newHits;
                    continue;
                }
                hits = matches;
            }
        }
        List<T> result = new LinkedList<T>();
        if (hits != null) {
            for (IndexEntry entry : hits) {
                // findById goes to the delegate when the key is no longer cached; keys it cannot
                // resolve are dropped from the result.
                T k = findById(entry.entityRef);
                if (k != null)
                    result.add(k);
            }
        }
        return result;
    }

    public void reset() {
        // Staged entities are committed and the cache cleared before the delegate resets.
        flushAndReset();
        delegate.reset();
    }

    @Override
    public List<T> listRelated(T entity) {
        // Staged entities are written first so the delegate's answer reflects them; the cache
        // stays filled.
        flushKeepingCache();
        return delegate.listRelated(entity);
    }

    @Override
    public T newEntity() {
        return delegate.newEntity();
    }

    /**
     * With one id column, a hit returns delegate.copy of the cached instance, and a miss loads
     * from the delegate, caches that instance and returns a copy of it. With composite ids toKey
     * cannot form a key, so pending entities are committed and the lookup goes straight to the
     * delegate.
     */
    public T findById(Object id) {
        synchronized (lock) {
            if (singleKey) {
                T cached = getCached(id);
                if (cached != null)
                    return delegate.copy(cached);
                cached = delegate.findById(id);
                if (cached != null) {
                    putCached(cached);
                    return delegate.copy(cached);
                } else
                    return null;
            } else {
                flushAndReset();
                return delegate.findById(id);
            }
        }
    }

    public Condition<T> query() {
        return delegate.query();
    }

    public T copy(T entity) {
        return delegate.copy(entity);
    }

    /**
     * Stages every cached entity inside one transaction and leaves the map and indexes as they
     * are; the loop runs over a list snapshot of the values. If staging throws, end() without
     * commit() rolls the transaction back. Composite-id mappings have no map to keep, so they take
     * flushAndReset.
     */
    public void flushKeepingCache() {
        synchronized (lock) {
            if (singleKey) {
                transaction.begin();
                try {
                    List<T> temp = new LinkedList<T>(entities.values());
                    for (T entity : temp) {
                        delegate.stage(entity);
                    }
                    transaction.commit();
                } finally {
                    transaction.end();
                }
            } else {
                flushAndReset();
            }
        }
    }

    public void flush() {
        // Commits staged entities and clears the cache before the delegate flushes its own state.
        flushAndReset();
        delegate.flush();
    }

    /**
     * The map is swapped before staging, so the cache is empty afterwards. If staging throws, the
     * swapped-out entities are put back. end() runs in any case, and without commit() the
     * transaction's work is discarded.
     */
    public void flushAndReset() {
        synchronized (lock) {
            if (singleKey) {
                transaction.begin();
                Map<Object, T> toCommit = entities;
                entities = new HashMap<Object, T>();
                boolean committed = false;
                try {
                    for (T entity : toCommit.values()) {
                        delegate.stage(entity);
                    }
                    transaction.commit();
                    committed = true;
                } finally {
                    if (!committed)
                        entities = toCommit;
                    transaction.end();
                }
                // Reached only after a successful commit; if staging threw, the exception skips
                // this, so the indexes still match the restored map.
                for (SortedIndex<IndexEntry> index : indexes.values()) {
                    index.clear();
                }
            } else {
                // Composite ids use the same swap-and-restore pattern on the pending list; the
                // indexes are not touched.
                transaction.begin();
                List<T> toCommit = pending;
                pending = new LinkedList<T>();
                boolean committed = false;
                try {
                    for (T entity : toCommit) {
                        delegate.stage(entity);
                    }
                    transaction.commit();
                    committed = true;
                } finally {
                    if (!committed)
                        pending = toCommit;
                    transaction.end();
                }
            }
        }
    }

    /**
     * With one id column the entity replaces any cached one under the same key, so a flush writes
     * only the latest staged state per key; otherwise each call is queued, duplicates included.
     */
    public void stage(T entity) {
        synchronized (lock) {
            if (singleKey)
                putCached(entity);
            else
                pending.add(entity);
        }
    }

    public void discard() {
        // Staged entities are committed and the cache cleared before delegate.discard runs.
        flushAndReset();
        delegate.discard();
    }

    public void populate(T entity, List<T> foreignEntities) {
        // Staged entities reach the delegate first so populate sees them; the cache is kept.
        flushKeepingCache();
        delegate.populate(entity, foreignEntities);
    }


    /**
     * On a cache hit the change stays in the cache and reaches the delegate only on a later flush;
     * on a miss it goes through delegate.update at once and a copy is cached.
     */
    public void update(Object id, T entity) {
        synchronized (lock) {
            if (singleKey) {
                T cached = getCached(id);
                if (cached != null) {
                    Object[] values = ((EntityDefinition<T>) mapping).snapshotValues(entity);
                    // Removed before the values change because removeIndexEntry finds entries by
                    // the entity's current column values; mutating first would leave the old index
                    // entries behind. putCached below then indexes the new values.
                    removeCached(id);
                    ((EntityDefinition<T>) mapping).setValuesCopy(values, cached);
                    putCached(cached);
                } else {
                    delegate.update(id, entity);
                    T written = delegate.copy(entity);
                    putCached(written);
                }
            } else {
                flushAndReset();
                delegate.update(id, entity);
            }
        }
    }

    public List findMatching(T entity) {
        // Staged changes are written first, keeping the cache, so the delegate matches against
        // current data.
        flushKeepingCache();
        return delegate.findMatching(entity);
    }

    public void deleteById(Object key) {
        synchronized (lock) {
            if (singleKey) {
                // Taken out of the cache first so a later flush does not stage the deleted entity
                // again.
                T cached = removeCached(key);
                delegate.remove(cached);
                delegate.deleteById(key);
            } else {
                flushAndReset();
                delegate.deleteById(key);
            }
        }
    }

    @Override
    public void remove(T entity) {

    }

    @Override
    public void setOrdering(Selection selection) {
        synchronized (lock) {
            flushAndReset();
            delegate.setOrdering(selection);
        }
    }

    @Override
    public Class<?> getEntityClass() {
        return ((EntityDefinition) mapping).entityClass;
    }

    @Override
    public List<T> select(Selection selection) {
        // Flushes and clears so the delegate sees staged changes, then caches every result. The
        // returned objects are the instances now held in the cache, whereas findById returns
        // delegate.copy results.
        synchronized (lock) {
            flushAndReset();
            List<T> result = delegate.select(selection);
            for (T entity : result) {
                putCached(entity);
            }
            return result;
        }
    }

    @Override
    public List<T> selectAll() {
        // Staged changes are written first so the full list includes them; the cache is kept.
        flushKeepingCache();
        return delegate.selectAll();
    }

}
