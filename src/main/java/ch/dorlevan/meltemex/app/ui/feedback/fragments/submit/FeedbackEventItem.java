/*
 * Pairs a user feedback type with a feedback category, lets the pair travel through a Parcel, and
 * turns the type into a localized label. Both enums are written and read as their ordinal ints.
 * The Parcel constructor must therefore read them in the order writeToParcel wrote them: type
 * first, then category.
 */
package ch.dorlevan.meltemex.app.ui.feedback.fragments.submit;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import ch.dorlevan.meltemex.lib.Types;

import pe.com.claro.qoe.selfcare.R;

public class FeedbackEventItem implements Parcelable {

    public Types.UserFeedbackType feedbackType;
    public Types.UserFeedbackCategory category;

    /**
     * Rebuilds items from a Parcel through the Parcel constructor; newArray only allocates, so
     * every slot starts null.
     */
    public static final Creator<FeedbackEventItem> CREATOR = new Creator<FeedbackEventItem>() {
        @Override
        public FeedbackEventItem createFromParcel(Parcel in) {
            return new FeedbackEventItem(in);
        }

        @Override
        public FeedbackEventItem[] newArray(int size) {
            return new FeedbackEventItem[size];
        }
    };

    public FeedbackEventItem(Types.UserFeedbackType feedbackType, Types.UserFeedbackCategory category) {
        this.feedbackType = feedbackType;
        this.category = category;
    }

    /**
     * Picks the label by the type's ordinal, not its constant name, so the cases depend on the
     * declaration order of UserFeedbackType; for example, ordinal 4 yields the slow connection
     * string. A null context or an ordinal above 7 gives an empty string.
     */
    public String getLabel(Context c) {
        if(c == null)
            return "";


        switch(feedbackType.ordinal()) {
            case 0:
                return c.getResources().getString(R.string.drop_call);
            case 1:
                return c.getResources().getString(R.string.echo_in_call);
            case 2:
                return c.getResources().getString(R.string.impossible_to_hear_call);
            case 3:
                return c.getResources().getString(R.string.impossible_to_call);
            case 4:
                return c.getResources().getString(R.string.slow_connection);
            case 5:
                return c.getResources().getString(R.string.impossible_to_connect);
            case 6:
                return c.getResources().getString(R.string.data_connection_dropped);
            case 7:
                return c.getResources().getString(R.string.bad_video_quality);
        }

        return "";
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(feedbackType.ordinal());
        dest.writeInt(category.ordinal());
    }

    public FeedbackEventItem(Parcel in) {
        // Indexing values() with the stored ordinal reverses writeToParcel; an ordinal outside the
        // enum's current range throws ArrayIndexOutOfBoundsException.
        feedbackType = Types.UserFeedbackType.values()[in.readInt()];
        category = Types.UserFeedbackCategory.values()[in.readInt()];
    }
}
