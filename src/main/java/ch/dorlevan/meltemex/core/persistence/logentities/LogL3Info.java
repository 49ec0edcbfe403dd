package ch.dorlevan.meltemex.core.persistence.logentities;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * Layer-3 (radio signalling) information record, stamped with a session and its elapsed seconds.
 */
public class LogL3Info extends Entity {
    @Column(id = true, name= "key", type= Column.Type.Long)
    public static final Object KEY = new Object();
    @Column(name = "secs_elapsed", type = Column.Type.Integer)
    public static final Object SECS_ELAPSED = new Object();
    @Column(name = "session_id", type = Column.Type.Integer)
    public static final Object SESSION_ID = new Object();
}
