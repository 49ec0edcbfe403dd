/*
 * Maps entities described by an EntityDefinition onto one SQLite table named after the entity
 * class's simple name, building SQL text from the definition's column array and its id column
 * indexes. Reads run a Cursor query, decode each row into an Object[] by the definition's column
 * types (readRow by position, readRowByName by column name), and turn it into an entity taken from
 * the ObjectPool when acquire returns one, or a newly created one otherwise. Writes go through
 * replace, an insert-or-replace of every column, and deleteById, whose WHERE text comes from
 * buildIdWhere. createTable, flush and discard manage the table's structure, and flush rebuilds
 * the table by renaming it away, recreating it and copying the columns old and new share. remove
 * hands entities to the pool that the read methods draw from.
 */
package app.persistence.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteException;

import app.analytics.CommonUtils;
import app.format.ObjectPool;
import app.persistence.Condition;
import app.persistence.Definition;
import app.persistence.EntityDefinition;
import app.persistence.Repository;
import app.persistence.Selection;
import ch.dorlevan.persistence.Entity;
import app.util.StringBuilders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * The constructor and the methods cast definition to EntityDefinition, so only an EntityDefinition
 * works here; a plain Definition fails with a ClassCastException already in the constructor.
 */
public class EntityDao<T extends Entity> implements Repository {
    public Definition<T> definition;
    public String tableName;
    public SqliteStorage database;
    /**
     * Pool shared by every read method and by newEntity and copy; when acquire returns null the
     * code builds a fresh entity instead.
     */
    public ObjectPool<T> cache = new ObjectPool<>(Integer.MAX_VALUE);

    public EntityDao(SqliteStorage database, Definition<T> definition) {
        this.definition = definition;
        // The table name is the class's simple name, so two entity classes with the same simple
        // name in different packages map to one table.
        this.tableName = ((EntityDefinition) definition).entityClass.getSimpleName();
        this.database = database;
    }

    @SuppressWarnings("unchecked")
    public final LinkedList<Object[]> queryByValues(T entity) {
        LinkedList<Object[]> rows = new LinkedList<>();
        // snapshotValues yields one value per column, in the order of columns, which is why index
        // i is used for both arrays.
        Object[] values = ((EntityDefinition) definition).snapshotValues(entity);
        Definition.ColumnDef[] columns = ((EntityDefinition) definition).columns;
        StringBuilder where = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            // Null fields add no condition, so only the sample's non-null fields filter rows; a
            // sample with every field null leaves the WHERE empty, and the query then returns
            // every row.
            if (values[i] == null) continue;
            if (where.length() > 0)
                where.append(" AND ");
            Definition.ColumnDef column = columns[i];
            // Strings are quoted with single quotes doubled, so a column title holding O'Neil
            // becomes title='O''Neil'; booleans become 1 or 0, and doubles use toString with any
            // comma turned into a dot, so 2.5 becomes 2.5.
            if (column.type == Definition.ColumnType.String)
                where.append(CommonUtils.formatUs("%s='%s'", column.name, ((String) values[i]).replace("'", "''")));
            else if (column.type == Definition.ColumnType.Integer)
                where.append(CommonUtils.formatUs("%s=%d", column.name, (Integer) values[i]));
            else if (column.type == Definition.ColumnType.Long)
                where.append(CommonUtils.formatUs("%s=%d", column.name, (Long) values[i]));
            else if (column.type == Definition.ColumnType.Boolean)
                where.append(CommonUtils.formatUs("%s=%d", column.name, ((boolean) values[i]) ? 1 : 0));
            else if (column.type == Definition.ColumnType.Double)
                where.append(CommonUtils.formatUs("%s=%s", column.name, ((Double) values[i]).toString().replace(',', '.')));
            else where.append(CommonUtils.formatUs("%s=null", column.name));
        }
        String whereClause = where.toString();
        // Rows come back sorted ascending by the id columns.
        String orderBy = buildOrderBy(true);
        Cursor cursor = null;
        try {
            cursor = database.database.query(tableName, null, whereClause, null, null, null, orderBy);
            if (cursor.getCount() > 0) {
                Definition.ColumnDef[] cols = ((EntityDefinition) definition).columns;
                // The query selects all columns and readRow reads by position, so the table must
                // have exactly as many columns as the definition; otherwise the method throws
                // before reading.
                if (cols.length != cursor.getColumnCount())
                    throw new IllegalStateException("Columns not match");
                // getCount above is positive, so moveToFirst lands on a row and the do-while reads
                // at least one.
                cursor.moveToFirst();
                do {
                    Object[] row = readRow(cursor, cols);
                    rows.add(row);
                } while (cursor.moveToNext());
            }
        } finally {
            // The cursor is closed on every path, including when the column check throws.
            if (cursor != null) cursor.close();
        }
        return rows;
    }

    /**
     * Joins the id column names in idColumns order; for ids at indexes 0 and 2 named a and c,
     * false gives a DESC, c DESC and true gives a, c. With no id columns the result is empty and
     * queries get no ORDER BY.
     */
    public final String buildOrderBy(boolean ascending) {
        int[] ids = ((EntityDefinition) definition).idColumns;
        Definition.ColumnDef[] columns = ((EntityDefinition) definition).columns;
        StringBuilder orderBy = new StringBuilder();
        for (int id : ids) {
            if (orderBy.length() > 0) orderBy.append(", ");
            orderBy.append(columns[id].name);
            if (!ascending) orderBy.append(" DESC");
        }
        return orderBy.toString();
    }

    /**
     * Long and Boolean share INTEGER storage; readers tell them apart by the definition's column
     * type, not by the SQL type.
     */
    public String sqlType(Definition.ColumnDef column) {
        if (column.type == Definition.ColumnType.String)
            return "TEXT";
        else if (column.type == Definition.ColumnType.Integer)
            return "INTEGER";
        else if (column.type == Definition.ColumnType.Long)
            return "INTEGER";
        else if (column.type == Definition.ColumnType.Boolean)
            return "INTEGER";
        else if (column.type == Definition.ColumnType.Double)
            return "DOUBLE";
        else return "NULL";
    }

    /**
     * Accepts either an entity whose class is exactly the definition's entity class (a subclass
     * goes to the other branch) or a bare id value, which is allowed only when the definition has
     * a single id column.
     */
    public final String buildIdWhere(Object id) {
        int[] ids = ((EntityDefinition) definition).idColumns;
        EntityDefinition entityDefinition = (EntityDefinition) definition;
        Object[] values;
        // A null id fails here with a NullPointerException, since getClass is called on it.
        if (id.getClass() == entityDefinition.entityClass) {
            values = EntityDefinition.copyArray(((Entity) id).getValues());
        } else {
            if (entityDefinition.idColumns.length != 1) {
                throw new IllegalArgumentException("Invalid id object: " + id.toString());
            }
            // For a bare id, only the id slot of an otherwise null array is filled, so the loop
            // below emits a single condition: an Integer id 5 on a column named id gives id=5.
            values = new Object[entityDefinition.columnIndexes.size()];
            values[entityDefinition.idColumns[0]] = id;
        }
        Definition.ColumnDef[] columns = ((EntityDefinition) definition).columns;
        StringBuilder where = new StringBuilder();
        for (int i : ids) {
            // Null id parts are skipped, so an entity with every id field null yields an empty
            // string, which deleteById rejects and queryRowById runs as a query over all rows.
            if (values[i] == null) continue;
            if (where.length() > 0)
                where.append(" AND ");
            Definition.ColumnDef column = columns[i];
            if (column.type == Definition.ColumnType.String)
                where.append(CommonUtils.formatUs("%s='%s'", column.name, ((String) values[i]).replace("'", "''")));
            else if (column.type == Definition.ColumnType.Integer)
                where.append(CommonUtils.formatUs("%s=%d", column.name, (Integer) values[i]));
            else if (column.type == Definition.ColumnType.Long)
                where.append(CommonUtils.formatUs("%s=%d", column.name, (Long) values[i]));
            else if (column.type == Definition.ColumnType.Boolean)
                where.append(CommonUtils.formatUs("%s=%d", column.name, ((Boolean) values[i]) ? 1 : 0));
            else if (column.type == Definition.ColumnType.Double)
                where.append(CommonUtils.formatUs("%s=%f", column.name, (Double) values[i]));
            else where.append(CommonUtils.formatUs("%s=null", column.name));
        }
        return where.toString();
    }

    /**
     * Every column is written, nulls through putNull, so the stored row mirrors the entity's whole
     * snapshot.
     */
    public void replace(T entity) {
        ContentValues values = new ContentValues();
        Object[] vals = ((EntityDefinition) definition).snapshotValues(entity);
        Definition.ColumnDef[] columns = ((EntityDefinition) definition).columns;
        for (int i = 0; i < vals.length; i++) {
            Definition.ColumnDef column = columns[i];
            if (vals[i] == null)
                values.putNull(column.name);
            else if (column.type == Definition.ColumnType.String)
                values.put(column.name, (String) vals[i]);
            else if (column.type == Definition.ColumnType.Integer)
                values.put(column.name, (Integer) vals[i]);
            else if (column.type == Definition.ColumnType.Long)
                values.put(column.name, (Long) vals[i]);
            else if (column.type == Definition.ColumnType.Boolean)
                values.put(column.name, (Boolean) vals[i]);
            else if (column.type == Definition.ColumnType.Double)
                values.put(column.name, (Double) vals[i]);
            else values.putNull(column.name);
        }
        // replaceOrThrow runs INSERT OR REPLACE: a row with the same primary key is replaced, and
        // a failure surfaces as an SQLException instead of a -1 return.
        database.database.replaceOrThrow(tableName, null, values);
    }

    @Override
    public void createTable() {
        // Refuses an existing table, which truncate relies on to make itself a no-op when the
        // table is present.
        if (database.tableExists(tableName))
            throw new IllegalStateException("Table already exists");
        StringBuilder createTable = new StringBuilder();
        createTable.append(StringBuilders.newBuilder("CREATE TABLE ").append(tableName).append(" ( ").toString());
        Definition.ColumnDef[] columns = ((EntityDefinition) definition).columns;
        int count = columns.length;
        HashMap<String, List<String>> indexes = new HashMap<>();
        for (int i = 0; i < count; i++) {
            Definition.ColumnDef column = columns[i];
            if (i > 0) createTable.append(", ");
            // indexed holds index names separated by semicolons; columns naming the same index
            // join one composite index in column order, so x with i1;i2 and y with i1 give i1 on
            // (x, y) and i2 on (x).
            if (column.indexed != null && !column.indexed.equals("")) {
                String[] indexNames = column.indexed.split(";");
                for (String indexName : indexNames) {
                    List<String> sqlColumns = indexes.get(indexName);
                    if (sqlColumns == null) sqlColumns = new ArrayList<>();
                    sqlColumns.add(column.name);
                    // The put is needed because a list created just above is not yet in the map.
                    indexes.put(indexName, sqlColumns);
                }
            }
            // Columns flagged primary get NOT NULL; the PRIMARY KEY clause itself is built from
            // idColumns, not from this flag.
            if (column.primary)
                createTable.append(CommonUtils.formatUs("%s %s NOT NULL", column.name, sqlType(column)));
            else
                createTable.append(CommonUtils.formatUs("%s %s", column.name, sqlType(column)));
        }
        if (((EntityDefinition) definition).idColumns.length > 0) {
            createTable.append(", PRIMARY KEY ( ");
            int[] idColumns = ((EntityDefinition) definition).idColumns;
            int idcount = idColumns.length;
            for (int i = 0; i < idcount; i++) {
                // Produces "a , b  " for ids a and b (the last name followed by one space), which
                // is the layout tableSqlPkColumns later parses back.
                createTable.append(CommonUtils.formatUs("%s %s", columns[idColumns[i]].name,
                        (i == idcount - 1) ? "" : ", "));
            }
            createTable.append(" )");
        }
        createTable.append(" );");
        database.database.execSQL(createTable.toString());
        int indexNo = 0;
        // Indexes are named by table name plus a running number in HashMap value order, not by
        // their declared names, so the number a given index receives can differ between runs.
        for (List<String> indexColumns : indexes.values()) {
            if (indexColumns.isEmpty()) continue;
            // Drops a same-named index left over from an earlier table before creating it again.
            database.database.execSQL(StringBuilders.newBuilder("DROP INDEX IF EXISTS ").append(tableName).append(indexNo).toString());
            StringBuilder sb = new StringBuilder();
            sb.append("CREATE INDEX ").append(tableName).append(indexNo++).append(" ON ").append(tableName).append("(");
            for (int i = 0, size = indexColumns.size(); i < size; i++) {
                sb.append(indexColumns.get(i));
                if (i < indexColumns.size() - 1)
                    sb.append(", ");
            }
            sb.append(")");
            database.database.execSQL(sb.toString());
        }
    }

    /**
     * Rebuilds the table when its stored structure no longer matches the definition,
     * carrying over the columns both have in common.
     */
    @Override
    public void flush() {
        // A missing table is left alone; creating it is left to createTable or truncate.
        if (!database.tableExists(tableName)) return;
        // Column names are recovered by parsing the stored CREATE TABLE text, not by querying the
        // live schema.
        List<String> sqlColumns = tableSqlColumnNames(tableName);
        Definition.ColumnDef[] columns = ((EntityDefinition) definition).columns;
        // Keeps stored column names that the definition also has, compared without regard to case,
        // in stored order and spelling.
        List<String> validSqlColumns = validateColumns(sqlColumns, columns);

        List<String> sqlPkColumns = tableSqlPkColumns(tableName);
        int[] idColumns = ((EntityDefinition) definition).idColumns;
        List<String> idColumnNames = new LinkedList<>();
        for (int idColumn : idColumns)
            idColumnNames.add(columns[idColumn].name);

        List<String> validSqlIdColumns = new LinkedList<>();
        List<String> validIdColumns = new LinkedList<>();
        for (String idColumn : idColumnNames) {
            if (sqlPkColumns.contains(idColumn)) validSqlIdColumns.add(idColumn);
            if (validSqlColumns.contains(idColumn)) validIdColumns.add(idColumn);
        }

        // Four mismatch counts: stored columns unknown to the definition, definition columns not
        // stored, stored key columns not among the definition's ids, and definition ids not in the
        // stored key. With stored (a, b, c) keyed on a and a definition (a, b, d) keyed on a, the
        // shared columns are a and b, and the first two counts are 1, so the table is rebuilt.
        int sqlUnknown = sqlColumns.size() - validSqlColumns.size();
        int entityUnknown = columns.length - validSqlColumns.size();
        int sqlPkUnknown = sqlPkColumns.size() - validSqlIdColumns.size();
        int entityPkUnknown = idColumnNames.size() - validSqlIdColumns.size();
        // When all four counts are zero the structure matches and nothing is changed.
        if ((sqlUnknown <= 0) && (entityUnknown <= 0) && (sqlPkUnknown <= 0) && (entityPkUnknown <= 0)) return;

        String table = this.tableName;
        // Builds the quoted shared column list, for example "a","b", used for both the INSERT
        // target and the SELECT source.
        StringBuilder letterBuilder = new StringBuilder();
        for (int i = 0, size = validSqlColumns.size(); i < size; i++) {
            letterBuilder.append(CommonUtils.formatUs("\"%s\"", validSqlColumns.get(i)));
            if (i < size - 1) letterBuilder.append(",");
        }
        String sqlvalidColumns = letterBuilder.toString();

        // Becomes a WHERE filter such as "a" NOT NULL AND "b" NOT NULL, so rows whose shared id
        // columns hold nulls are not carried over.
        StringBuilder pkConstraintBuilder = new StringBuilder();
        for (int i = 0, size = validIdColumns.size(); i < size; i++) {
            pkConstraintBuilder.append(CommonUtils.formatUs("\"%s\" NOT NULL", validIdColumns.get(i)));
            if (i < size - 1) pkConstraintBuilder.append(" AND ");
        }
        String pkConstraint = pkConstraintBuilder.toString();

        // A temporary table with the same name may remain from an earlier run; dropping it first
        // keeps the rename below from colliding, and the exception when none exists is ignored.
        String tmpTable = CommonUtils.formatUs("%s_tmp", table);
        try {
            database.database.execSQL(CommonUtils.formatUs("DROP TABLE \"%s\"", tmpTable));
        } catch (SQLiteException e) {
            // no temporary table left over
        }
        // The rename must come before createTable, which throws while a table of this name still
        // exists.
        database.database.execSQL(CommonUtils.formatUs("ALTER TABLE \"%s\" RENAME TO \"%s\"", table, tmpTable));
        createTable();
        // With no shared columns nothing is copied, and the old rows are dropped with the
        // temporary table.
        if (sqlvalidColumns.length() > 0) {
            // With no shared id columns the filter is empty and every old row is offered to the
            // new table.
            String where = pkConstraint.length() > 0 ? StringBuilders.concat("WHERE (", pkConstraint, ")") : pkConstraint;
            try {
                String query = CommonUtils.formatUs("INSERT INTO \"%s\" (%s) SELECT %s FROM \"%s\" %s", table, sqlvalidColumns, sqlvalidColumns, tmpTable, where);
                // Under SQLite's default conflict handling a constraint failure undoes the whole
                // statement, so the INSERT OR IGNORE retry starts from an empty new table and
                // skips only the conflicting rows.
                database.database.execSQL(query);
            } catch (SQLiteConstraintException e) {
                // the rows that fit the new table are copied, the others are dropped with the temporary table
                database.database.execSQL(CommonUtils.formatUs("INSERT OR IGNORE INTO \"%s\" (%s) SELECT %s FROM \"%s\" %s", table, sqlvalidColumns, sqlvalidColumns, tmpTable, where));
            }
        }
        // Drops the renamed table once its rows are copied, so a rebuild leaves only the new
        // table.
        database.database.execSQL(CommonUtils.formatUs("DROP TABLE \"%s\"", tmpTable));
    }

    /**
     * Compares every stored name with every definition name, without regard to case; the result
     * keeps the stored spelling because it is later quoted into SQL against the old table.
     */
    private List<String> validateColumns(List<String> sqlColumns, Definition.ColumnDef[] columns) {
        List<String> valid = new LinkedList<>();
        for (String sqlColumn : sqlColumns) {
            boolean matched = false;
            for (int i = 0; i < columns.length; i++) {
                if (sqlColumn.equalsIgnoreCase(columns[i].name)) {
                    matched = true;
                    break;
                }
            }
            if (matched) valid.add(sqlColumn);
        }
        return valid;
    }

    /**
     * Reads the text between the first "(" and "PRIMARY KEY" and takes the first word of each
     * comma-separated entry; for "( id INTEGER NOT NULL, name TEXT, PRIMARY KEY ( id  ) )" the
     * result is id, name. A statement without PRIMARY KEY gives an empty list.
     */
    private List<String> tableSqlColumnNames(String tableName) {
        List<String> columns = null;
        try {
            String createTableSql = database.getTableSql(tableName);
            // This throw is caught below, so a missing statement makes the method return null
            // rather than throw.
            if (createTableSql == null)
                throw new IllegalStateException("Table structure not found");
            columns = new LinkedList<>();
            int begin = createTableSql.indexOf("(");
            int end = createTableSql.indexOf("PRIMARY KEY");
            if ((begin > 0) && (end > 0)) {
                for (String columnDef : createTableSql.substring(begin + 1, end - 1).split(",")) {
                    columnDef = columnDef.trim();
                    String[] parts = columnDef.split(" ");
                    String columnName = parts[0];
                    // One-word entries are skipped, so only entries with a name and a type count
                    // as columns.
                    if (parts.length > 1) {
                        columns.add(columnName);
                    }
                }
            }
        } catch (Exception e) {
            // keeps what was read so far, or null without a structure
        }
        return columns;
    }

    private List<String> tableSqlPkColumns(String tableName) {
        List<String> columns = null;
        try {
            String createTableSql = database.getTableSql(tableName);
            if (createTableSql == null)
                throw new IllegalStateException("Table structure not found");
            columns = new LinkedList<>();
            // Adding 13 skips past the text PRIMARY KEY ( itself; for "PRIMARY KEY ( a , b  )" the
            // text up to one character before ")" is " a , b ", which splits and trims to a and b.
            int begin = createTableSql.indexOf("PRIMARY KEY (") + 13;
            int end = createTableSql.indexOf(")", begin);
            if ((begin > 0) && (end > 0)) {
                for (String column : createTableSql.substring(begin, end - 1).split(",")) {
                    columns.add(column.trim());
                }
            }
        } catch (Exception e) {
            // keeps what was read so far, or null without a structure
        }
        return columns;
    }

    @SuppressWarnings("unchecked")
    public List<T> readAll() {
        List<T> entities = new LinkedList<>();
        Cursor cursor = null;
        try {
            cursor = database.database.query(tableName, null, null, null, null, null, null);
            if (cursor.getCount() > 0) {
                Definition.ColumnDef[] columns = ((EntityDefinition) definition).columns;
                cursor.moveToFirst();
                do {
                    Object[] values = readRowByName(cursor, columns);
                    // Pool hit: the row values are copied into the reused entity; pool miss: the
                    // definition builds a new entity from them.
                    T entity = cache.acquire();
                    if (entity != null) {
                        ((EntityDefinition) definition).setValuesCopy(values, entity);
                    } else {
                        entity = (T) ((EntityDefinition) definition).newEntity(values);
                    }
                    entities.add(entity);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return entities;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T findById(Object id) {
        // Returns null when no row has this id; more than one match throws inside queryRowById.
        Object[] values = queryRowById(id);
        if (values == null)
            return null;
        T entity = cache.acquire();
        if (entity != null) {
            ((EntityDefinition) definition).setValuesCopy(values, entity);
        } else {
            entity = (T) ((EntityDefinition) definition).newEntity(values);
        }
        return entity;
    }

    /**
     * Returns the decoded row for exactly one match, null for none, and throws when the id matches
     * several rows.
     */
    public final Object[] queryRowById(Object id) {
        String where = buildIdWhere(id);
        Cursor cursor = null;
        try {
            cursor = database.database.query(tableName, null, where, null, null, null, null);
            if (cursor.getCount() > 1)
                throw new IllegalStateException("Duplicated id");
            if (cursor.getCount() == 1) {
                Definition.ColumnDef[] columns = ((EntityDefinition) definition).columns;
                // readRow reads by position, so the column counts must agree.
                if (columns.length != cursor.getColumnCount())
                    throw new IllegalStateException("Columns not match");
                cursor.moveToFirst();
                return readRow(cursor, columns);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    @Override
    public void deleteById(Object id) {
        String where = buildIdWhere(id);
        if (where.length() == 0)
            throw new SQLException("Delete error");
        if (database.database.delete(tableName, where.toString(), null) != 1)
            throw new SQLException("Delete error");
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<T> select(Selection selection) {
        String where = selection.buildWhere();
        // The selection's enabled flag picks the sort direction on the id columns: true ascending,
        // false descending.
        String orderBy = buildOrderBy(selection.enabled);
        if (selection.key != null) {
            // The limit rides on the ORDER BY argument, so an order of id with key 10 becomes id
            // LIMIT 10 in the built query.
            orderBy = StringBuilders.newBuilder(orderBy).append(" LIMIT ").append(selection.key).toString();
        }
        List<T> entities = new LinkedList<>();
        Cursor cursor = null;
        try {
            cursor = database.database.query(tableName, null, where, null, null, null, orderBy);
            if (cursor.getCount() > 0) {
                Definition.ColumnDef[] columns = ((EntityDefinition) definition).columns;
                if (columns.length != cursor.getColumnCount())
                    throw new IllegalStateException("Columns not match");
                cursor.moveToFirst();
                do {
                    Object[] values = readRow(cursor, columns);
                    T entity = cache.acquire();
                    if (entity != null) {
                        ((EntityDefinition) definition).setValuesCopy(values, entity);
                    } else {
                        entity = (T) ((EntityDefinition) definition).newEntity(values);
                    }
                    entities.add(entity);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return entities;
    }

    @Override
    public void setOrdering(Selection selection) {
        String where = selection.buildWhere();
        database.database.delete(tableName, where, null);
    }

    @SuppressWarnings("unchecked")
    @Override
    public T newEntity() {
        // Either way the entity receives its own copy of the definition's default values, so
        // entities never share that array.
        T entity = cache.acquire();
        if (entity != null) {
            entity.setValues(EntityDefinition.copyArray(((EntityDefinition) definition).values));
            return entity;
        } else {
            EntityDefinition entityDefinition = (EntityDefinition) definition;
            try {
                // Needs an accessible no-argument constructor; any reflection failure is rethrown
                // wrapped in a RuntimeException.
                T created = (T) entityDefinition.entityClass.newInstance();
                created.setDefinition(entityDefinition);
                created.setValues(EntityDefinition.copyArray(entityDefinition.values));
                return created;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object copy(Object source) {
        Entity original = (Entity) source;
        T entity = cache.acquire();
        if (entity != null) {
            entity.setValues(EntityDefinition.copyArray(original.getValues()));
        } else {
            EntityDefinition entityDefinition = (EntityDefinition) definition;
            entity = (T) entityDefinition.newEntity(entityDefinition.snapshotValues(original));
        }
        return entity;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void update(Object id, Object source) {
        T entity = (T) source;
        Object[] entityValues = queryRowById(id);
        if (entityValues == null) throw new IllegalStateException("fillById row not found");
        ((EntityDefinition) definition).setValuesCopy(entityValues, entity);
    }

    /**
     * Reads by cursor position, so column i of the query must be definition column i; SQL NULL
     * stays null, booleans are any non-zero integer, and an unmatched type also leaves null.
     */
    public final Object[] readRow(Cursor cursor, Object[] columns) {
        Object[] values = new Object[columns.length];
        for (int i = 0, size = columns.length; i < size; i++) {
            if (cursor.isNull(i))
                values[i] = null;
            else if (((Definition.ColumnDef) columns[i]).type == Definition.ColumnType.String)
                values[i] = cursor.getString(i);
            else if (((Definition.ColumnDef) columns[i]).type == Definition.ColumnType.Integer)
                values[i] = cursor.getInt(i);
            else if (((Definition.ColumnDef) columns[i]).type == Definition.ColumnType.Long)
                values[i] = cursor.getLong(i);
            else if (((Definition.ColumnDef) columns[i]).type == Definition.ColumnType.Boolean)
                values[i] = cursor.getInt(i) != 0;
            else if (((Definition.ColumnDef) columns[i]).type == Definition.ColumnType.Double)
                values[i] = cursor.getDouble(i);
        }
        return values;
    }

    @SuppressWarnings("unchecked")
    public final Object[] readRowByName(Cursor cursor, Object[] columns) {
        Object[] values = new Object[columns.length];
        HashMap columnValues = new HashMap(values.length);
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            if (!cursor.isNull(i))
                columnValues.put(cursor.getColumnName(i), cursor.getString(i));
        }
        for (int i = 0, size = columns.length; i < size; i++) {
            String strValue = (String) columnValues.get(((Definition.ColumnDef) columns[i]).name);
            if(strValue == null) values[i] = null;
            else if (((Definition.ColumnDef) columns[i]).type == Definition.ColumnType.String)
                values[i] = strValue;
            else if (((Definition.ColumnDef) columns[i]).type == Definition.ColumnType.Integer)
                values[i] = Integer.valueOf(strValue);
            else if (((Definition.ColumnDef) columns[i]).type == Definition.ColumnType.Long)
                values[i] = Long.valueOf(strValue);
            else if (((Definition.ColumnDef) columns[i]).type == Definition.ColumnType.Boolean)
                values[i] = Integer.valueOf(strValue) != 0;
            else if (((Definition.ColumnDef) columns[i]).type == Definition.ColumnType.Double)
                values[i] = Double.valueOf(strValue);
        }
        return values;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void stage(Object entity) {
        // Writing goes through replace, so staging an entity whose key already exists overwrites
        // that row.
        replace((T) entity);
    }

    @Override
    public void truncate() {
        // Creates the table only when it is missing; when it exists, createTable throws
        // IllegalStateException, which is swallowed, so the existing rows stay.
        try {
            createTable();
        } catch (IllegalStateException e) {
            // ignore
        }
    }

    @Override
    public void reset() {
        // Drops the table when present; a missing table's IllegalStateException is swallowed.
        try {
            discard();
        } catch (IllegalStateException e) {
            // ignore
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<T> findMatching(Object sample) {
        T entity = (T) sample;
        LinkedList<T> entities = new LinkedList<>();
        LinkedList<Object[]> stored = queryByValues(entity);
        for (Object[] values : stored) {
            T copy = cache.acquire();
            if (copy != null) {
                ((EntityDefinition) definition).setValuesCopy(values, copy);
            } else {
                copy = (T) ((EntityDefinition) definition).newEntity(values);
            }
            entities.add(copy);
        }
        return entities;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<T> selectAll() {
        String orderBy = buildOrderBy(true);
        List<T> entities = new LinkedList<>();
        Cursor cursor = null;
        try {
            cursor = database.database.query(tableName, null, null, null, null, null, orderBy);
            if (cursor.getCount() > 0) {
                Definition.ColumnDef[] columns = ((EntityDefinition) definition).columns;
                if (columns.length != cursor.getColumnCount())
                    throw new IllegalStateException("Columns not match");
                cursor.moveToFirst();
                do {
                    Object[] values = readRow(cursor, columns);
                    T entity = cache.acquire();
                    if (entity != null) {
                        ((EntityDefinition) definition).setValuesCopy(values, entity);
                    } else {
                        entity = (T) ((EntityDefinition) definition).newEntity(values);
                    }
                    entities.add(entity);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return entities;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List listRelated(Object sample) {
        T entity = (T) sample;
        LinkedList<T> entities = new LinkedList<>();
        LinkedList<Object[]> stored = queryByValues(entity);
        for (Object[] values : stored) {
            // Unlike findMatching, the row array is handed to the entity directly through
            // setValues instead of being copied.
            T copy = cache.acquire();
            if (copy != null) {
                copy.setValues(values);
            } else if (values == null) {
                copy = null;
            } else {
                EntityDefinition entityDefinition = (EntityDefinition) definition;
                try {
                    copy = (T) entityDefinition.entityClass.newInstance();
                    copy.setDefinition(entityDefinition);
                    copy.setValues(values);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            entities.add(copy);
        }
        return entities;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void populate(Object sample, List list) {
        T entity = (T) sample;
        LinkedList<Object[]> stored = queryByValues(entity);
        for (Object[] values : stored) {
            T copy = cache.acquire();
            if (copy != null) {
                ((EntityDefinition) definition).setValuesCopy(values, copy);
            } else {
                copy = (T) ((EntityDefinition) definition).newEntity(values);
            }
            list.add(copy);
        }
    }

    @Override
    public void discard() {
        // Throws when the table is missing, unlike reset, which tolerates that case.
        if (!database.tableExists(tableName))
            throw new IllegalStateException("Table does not exists");
        database.database.execSQL(StringBuilders.newBuilder("DROP TABLE ").append(tableName).toString());
    }

    @Override
    public Class<?> getEntityClass() {
        return ((EntityDefinition) definition).entityClass;
    }

    @Override
    public Condition<T> query() {
        // The condition is built over this repository's definition.
        return new Condition<>(definition);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void remove(Object entity) {
        // Gives the entity to the pool that the read methods and newEntity draw from through
        // acquire; null is ignored.
        if (entity != null)
            cache.release((T) entity);
    }
}
