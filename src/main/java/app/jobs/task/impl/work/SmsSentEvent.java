package app.jobs.task.impl.work;

import app.call.state.ReadOnlyPhoneRecord;
import app.jobs.message.Message;

/**
 * Tells the SMS manager task that one message was handed to the radio.
 */
public class SmsSentEvent extends Message {

    public final ReadOnlyPhoneRecord record;

    public SmsSentEvent(ReadOnlyPhoneRecord record) {
        this.record = record;
    }
}
