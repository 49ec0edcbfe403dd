/*
 * Builds single comparisons for a query and renders them as SQL. Each of the six factory methods
 * returns a new Condition that shares this one's definition and holds a column key, an operator
 * and a value, and the receiver is left unchanged. toSql resolves the column key to a column name
 * through the definition, which must be an EntityDefinition.
 */
package app.persistence;

import app.analytics.CommonUtils;

public class Condition<T> {
    public String operator;
    public Definition<?> definition;
    public Object column;
    public Object value;

    public Condition(Definition<?> definition) {
        this.definition = definition;
    }

    /**
     * The receiver only acts as a factory bound to a definition; x must be a key registered in
     * that definition's column map, or toSql fails when it resolves the name.
     */
    public Condition<T> equalTo(Object x, Object y) {
        Condition<T> condition = new Condition<>(definition);
        condition.column = x;
        condition.operator = "=";
        condition.value = y;
        return condition;
    }

    public Condition<T> greaterOrEqual(Object x, Object y) {
        Condition<T> condition = new Condition<>(definition);
        condition.column = x;
        condition.operator = ">=";
        condition.value = y;
        return condition;
    }

    public Condition<T> greaterThan(Object x, Object y) {
        Condition<T> condition = new Condition<>(definition);
            condition.column = x;
            condition.operator = ">";
            condition.value = y;
        return condition;
    }

    public Condition<T> lessOrEqual(Object x, Object y) {
        Condition<T> condition = new Condition<>(definition);
        condition.column = x;
        condition.operator = "<=";
        condition.value = y;
        return condition;
    }

    public Condition<T> lessThan(Object x, Object y) {
        Condition<T> condition = new Condition<>(definition);
            condition.column = x;
            condition.operator = "<";
            condition.value = y;
        return condition;
    }

    public Condition<T> notEqualTo(Object x, Object y) {
        Condition<T> condition = new Condition<>(definition);
            condition.column = x;
            condition.operator = "<>";
            condition.value = y;
        return condition;
    }

    /**
     * Column, operator and value are joined with no spaces, so a column named age with >= and
     * value 30 yields age>=30.
     */
    public String toSql() {
        // A String value is quoted, so name = O'Brien becomes name='O''Brien'.
        if (value instanceof String) {
            // quotes are doubled so the value stays a single SQL string literal
            return CommonUtils.formatUs("%s%s'%s'", new Object[]{((EntityDefinition) definition).columnName(column), operator, value.toString().replace("'", "''")});
        } else if (value instanceof Boolean) {
            // Booleans become 1 or 0, so value true with = on a column named done yields done=1.
            return CommonUtils.formatUs("%s%s%d", new Object[]{((EntityDefinition) definition).columnName(column), operator, Boolean.TRUE.equals(value) ? 1 : 0});
        } else {
            // Other values, such as numbers, are written through toString with no quotes.
            return CommonUtils.formatUs("%s%s%s", new Object[]{((EntityDefinition) definition).columnName(column), operator, value.toString()});
        }
    }

}
