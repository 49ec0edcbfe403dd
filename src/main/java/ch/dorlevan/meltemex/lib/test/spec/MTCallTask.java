package ch.dorlevan.meltemex.lib.test.spec;

import android.os.Parcel;
import android.os.Parcelable;

import app.jobs.task.spec.CallSpec;
import app.jobs.task.spec.LoopSpec;
import app.jobs.task.spec.TaskSpec;

import ch.dorlevan.meltemex.lib.Types;

import java.util.ArrayList;
import java.util.List;

/**
 * To construct this task, run {@link TaskFactory#obtainTask(TaskSpec, LoopSpec)}
 * with {@link CallSpec} and {@link CallSpec#callType} set to
 * {@link app.call.model.CallDirection#Mtc} as an argument.
 */
public class MTCallTask extends CallTask implements Parcelable {

    public List<String> incomingPhoneNumbers;

    /**
     * incomingPhoneNumbers is never null. When the spec has a list, that same list object is kept,
     * so later changes to either show in both.
     */
    public MTCallTask(TaskSpec task, LoopSpec container) {
        super(task, container);
        CallSpec ct = (CallSpec) task;
        mTimeout = ct.timeout;
        if (ct.names != null) {
            this.incomingPhoneNumbers = ct.names;
        } else {
            incomingPhoneNumbers = new ArrayList<String>();
        }

    }

    public List<String> getIncomingPhoneNumbers() {
        return this.incomingPhoneNumbers;
    }

    @Override
    public Types.TaskType getType() {
        return Types.TaskType.MtcCall;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(mTimeout);
        dest.writeValue(mTimeBetweenRepetitions);
        dest.writeValue(mTotalRepetition);
        // The list is written last with writeList, matching the readList in the parcel
        // constructor.
        dest.writeList(incomingPhoneNumbers);
    }

    public MTCallTask(Parcel in) {
        super(in);
        mTimeout = (Integer) in.readValue(Integer.class.getClassLoader());
        mTimeBetweenRepetitions = (Integer) in.readValue(Integer.class.getClassLoader());
        mTotalRepetition = (Integer) in.readValue(Integer.class.getClassLoader());
        // A fresh list is created to receive the entries, so the field is never null after
        // reading.
        in.readList(incomingPhoneNumbers = new ArrayList<String>(), String.class.getClassLoader());
    }

}
