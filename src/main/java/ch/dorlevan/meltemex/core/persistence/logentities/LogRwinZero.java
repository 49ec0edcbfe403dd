/*
 * Stores one information entry as a free-form key and value string pair, tied to a session, an
 * elapsed-seconds count and a message timestamp. Accessors read and write the inherited Entity
 * store under marker objects, casting to String, Long or Integer to match each column's declared
 * type.
 */
package ch.dorlevan.meltemex.core.persistence.logentities;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

public class LogRwinZero extends Entity {
    /**
     * KEY is private, unlike the other markers, so outside code reaches this column only through
     * getKey and setKey. It is the only column flagged id = true here, so session id and elapsed
     * seconds are ordinary columns in this entity.
     */
    @Column(id = true, name= "key", type= Column.Type.Long)
    private static final Object KEY = new Object();
    @Column(name = "secs_elapsed", type = Column.Type.Integer)
    public static final Object SECS_ELAPSED = new Object();
    @Column(name = "session_id", type = Column.Type.Integer)
    public static final Object SESSION_ID = new Object();
    @Column(name = "message_timestamp", type = Column.Type.Long)
    public static final Object MESSAGE_TIMESTAMP = new Object();
    @Column(name = "info_key", type = Column.Type.String)
    public static final Object INFO_KEY = new Object();
    @Column(name = "info_value", type = Column.Type.String)
    public static final Object INFO_VALUE = new Object();

    /**
     * info_key and info_value are free strings. Nothing here limits their content or length, and
     * null is stored and returned as given.
     */
    public String getInfoKey() {
        return (String)this.get(INFO_KEY);
    }

    public String getInfoValue() {
        return (String)this.get(INFO_VALUE);
    }

    public Long getKey() {
        return (Long)this.get(KEY);
    }

    public Long getMessageTimestamp() {
        return (Long)this.get(MESSAGE_TIMESTAMP);
    }

    public Integer getSecsElapsed() {
        return (Integer)this.get(SECS_ELAPSED);
    }

    public Integer getSessionId() {
        return (Integer)this.get(SESSION_ID);
    }

    public void setInfoKey(String value) {
        this.set(INFO_KEY, value);
    }

    public void setInfoValue(String value) {
        this.set(INFO_VALUE, value);
    }

    public void setKey(Long value) {
        this.set(KEY, value);
    }

    public void setMessageTimestamp(Long value) {
        this.set(MESSAGE_TIMESTAMP, value);
    }

    public void setSecsElapsed(Integer value) {
        this.set(SECS_ELAPSED, value);
    }

    public void setSessionId(Integer value) {
        this.set(SESSION_ID, value);
    }
}
