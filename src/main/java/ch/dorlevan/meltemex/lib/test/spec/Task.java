package ch.dorlevan.meltemex.lib.test.spec;

import android.os.Parcel;

import app.jobs.task.spec.LoopSpec;

import ch.dorlevan.meltemex.lib.Types;

/**
 * Common timeout and repetition settings for all task types. Subclasses set mTimeout themselves.
 */
public abstract class Task {

    public Integer mTimeout;
    /**
     * Set on construction, see {@link LoopSpec#timeBetweenRepetitions}.
     */
    public Integer mTimeBetweenRepetitions;
    /**
     * This corresponds to the number of runs this task has been scheduled for,
     * it is not a ordinal number. Set on construction from
     * {@link LoopSpec#repetitions}.
     */
    public Integer mTotalRepetition;

    /**
     * loop must not be null. Only the repetition values are taken here, and mTimeout is left for
     * the subclass to set.
     */
    public Task(LoopSpec loop) {
        this.mTimeBetweenRepetitions = loop.timeBetweenRepetitions;
        this.mTotalRepetition = loop.repetitions;
    }

    public Task(Parcel in) {
        // Subclasses read all fields from the parcel themselves.
    }

    public abstract Types.TaskType getType();

    public Integer getNumberOfRepetitions() {
        return mTotalRepetition;
    }

    public Integer getTimeBetweenRepetitions() {
        return mTimeBetweenRepetitions;
    }

    public Integer getTimeout() {
        return mTimeout;
    }

}
