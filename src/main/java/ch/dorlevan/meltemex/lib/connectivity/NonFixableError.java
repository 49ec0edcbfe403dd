/*
 * Holds one ConnectivityTestError and, unlike the fixable wrappers, offers no way to obtain a Fix.
 * The parcel form is just the enum ordinal, read back through values(), so both sides need the
 * same enum order. compareTo sorts by that ordinal; for example, ordinals 1 and 4 give -3.
 */
package ch.dorlevan.meltemex.lib.connectivity;

import android.os.Parcel;
import android.os.Parcelable;

import ch.dorlevan.meltemex.lib.Types;

/**
 * A Non Fixable Error is a ConnectivityTestError that cannot be fixed
 */

public class NonFixableError implements Parcelable, Comparable<NonFixableError> {
	public Types.ConnectivityTestError testError;
	
	public Types.ConnectivityTestError getType() {
		return testError;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(testError.ordinal());
	}

	public static final Parcelable.Creator<NonFixableError> CREATOR = new Parcelable.Creator<NonFixableError>() {
		public NonFixableError createFromParcel(Parcel in) {
			return new NonFixableError(Types.ConnectivityTestError.values()[in.readInt()]);
		}

		public NonFixableError[] newArray(int size) {
			return new NonFixableError[size];
		}
	};

	public NonFixableError(Types.ConnectivityTestError testError) {
		super();
		this.testError = testError;
	}

	@Override
	public int compareTo(NonFixableError another) {
		return testError.ordinal() - another.testError.ordinal();
	}
}
