package ch.dorlevan.meltemex.lib.test.spec;

import android.os.Parcel;
import android.os.Parcelable;

import app.jobs.task.spec.LoopSpec;
import app.jobs.task.spec.PingSpec;
import app.jobs.task.spec.TaskSpec;

import ch.dorlevan.meltemex.lib.Types;

/**
 * To construct this task, run {@link TaskFactory#obtainTask(TaskSpec, LoopSpec)}
 * with {@link PingSpec} as an argument.
 */
public class PingTask extends Task implements Parcelable {

    public String hostName;
    public Integer packetSize;
    public String hSGetUrl;

    /**
     * The spec must be a PingSpec. The host, packet size and HTTP GET URL are copied as they are,
     * nulls included.
     */
    public PingTask(TaskSpec task, LoopSpec container) {
        super(container);
        PingSpec pt = (PingSpec) task;
        mTimeout = pt.timeout;
        this.hostName = pt.hostName;
        this.packetSize = pt.packetSize;
        this.hSGetUrl = pt.httpGetUrl;
    }

    public String getHSGetUrl() {
        return this.hSGetUrl;
    }

    public String getHostName() {
        return hostName;
    }

    public Integer getPacketSize() {
        return packetSize;
    }

    @Override
    public Types.TaskType getType() {
        return Types.TaskType.Ping;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Layout is timeout, time between repetitions, total repetitions, host, packet size, then
        // URL. Readers must follow this order.
        dest.writeValue(mTimeout);
        dest.writeValue(mTimeBetweenRepetitions);
        dest.writeValue(mTotalRepetition);
        dest.writeValue(hostName);
        dest.writeValue(packetSize);
        dest.writeValue(hSGetUrl);
    }

}
