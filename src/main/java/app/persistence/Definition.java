/*
 * Declares column metadata shared by entity definitions: a column type enum and a per-column
 * description.
 */
package app.persistence;

public interface Definition<T> {

    enum ColumnType {
        String,Integer,Long,Boolean,Double
    }

    class ColumnDef {
        public boolean primary;
        public String  name;
        public ColumnType type;
        public String indexed;
    }

}
