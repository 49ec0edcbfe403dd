package ch.dorlevan.meltemex.lib.test.spec;

import android.os.Parcel;
import android.os.Parcelable;

import app.jobs.task.spec.CallSpec;
import app.jobs.task.spec.LoopSpec;
import app.jobs.task.spec.TaskSpec;

/**
 * Base for both call directions. It holds the call duration and accessibility limit shared by
 * MTCallTask and MOCallTask.
 */
public abstract class CallTask extends Task implements Parcelable {

    public Integer callTimeSeconds;
    public Integer maxAccessibilityTimeout;

    /**
     * The spec must be a CallSpec. callTimeSeconds comes from minCount and maxAccessibilityTimeout
     * from maxCount.
     */
    public CallTask(TaskSpec task, LoopSpec container) {
        super(container);
        CallSpec ct = (CallSpec) task;
        mTimeout = ct.timeout;
        this.callTimeSeconds = ct.minCount;
        this.maxAccessibilityTimeout = ct.maxCount;
    }

    public Integer getCallTimeSeconds() {
        return callTimeSeconds;
    }

    public Integer getMaxAccessibilityTimeout() {
        return maxAccessibilityTimeout;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(mTimeout);
        dest.writeValue(mTimeBetweenRepetitions);
        dest.writeValue(mTotalRepetition);
        dest.writeValue(callTimeSeconds);
        dest.writeValue(maxAccessibilityTimeout);
    }

    /**
     * Reads the five values in exactly the order writeToParcel writes them. Changing one side
     * alone shifts every later field.
     */
    public CallTask(Parcel in) {
        super(in);
        mTimeout = (Integer) in.readValue(Integer.class.getClassLoader());
        mTimeBetweenRepetitions = (Integer) in.readValue(Integer.class.getClassLoader());
        mTotalRepetition = (Integer) in.readValue(Integer.class.getClassLoader());
        callTimeSeconds = (Integer) in.readValue(Integer.class.getClassLoader());
        maxAccessibilityTimeout = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
