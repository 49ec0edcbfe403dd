package ch.dorlevan.meltemex.lib.test.spec;

import android.os.Parcel;
import android.os.Parcelable;

import app.jobs.task.spec.BrowsingSpec;
import app.jobs.task.spec.LoopSpec;
import app.jobs.task.spec.TaskSpec;

import ch.dorlevan.meltemex.lib.Types;

/**
 * To construct this task, run {@link TaskFactory#obtainTask(TaskSpec, LoopSpec)}
 * with {@link BrowsingSpec} as an argument.
 */
public final class BrowsingTask extends Task implements Parcelable {

    public String url;

    /**
     * The spec must be a BrowsingSpec or the cast throws. The URL is taken from the spec's label.
     */
    public BrowsingTask(TaskSpec task, LoopSpec container) {
        super(container);
        BrowsingSpec bt = (BrowsingSpec) task;
        mTimeout = bt.timeout;
        url = bt.label;
    }

    @Override
    public Types.TaskType getType() {
        return Types.TaskType.Browsing;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This field order defines the parcel layout. Any reader has to consume the values in this
        // same order.
        dest.writeValue(mTimeout);
        dest.writeValue(mTimeBetweenRepetitions);
        dest.writeValue(mTotalRepetition);
        dest.writeValue(url);
    }
}
