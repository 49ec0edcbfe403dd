package ch.dorlevan.meltemex.lib.test.spec;

import android.os.Parcel;
import android.os.Parcelable;

import app.jobs.task.spec.DelegatingSpec;
import app.jobs.task.spec.LoopSpec;
import app.jobs.task.spec.SmsSpec;
import app.jobs.task.spec.TaskSpec;

import ch.dorlevan.meltemex.lib.Types;

/**
 * To construct this task, run {@link TaskFactory#obtainTask(TaskSpec, LoopSpec)}
 * with {@link DelegatingSpec} whose inner {@link LoopSpec} has {@link LoopSpec#child}
 * set to {@link SmsSpec} as an argument.
 */
public class SmsTask extends Task implements Parcelable {

    public String bodyText;
    public String destinationNumber;
    /**
     * Optional.
     */
    public String smscNumber;

    /**
     * Expects a DelegatingSpec whose inner spec is a LoopSpec with an SmsSpec child. Anything else
     * throws ClassCastException.
     */
    public SmsTask(TaskSpec task, LoopSpec container) {
        super(container);
        LoopSpec ct = (LoopSpec) ((DelegatingSpec) task).inner;
        SmsSpec st = (SmsSpec) ct.child;

        // The timeout comes from the outer container, while the repetition values below come from
        // the inner loop.
        mTimeout = container.timeout;

        // These overwrite the values the super constructor took from the outer container, so the
        // inner loop's settings win.
        mTimeBetweenRepetitions = ct.timeBetweenRepetitions;
        mTotalRepetition = ct.repetitions;

        destinationNumber = st.sender;
        if (st.body != null) {
            smscNumber = st.body;
        } else {
            smscNumber = null;
        }
        bodyText = st.recipient;
    }

    public String getBodyText() {
        return bodyText;
    }

    public String getDestinationNumber() {
        return destinationNumber;
    }

    public String getSmscNumber() {
        return smscNumber;
    }

    @Override
    public Types.TaskType getType() {
        return Types.TaskType.SmsA;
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
        dest.writeString(bodyText);
        dest.writeString(destinationNumber);
        dest.writeString(smscNumber);
    }

    public SmsTask(Parcel in) {
        super(in);
        mTimeout = (Integer) in.readValue(Integer.class.getClassLoader());
        mTimeBetweenRepetitions = (Integer) in.readValue(Integer.class.getClassLoader());
        mTotalRepetition = (Integer) in.readValue(Integer.class.getClassLoader());
        bodyText = (String) in.readValue(String.class.getClassLoader());
        destinationNumber = (String) in.readValue(String.class.getClassLoader());
        smscNumber = (String) in.readValue(String.class.getClassLoader());
    }

}
