/*
 * Stores one SMS record with its session, task group, uuid, local and NTP timestamps, body hash
 * and length, and sender and SMSC relayer numbers. Each value is read and written through the
 * inherited Entity store under a marker object. printSaveTime also adds the stored millisecond
 * offset to a start time given by the caller and writes the resulting moment to the SDK's default
 * log target.
 */
package ch.dorlevan.meltemex.core.persistence.logentities;

import app.core.SdkCore;
import app.analytics.CommonUtils;
import app.format.DateFormats;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

public class LogSmsB extends Entity {
    /**
     * Elapsed time is kept in milliseconds as an Integer, so it holds at most 2,147,483,647 ms,
     * about 24.8 days. This column and session id are the only ones flagged id = true.
     */
    @Column(id = true, name= "millisecs_elapsed", type= Column.Type.Integer)
    public static final Object MILLISECS_ELAPSED = new Object();
    @Column(id = true, name = "session_id", type = Column.Type.Integer)
    public static final Object SESSION_ID = new Object();
    @Column(name = "task_group", type = Column.Type.Integer)
    public static final Object TASK_GROUP = new Object();
    @Column(name = "uuid", type = Column.Type.String)
    private static final Object UUID = new Object();
    /**
     * Two Long timestamps are kept side by side, timestamp and timestamp_ntp, each with its own
     * getter and setter.
     */
    @Column(name = "timestamp", type = Column.Type.Long)
    private static final Object TIMESTAMP = new Object();
    @Column(name = "timestamp_ntp", type = Column.Type.Long)
    private static final Object TIMESTAMP_NTP = new Object();
    @Column(name = "body_hash", type = Column.Type.String)
    private static final Object BODY_HASH = new Object();
    @Column(name = "body_length", type = Column.Type.Integer)
    private static final Object BODY_LENGTH = new Object();
    @Column(name = "sender_number", type = Column.Type.String)
    private static final Object SENDER_NUMBER = new Object();
    @Column(name = "smsc_relayer_number", type = Column.Type.String)
    private static final Object SMSC_RELAYER_NUMBER = new Object();

    public String getBodyHash() {
        return (String)this.get(BODY_HASH);
    }

    public Integer getBodyLength() {
        return (Integer)this.get(BODY_LENGTH);
    }

    public Integer getMilliSecsElapsed() {
        return (Integer)this.get(MILLISECS_ELAPSED);
    }

    public Long getNtpTimestamp() {
        return (Long)this.get(TIMESTAMP_NTP);
    }

    public String getSenderNumber() {
        return (String)this.get(SENDER_NUMBER);
    }

    public Integer getSessionId() {
        return (Integer)this.get(SESSION_ID);
    }

    public String getSmscRelayerNumber() {
        return (String)this.get(SMSC_RELAYER_NUMBER);
    }

    public Integer getTaskGroup() {
        return (Integer)this.get(TASK_GROUP);
    }

    public Long getTimestamp() {
        return (Long)this.get(TIMESTAMP);
    }

    public String getUuid() {
        return (String)this.get(UUID);
    }

    /**
     * timeElapsedStart must be a decimal long string; otherwise, null included, Long.valueOf
     * throws NumberFormatException. The stored offset is added to the parsed start, so a start of
     * "1000" with 250 ms elapsed logs the moment 1250, formatted by DateFormats.formatMillis. If
     * the elapsed column holds null, the longValue() call throws NullPointerException before
     * anything is logged. The sum is a plain long addition with no overflow check.
     */
    public void printSaveTime(String timeElapsedStart) {
        long startTime = Long.valueOf(timeElapsedStart);
        long endTime = getMilliSecsElapsed().longValue() + startTime;

        SdkCore.instance.logManager.defaultTarget.log(CommonUtils.formatUs("SMS Logged>> %s", DateFormats.formatMillis(endTime)));
    }

    public void setBodyHash(String value) {
        this.set(BODY_HASH, value);
    }

    public void setBodyLength(Integer value) {
        this.set(BODY_LENGTH, value);
    }

    public void setMilliSecsElapsed(Integer value) {
        this.set(MILLISECS_ELAPSED, value);
    }

    public void setNtpTimestamp(Long value) {
        this.set(TIMESTAMP_NTP, value);
    }

    public void setSenderNumber(String value) {
        this.set(SENDER_NUMBER, value);
    }

    public void setSessionId(Integer value) {
        this.set(SESSION_ID, value);
    }

    public void setSmscRelayerNumber(String value) {
        this.set(SMSC_RELAYER_NUMBER, value);
    }

    public void setTaskGroup(Integer value) {
        this.set(TASK_GROUP, value);
    }

    public void setTimestamp(Long value) {
        this.set(TIMESTAMP, value);
    }

    public void setUuid(String value) {
        this.set(UUID, value);
    }
}
