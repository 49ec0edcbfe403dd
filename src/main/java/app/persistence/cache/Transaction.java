/*
 * Abstract begin, commit and end calls that EntityCache brackets its staging with.
 */
package app.persistence.cache;

public abstract class Transaction {
    public abstract void begin();
    public abstract void end();
    public abstract void commit();
}
