package sms.time;

import app.call.model.NetDirection;
import app.jobs.message.Message;

/**
 * Bytes moved by a transfer task since its last report: getTimestamp is the byte count, getSource
 * the direction and getQuality the seconds that the count covers.
 */
public class TimedSample extends Message {
    private final long bytes;
    private final NetDirection direction;
    private final int seconds;

    public TimedSample(long bytes, NetDirection direction, int seconds) {
        this.bytes = bytes;
        this.direction = direction;
        this.seconds = seconds;
    }

    public long getTimestamp() {
        return bytes;
    }

    public NetDirection getSource() {
        return direction;
    }

    public int getQuality() {
        return seconds;
    }
}
