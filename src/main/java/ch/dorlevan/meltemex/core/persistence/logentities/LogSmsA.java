/*
 * Stores one outgoing SMS record: task, group and repetition counters, a uuid and token,
 * destination and SMSC numbers, body hash and length, an NTP timestamp, access timing and a send
 * outcome. The outcome is kept as an integer code. setAccessStatus encodes an SmsSendResult from
 * its ordinal, and getAccessStatus decodes codes 0 to 7 through a fixed table. Every other
 * accessor passes its value straight through the inherited Entity store. All markers are private,
 * so each column is reached only through these methods.
 */
package ch.dorlevan.meltemex.core.persistence.logentities;

import app.call.model.SmsSendResult;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

public class LogSmsA extends Entity {
    /**
     * Only elapsed seconds and session id are flagged id = true. The task fields, uuid and all
     * later markers are plain columns.
     */
    @Column(id = true, name= "secs_elapsed", type= Column.Type.Integer)
    private static final Object SECS_ELAPSED = new Object();
    @Column(id = true, name = "session_id", type = Column.Type.Integer)
    private static final Object SESSION_ID = new Object();
    @Column(name = "task_id", type = Column.Type.Integer)
    private static final Object TASK_ID = new Object();
    @Column(name = "repetition", type = Column.Type.Integer)
    private static final Object REPETITION = new Object();
    @Column(name = "task_group", type = Column.Type.Integer)
    private static final Object TASK_GROUP = new Object();
    @Column(name = "repetitions", type = Column.Type.Integer)
    private static final Object REPETITIONS = new Object();
    @Column(name = "uuid", type = Column.Type.String)
    private static final Object UUID = new Object();
    /**
     * Stored as a Long under the column name timstamp_ntp. getNtpTimestamp and setNtpTimestamp are
     * the only accessors that reach it.
     */
    @Column(name = "timstamp_ntp", type = Column.Type.Long)
    private static final Object NTP_TIMESTAMP = new Object();
    @Column(name = "destination_number", type = Column.Type.String)
    private static final Object DESTINATION_NUMBER = new Object();
    @Column(name = "smsc_number", type = Column.Type.String)
    private static final Object SMSC_NUMBER = new Object();
    /**
     * Holds the integer code produced by setAccessStatus, never the enum itself, so it is only
     * meaningful when read through getAccessStatus.
     */
    @Column(name = "access_status", type = Column.Type.Integer)
    private static final Object ACCESS_STATUS = new Object();
    @Column(name = "access_time", type = Column.Type.Integer)
    private static final Object ACCESS_TIME = new Object();
    @Column(name = "accessibility_extra_error_code", type = Column.Type.Integer)
    private static final Object ACCESSIBILITY_EXTRA_ERROR_CODE = new Object();
    @Column(name = "body_hash", type = Column.Type.String)
    private static final Object BODY_HASH = new Object();
    @Column(name = "body_length", type = Column.Type.Integer)
    private static final Object BODY_LENGTH = new Object();
    @Column(name = "token", type = Column.Type.String)
    private static final Object TOKEN = new Object();

    /**
     * Decodes through a fixed table, not by ordinal: 0 Ok, 1 GenericFailure, 2
     * SmscDeliveryTimeout, 3 CancelledByUserWaitingSmscDelivery, 4 NoCoverage, 5 NoNtp, 6
     * RadioOff, 7 StartingSend. A null column returns null. Any other code, including the 99
     * fallback written by setAccessStatus, throws IllegalStateException naming the code.
     */
    public SmsSendResult getAccessStatus() {
        SmsSendResult smsSendResult = null;

        Integer storedValue = (Integer)this.get(ACCESS_STATUS);
        if (storedValue == null) {
        } else {
            int code = storedValue.intValue();
            switch (code) {
                case 0:
                    smsSendResult = SmsSendResult.Ok;
                    break;
                case 1:
                    smsSendResult = SmsSendResult.GenericFailure;
                    break;
                case 2:
                    smsSendResult = SmsSendResult.SmscDeliveryTimeout;
                    break;
                case 3:
                    smsSendResult = SmsSendResult.CancelledByUserWaitingSmscDelivery;
                    break;
                case 4:
                    smsSendResult = SmsSendResult.NoCoverage;
                    break;
                case 5:
                    smsSendResult = SmsSendResult.NoNtp;
                    break;
                case 6:
                    smsSendResult = SmsSendResult.RadioOff;
                    break;
                case 7:
                    smsSendResult = SmsSendResult.StartingSend;
                    break;
                default:
                    throw new IllegalStateException("Unknown SmsStatus parcel value " + code);
            }
        }
        return smsSendResult;
    }

    /**
     * Access time and the extra error code are raw integers. No unit, range or sign is enforced
     * here.
     */
    public Integer getAccessTime() {
        return (Integer)this.get(ACCESS_TIME);
    }

    public Integer getAccessibilityExtraErrorCode() {
        return (Integer)this.get(ACCESSIBILITY_EXTRA_ERROR_CODE);
    }

    public String getBodyHash() {
        return (String)this.get(BODY_HASH);
    }

    public Integer getBodyLength() {
        return (Integer)this.get(BODY_LENGTH);
    }

    public String getDestinationNumber() {
        return (String)this.get(DESTINATION_NUMBER);
    }

    public Long getNtpTimestamp() {
        return (Long)this.get(NTP_TIMESTAMP);
    }

    public Integer getRepetition() {
        return (Integer)this.get(REPETITION);
    }

    public Integer getRepetitions() {
        return (Integer)this.get(REPETITIONS);
    }

    public Integer getSecsElapsed() {
        return (Integer)this.get(SECS_ELAPSED);
    }

    public Integer getSessionId() {
        return (Integer)this.get(SESSION_ID);
    }

    public String getSmscNumber() {
        return (String)this.get(SMSC_NUMBER);
    }

    public Integer getTaskGroup() {
        return (Integer)this.get(TASK_GROUP);
    }

    public Integer getTaskId() {
        return (Integer)this.get(TASK_ID);
    }

    /**
     * Token and uuid are free strings stored and returned as given, null included.
     */
    public String getToken() {
        return (String)this.get(TOKEN);
    }

    public String getUuid() {
        return (String)this.get(UUID);
    }

    /**
     * The code written is the ordinal itself, except that ordinals 3 and 6 trade places: ordinal 3
     * stores 6 and ordinal 6 stores 3. getAccessStatus then turns a stored 6 into RadioOff and a
     * stored 3 into CancelledByUserWaitingSmscDelivery. Any change here or in the getter's table
     * must be checked against the other, and reordering SmsSendResult changes what is stored.
     * Ordinals above 7 store 99. A null result throws NullPointerException at ordinal() before
     * anything is written.
     */
    public void setAccessStatus(SmsSendResult result) {
        Object column = ACCESS_STATUS;
        int i = 99;
        switch (result.ordinal()) {
            case 0:
                i = 0;
                break;
            case 1:
                i = 1;
                break;
            case 2:
                i = 2;
                break;
            case 3:
                i = 6;
                break;
            case 4:
                i = 4;
                break;
            case 5:
                i = 5;
                break;
            case 6:
                i = 3;
                break;
            case 7:
                i = 7;
        }
        this.set(column, Integer.valueOf(i));
    }

    /**
     * Plain setters store their value unchanged, null included. Nothing checks length, format or
     * sign, and body_length is not compared with any body here.
     */
    public void setAccessTime(Integer value) {
        this.set(ACCESS_TIME, value);
    }

    public void setAccessibilityExtraErrorCode(Integer value) {
        this.set(ACCESSIBILITY_EXTRA_ERROR_CODE, value);
    }

    public void setBodyHash(String value) {
        this.set(BODY_HASH, value);
    }

    public void setBodyLength(Integer value) {
        this.set(BODY_LENGTH, value);
    }

    public void setDestinationNumber(String value) {
        this.set(DESTINATION_NUMBER, value);
    }

    public void setNtpTimestamp(Long value) {
        this.set(NTP_TIMESTAMP, value);
    }

    public void setRepetition(Integer value) {
        this.set(REPETITION, value);
    }

    public void setRepetitions(Integer value) {
        this.set(REPETITIONS, value);
    }

    public void setSecsElapsed(Integer value) {
        this.set(SECS_ELAPSED, value);
    }

    public void setSessionId(Integer value) {
        this.set(SESSION_ID, value);
    }

    public void setSmscNumber(String value) {
        this.set(SMSC_NUMBER, value);
    }

    public void setTaskGroup(Integer value) {
        this.set(TASK_GROUP, value);
    }

    public void setTaskId(Integer value) {
        this.set(TASK_ID, value);
    }

    public void setToken(String value) {
        this.set(TOKEN, value);
    }

    public void setUuid(String value) {
        this.set(UUID, value);
    }
}
