/*
 * Holds AND and OR lists of conditions and turns them into the body of a SQL WHERE clause.
 */
package app.persistence;

import java.util.LinkedList;

public class Selection {
    public Integer key;
    public boolean enabled = true;
    public LinkedList<Condition<?>> andClauses = new LinkedList<>();
    public LinkedList<Condition<?>> orClauses = new LinkedList<>();

    /**
     * Each condition is wrapped in parentheses, and the AND clauses come before the OR group. With
     * and [a=1, b=2] and or [c=3, d=4] the result is (a=1) AND (b=2) AND ( (c=3) OR (d=4) ). With
     * no AND clauses the OR group is not wrapped, and with no clauses at all the result is empty.
     */
    public String buildWhere() {
        StringBuilder sb = new StringBuilder();
        int n = andClauses.size();
        for (int i = 0; i < n; i++) {
            Condition<?> c = andClauses.get(i);
            if (i != 0)
                sb.append(" AND ");
            sb.append("(");
            sb.append(c.toSql());
            sb.append(")");
        }
        n = orClauses.size();
        if (n > 0) {
            String close = "";
            if (sb.length() > 0) {
                sb.append(" AND ( ");
                close = " )";
            }
            for (int i = 0; i < n; i++) {
                Condition<?> c = orClauses.get(i);
                if (i != 0) {
                    sb.append(" OR ");
                }
                sb.append("(");
                sb.append(c.toSql());
                sb.append(")");
            }
            sb.append(close);
        }
        return sb.toString();
    }

    public void setKey(int currentKey) {
        this.key = currentKey;
    }

}
