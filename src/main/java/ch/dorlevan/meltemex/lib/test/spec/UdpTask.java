package ch.dorlevan.meltemex.lib.test.spec;

import android.os.Parcel;
import android.os.Parcelable;

import app.jobs.task.spec.LoopSpec;
import app.jobs.task.spec.TaskSpec;
import app.jobs.task.spec.UdpSpec;

import ch.dorlevan.meltemex.lib.Types;

/**
 * To construct this task, run {@link TaskFactory#obtainTask(TaskSpec, LoopSpec)}
 * with {@link UdpSpec} as an argument.
 *
 */
public class UdpTask extends Task implements Parcelable {
    public String hostName;
    public Integer port;
    public Integer numPackets;
    public Integer packetSize;
    public Integer packetTimeout;
    public Integer packetInterval;

    /**
     * Parcelable needs this field to recreate the task from a parcel. It delegates to the private
     * parcel constructor.
     */
    public static final Parcelable.Creator<UdpTask> CREATOR = new Parcelable.Creator<UdpTask>() {
        @Override
        public UdpTask createFromParcel(Parcel in) {
            return new UdpTask(in);
        }

        @Override
        public UdpTask[] newArray(int size) {
            // The array holds nulls until the caller fills it.
            return new UdpTask[size];
        }
    };

    /**
     * The spec must be a UdpSpec. Each of the six fields is copied from it unchanged.
     */
    public UdpTask(TaskSpec task, LoopSpec container) {
        super(container);
        UdpSpec ut = (UdpSpec) task;
        mTimeout = ut.timeout;

        this.hostName = ut.label;
        this.port = ut.port;
        this.numPackets = ut.minPort;
        this.packetSize = ut.maxPort;
        this.packetTimeout = ut.minRate;
        this.packetInterval = ut.maxRate;
    }

    public String getHostName() {
        return hostName;
    }

    public Integer getPacketInterval() {
        return packetInterval;
    }

    public Integer getPacketSize() {
        return packetSize;
    }

    public Integer getPacketTimeout() {
        return packetTimeout;
    }

    public Integer getPort() {
        return port;
    }

    @Override
    public Types.TaskType getType() {
        return Types.TaskType.Udp;
    }

    public Integer getmNumPackets() {
        return numPackets;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The nine values are written in a fixed order, which the parcel constructor reads back
        // one for one.
        dest.writeValue(mTimeout);
        dest.writeValue(mTimeBetweenRepetitions);
        dest.writeValue(mTotalRepetition);
        dest.writeValue(hostName);
        dest.writeValue(port);
        dest.writeValue(numPackets);
        dest.writeValue(packetSize);
        dest.writeValue(packetTimeout);
        dest.writeValue(packetInterval);
    }

    private UdpTask(Parcel in) {
        super(in);
        mTimeout = (Integer) in.readValue(Integer.class.getClassLoader());
        mTimeBetweenRepetitions = (Integer) in.readValue(Integer.class.getClassLoader());
        mTotalRepetition = (Integer) in.readValue(Integer.class.getClassLoader());
        hostName = (String) in.readValue(String.class.getClassLoader());
        // The class loader passed here does not decide the type. The value comes back as the
        // Integer that was written.
        port = (Integer) in.readValue(Short.class.getClassLoader());
        numPackets = (Integer) in.readValue(Integer.class.getClassLoader());
        packetSize = (Integer) in.readValue(Integer.class.getClassLoader());
        packetTimeout = (Integer) in.readValue(Integer.class.getClassLoader());
        packetInterval = (Integer) in.readValue(Integer.class.getClassLoader());
    }

}
