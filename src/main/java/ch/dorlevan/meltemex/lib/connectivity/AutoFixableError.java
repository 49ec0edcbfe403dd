/*
 * Wraps one ConnectivityTestError that obtainFix turns into a Fix through FixErrorFactory, passing
 * a null Handler. A parcel holds only the enum ordinal, so writer and reader need the same enum
 * order. createFromParcel builds the object with the implicit no-argument constructor and then
 * sets testError directly.
 */
package ch.dorlevan.meltemex.lib.connectivity;

import android.os.Parcel;
import android.os.Parcelable;

import ch.dorlevan.meltemex.lib.Types;
import ch.dorlevan.meltemex.lib.connectivity.impl.Fix;
import ch.dorlevan.meltemex.lib.connectivity.impl.FixErrorFactory;

/**
 * An Auto Fixable Error is a ConnectivityTestError that can be fixed without user interaction using obtainFix method
 */

public class AutoFixableError implements Parcelable, Comparable<AutoFixableError> {
	public Types.ConnectivityTestError testError;

	public Types.ConnectivityTestError getType() {
		return testError;
	}

	public Fix obtainFix(FixListener mFixListener)
	{
		return FixErrorFactory.createFixForError(testError, mFixListener, null);
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(testError.ordinal());
	}

	public static final Parcelable.Creator<AutoFixableError> CREATOR = new Parcelable.Creator<AutoFixableError>() {
		public AutoFixableError createFromParcel(Parcel in) {
			AutoFixableError entity = new AutoFixableError();
			entity.testError = Types.ConnectivityTestError.values()[in.readInt()];
			return entity;
		}

		public AutoFixableError[] newArray(int size) {
			return new AutoFixableError[size];
		}
	};

	@Override
	public int compareTo(AutoFixableError another) {
		// Ordinals are small non-negative ints, so the difference cannot overflow. For example,
		// ordinals 2 and 5 give -3, which places this error first.
		return testError.ordinal() - another.testError.ordinal();
	}
}
