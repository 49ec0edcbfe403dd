package sms.geometry;

import app.jobs.message.Message;

/**
 * Progress (0 to 1) that a task node sends to its parent. The subclasses carry the progress of the
 * levels below as well; value is always the progress at the level of the sender.
 */
public class FloatValue extends Message {
    public final float value;

    public FloatValue(float value) {
        this.value = value;
    }
}
