/*
 * Stores entities in an Android SQLite table through the inherited database, table name and
 * definition. createTable builds the CREATE TABLE statement from the definition's columns. insert
 * and update copy a snapshot of an entity's values into ContentValues by column name and skip the
 * id column, which the update uses only in its WHERE clause. Staged writes are refused.
 */
package app.persistence.cache;

import android.content.ContentValues;

import ch.dorlevan.persistence.Entity;

import app.persistence.Definition;
import app.persistence.Definition.ColumnDef;
import app.persistence.Definition.ColumnType;
import app.persistence.EntityDefinition;

public class SqliteTable<T extends Entity> extends EntityDao<T> {
    public int idIndex;
    public String idColumn;

    public SqliteTable(SqliteStorage db, Definition definition) {
        super(db, definition);
    }

    /**
     * idIndex and idColumn are recomputed from the definition on each call, so an update does not
     * depend on createTable having run on this instance. The definition needs at least one id
     * column.
     */
    public void update(T entity) {
        EntityDefinition ed = (EntityDefinition) definition;
        idIndex = ed.idColumns[0];
        idColumn = ed.columns[idIndex].name;
        ContentValues cv = new ContentValues();

        Object[] values = ((EntityDefinition)definition).snapshotValues(entity);
        ColumnDef[] columns = ((EntityDefinition)definition).columns;
        for (int i = 0; i < values.length; i++) {
            ColumnDef column = columns[i];
            if (column.primary) {
                continue;
            }
            // null values leave the stored column untouched
            if (values[i] == null) {
                continue;
            }
            // Each value is cast to the class its ColumnType implies, and a value of any other
            // class throws ClassCastException.
            if (column.type == ColumnType.String) {
                cv.put(column.name, (String) values[i]);
            } else if (column.type == ColumnType.Integer) {
                cv.put(column.name, (Integer) values[i]);
            } else if (column.type == ColumnType.Long) {
                cv.put(column.name, (Long) values[i]);
            } else if (column.type == ColumnType.Boolean) {
                cv.put(column.name, (Boolean) values[i]);
            } else if (column.type == ColumnType.Double) {
                cv.put(column.name, (Double) values[i]);
            }
        }
        // The row is selected by the text of its id value, for example id=7 for a column named id
        // holding 7. The count of changed rows is not checked.
        Object[] idv = ((EntityDefinition)definition).snapshotValues(entity);
        database.database.update(tableName, cv, idColumn + "=" + idv[idIndex], null);
    }

    public void rejectWrite(Entity obj) {
        throw new UnsupportedOperationException();
    }

    /**
     * Unlike update, null values are written as explicit NULLs, and a column type outside the five
     * known ones also becomes NULL. The primary column is left out so SQLite assigns it, and the
     * new row id from insertOrThrow is returned narrowed to int. A failed insert throws
     * SQLException rather than returning -1.
     */
    public Integer insert(T entity) {
        ContentValues cv = new ContentValues();
        Object[] values = ((EntityDefinition)definition).snapshotValues(entity);
        ColumnDef[] columns = ((EntityDefinition)definition).columns;
        for (int i = 0; i < values.length; i++) {
            ColumnDef column = columns[i];
            if (column.primary) {
                continue;
            }
            if (values[i] == null) {
                cv.putNull(column.name);
            } else if (column.type == ColumnType.String) {
                cv.put(column.name, (String) values[i]);
            } else if (column.type == ColumnType.Integer) {
                cv.put(column.name, (Integer) values[i]);
            } else if (column.type == ColumnType.Long) {
                cv.put(column.name, (Long) values[i]);
            } else if (column.type == ColumnType.Boolean) {
                cv.put(column.name, (Boolean) values[i]);
            } else if (column.type == ColumnType.Double) {
                cv.put(column.name, (Double) values[i]);
            } else {
                cv.putNull(column.name);
            }
        }
        int id = (int)database.database.insertOrThrow(tableName, null, cv);
        return id;
    }

    /**
     * This table accepts no staged writes; rows go in through insert and update.
     */
    @Override
    public void stage(Object o) {
        throw new UnsupportedOperationException();
    }

    /**
     * The table must not exist yet, and the definition must have exactly one id column, of type
     * Integer. Each violation throws IllegalStateException before any SQL runs.
     */
    @Override
    public void createTable() {
        if (database.tableExists(tableName)) {
            throw new IllegalStateException("Table already exists");
        }
        int[] idColumns = ((EntityDefinition)definition).idColumns;
        if (idColumns.length != 1) {
            if (idColumns.length > 1) {
                throw new IllegalStateException("Needs only one Id column");
            } else {
                throw new IllegalStateException("Needs one Id column");
            }
        }
        idIndex = idColumns[0];
        ColumnDef[] columns = ((EntityDefinition)definition).columns;
        ColumnDef co = columns[idIndex];
        ColumnDef[] cols = columns;
        if (co.type != ColumnType.Integer) {
            throw new IllegalStateException("Id column must be of type Integer");
        }
        idColumn = co.name;
        StringBuilder sbld = new StringBuilder();
        sbld.append("CREATE TABLE " + tableName + " ( ");
        // Columns appear in definition order, separated by commas, with the id column marked
        // PRIMARY KEY AUTOINCREMENT. For columns id and name of table t this gives CREATE TABLE t
        // ( id TYPE PRIMARY KEY AUTOINCREMENT, name TYPE );, where each TYPE comes from sqlType.
        for (int i = 0, l = cols.length; i < l; i++) {
            ColumnDef column = cols[i];
            if (i > 0) {
                sbld.append(", ");
            }
            if (column.primary) {
                sbld.append(String.format("%s %s PRIMARY KEY AUTOINCREMENT", column.name, sqlType(column)));
            } else {
                sbld.append(String.format("%s %s", column.name, sqlType(column)));
            }
        }
        sbld.append(" );");

        String sql = sbld.toString();
        database.database.execSQL(sql);
    }

}
