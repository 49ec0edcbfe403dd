/*
 * Derives a table schema by reflection from the fields of an entity class that carry the Column
 * annotation, and moves values between entities and their value arrays. The static value of each
 * annotated field becomes a column key mapped to its position. Condition and CachedRepository name
 * columns by these keys, and the positions index both columns and each entity's value array.
 * newEntity, setValuesCopy and snapshotValues work on copies, so the new array is never the one
 * that was passed in or read.
 */
package app.persistence;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.LinkedList;

public class EntityDefinition<T extends Entity> implements Definition<T> {
    public Class<T> entityClass;
    public ColumnDef[] columns;
    public int[] idColumns;
    public HashMap<Object,Integer> columnIndexes = new HashMap<>();
    public Object[] values;

    public EntityDefinition(Class<T> clazz) {
        try {
            this.entityClass = clazz;
            LinkedList<Column> fields = new LinkedList<>();
            LinkedList<Integer> idFields = new LinkedList<>();

            int n = 0;
            // Position n counts annotated fields only. f.get(null) reads a static field, so each
            // annotated field must be static; otherwise the read throws and the constructor
            // rethrows it as a RuntimeException.
            for (Field f : clazz.getDeclaredFields()) {
                f.setAccessible(true);
                Column p = f.getAnnotation(Column.class);
                if (p == null)
                    continue;
                columnIndexes.put(f.get(null),n);
                fields.add(p);
                // Id positions are collected in field order, so idColumns[0] is the first id field
                // found.
                if (p.id())
                    idFields.add(n);
                n++;
            }

            this.columns = new ColumnDef[fields.size()];
            for (int i = 0 ; i < fields.size() ; i++) {
                ColumnDef col = new ColumnDef();
                Column p = fields.get(i);
                // String is the fallback for any ordinal outside the five mapped below.
                ColumnType type = ColumnType.String;
                // ordinals follow the declaration order of the annotation's type enum
                switch (p.type().ordinal()) {
                    case 0:
                        type = ColumnType.String;
                        break;
                    case 1:
                        type = ColumnType.Integer;
                        break;
                    case 2:
                        type = ColumnType.Long;
                        break;
                    case 3:
                        type = ColumnType.Boolean;
                        break;
                    case 4:
                        type = ColumnType.Double;
                        break;
                }
                col.type = type;
                col.name = fields.get(i).name();
                col.primary = fields.get(i).id();
                col.indexed = fields.get(i).index();
                this.columns[i] = col;
            }

            this.values = new Object[columnIndexes.size()];

            this.idColumns = new int[idFields.size()];
            for (int i = 0; i < this.idColumns.length; i++) {
                this.idColumns[i] = idFields.get(i);
            }

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public Object[] getValues(Object local) {
        return ((Entity)local).getValues();
    }

    /**
     * Returns null for null input. Otherwise it creates the entity through its no-argument
     * constructor, attaches this definition and gives it a copy of the array, so later changes to
     * the caller's array do not reach the entity.
     */
    public Object newEntity(Object[] values) {
        if(values == null) {
            return null;
        }
        try {
            T e = entityClass.newInstance();
            e.setDefinition(this);
            e.setValues(copyArray(values));
            return e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public Object getValue(Object entity, int columnIdx) {
        return ((T)entity).getValues()[columnIdx];
    }

    public void setValuesCopy(Object[] copyArray, Object result) {
        ((Entity)result).setValues(copyArray(copyArray));
    }

    public Object[] snapshotValues(Object entity) {
        Object[] entityValues = ((T)entity).getValues();
        return copyArray(entityValues);
    }

    /**
     * For an unregistered key, get returns null, and unboxing it into idx throws
     * NullPointerException.
     */
    public String columnName(Object y) {
        int idx = columnIndexes.get(y);
        return columns[idx].name;
    }

    /**
     * This is a shallow copy: the new array holds the same element references.
     */
    public static Object[] copyArray(Object[] from) {
        Object[] to = new Object[from.length];
        for (int i = 0, l = from.length; i < l; i++) {
            to[i] = from[i];
        }
        return to;
    }

}
