/*
 * Declares the operations one repository offers over entities of type T, from lookup by id to
 * table setup. query hands out a Condition whose factory methods build comparisons, and select and
 * setOrdering take a Selection that holds those conditions.
 */
package app.persistence;

import java.util.List;

/**
 * Storage operations for one entity type. CachedRepository wraps another implementation of this
 * interface.
 */
public interface Repository<T> {
    void flush();

    T findById(Object id);

    T copy(T obj);

    void stage(T obj);

    void discard();

    List<T> listRelated(T obj);

    Condition<T> query();

    void setOrdering(Selection selection);

    T newEntity();

    void populate(T obj, List<T> list);

    List<T> select(Selection selection);

    List<T> findMatching(T obj);

    Class<?> getEntityClass();

    void truncate();

    void deleteById(Object id);

    void update(Object id, T obj);

    void reset();

    void remove(T obj);

    List<T> selectAll();

    void createTable();
}
