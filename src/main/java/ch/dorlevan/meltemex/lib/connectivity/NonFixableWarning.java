/*
 * Holds one ConnectivityTestWarning and, unlike the fixable wrappers, offers no way to obtain a
 * Fix. Only the enum ordinal is parcelled and then resolved again through values(), so both sides
 * need the same enum order. compareTo sorts by that ordinal; for example, ordinals 3 and 0 give 3,
 * which places this warning after the other.
 */
package ch.dorlevan.meltemex.lib.connectivity;

import android.os.Parcel;
import android.os.Parcelable;

import ch.dorlevan.meltemex.lib.Types;

/**
 * A Non Fixable Warning is a ConnectivityTestWarning that cannot be fixed
 */

public class NonFixableWarning implements Parcelable, Comparable<NonFixableWarning> {

	public Types.ConnectivityTestWarning testWarning;
	
	public Types.ConnectivityTestWarning getType() {
		return testWarning;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(testWarning.ordinal());
	}

	public static final Parcelable.Creator<NonFixableWarning> CREATOR = new Parcelable.Creator<NonFixableWarning>() {
		public NonFixableWarning createFromParcel(Parcel in) {
			return new NonFixableWarning(Types.ConnectivityTestWarning.values()[in.readInt()]);
		}

		public NonFixableWarning[] newArray(int size) {
			return new NonFixableWarning[size];
		}
	};
	
	public NonFixableWarning(Types.ConnectivityTestWarning testWarning) {
		super();
		this.testWarning = testWarning;
	}

	@Override
	public int compareTo(NonFixableWarning another) {
		return testWarning.ordinal() - another.testWarning.ordinal();
	}

}
