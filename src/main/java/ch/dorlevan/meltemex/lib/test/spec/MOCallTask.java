package ch.dorlevan.meltemex.lib.test.spec;

import android.os.Parcel;
import android.os.Parcelable;

import app.jobs.task.spec.CallSpec;
import app.jobs.task.spec.LoopSpec;
import app.jobs.task.spec.TaskSpec;

import ch.dorlevan.meltemex.lib.Types;

/**
 * To construct this task, run {@link TaskFactory#obtainTask(TaskSpec, LoopSpec)}
 * with {@link CallSpec} and {@link CallSpec#callType} not set to
 * {@link app.call.model.CallDirection#Mtc} as an argument.
 */
public class MOCallTask extends CallTask implements Parcelable {

    public String phoneNumber;

    /**
     * Only the first entry of names is used as the dialled number. When names is null or empty,
     * phoneNumber stays null.
     */
    public MOCallTask(TaskSpec task, LoopSpec container) {
        super(task, container);
        CallSpec ct = (CallSpec) task;
        mTimeout = ct.timeout;
        if (ct.names != null && ct.names.size() > 0) {
            phoneNumber = ct.names.get(0);
        }
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    public Types.TaskType getType() {
        return Types.TaskType.MocCall;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Layout is timeout, time between repetitions, total repetitions, then the phone number.
        dest.writeValue(mTimeout);
        dest.writeValue(mTimeBetweenRepetitions);
        dest.writeValue(mTotalRepetition);
        dest.writeValue(phoneNumber);
    }

}
