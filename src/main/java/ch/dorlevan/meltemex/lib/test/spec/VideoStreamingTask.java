package ch.dorlevan.meltemex.lib.test.spec;

import android.os.Parcel;
import android.os.Parcelable;

import app.jobs.task.spec.LoopSpec;
import app.jobs.task.spec.TaskSpec;
import app.jobs.task.spec.VideoSpec;

import ch.dorlevan.meltemex.lib.Types;

/**
 * To construct this task, run {@link TaskFactory#obtainTask(TaskSpec, LoopSpec)}
 * with {@link VideoSpec} as an argument.
 */
public final class VideoStreamingTask extends Task implements Parcelable {

    public String videoID;
    public Integer length;

    /**
     * Parcelable needs this field to recreate the task from a parcel. It delegates to the private
     * parcel constructor.
     */
    public static final Parcelable.Creator<VideoStreamingTask> CREATOR = new Parcelable.Creator<VideoStreamingTask>() {
        @Override
        public VideoStreamingTask createFromParcel(Parcel in) {
            return new VideoStreamingTask(in);
        }

        @Override
        public VideoStreamingTask[] newArray(int size) {
            return new VideoStreamingTask[size];
        }
    };

    /**
     * The spec must be a VideoSpec. The video ID comes from its label and the length from its
     * priority.
     */
    public VideoStreamingTask(TaskSpec task, LoopSpec container) {
        super(container);
        VideoSpec vt = (VideoSpec) task;
        mTimeout = vt.timeout;
        this.videoID = vt.label;
        this.length = vt.priority;
    }

    public Integer getLength() {
        return length;
    }

    @Override
    public Types.TaskType getType() {
        return Types.TaskType.VideoStreaming;
    }

    public String getVideoID() {
        return videoID;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Layout is timeout, time between repetitions, total repetitions, video ID, then length.
        dest.writeValue(mTimeout);
        dest.writeValue(mTimeBetweenRepetitions);
        dest.writeValue(mTotalRepetition);
        dest.writeValue(videoID);
        dest.writeValue(length);
    }

    private VideoStreamingTask(Parcel in) {
        super(in);
        mTimeout = (Integer) in.readValue(Integer.class.getClassLoader());
        mTimeBetweenRepetitions = (Integer) in.readValue(Integer.class.getClassLoader());
        mTotalRepetition = (Integer) in.readValue(Integer.class.getClassLoader());
        videoID = (String) in.readValue(String.class.getClassLoader());
        length = (Integer) in.readValue(Integer.class.getClassLoader());
    }

}
