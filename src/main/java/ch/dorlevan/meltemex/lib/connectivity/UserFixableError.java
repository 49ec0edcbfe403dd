/*
 * Wraps one ConnectivityTestError whose Fix comes from FixErrorFactory with both the caller's
 * listener and the caller's Handler, whereas the auto-fixable error passes a null Handler. Only
 * the enum ordinal crosses the parcel and is resolved again through values(), so an ordinal
 * outside that array makes createFromParcel throw ArrayIndexOutOfBoundsException. compareTo orders
 * by ordinal, which sorts errors in enum declaration order.
 */
package ch.dorlevan.meltemex.lib.connectivity;

import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

import ch.dorlevan.meltemex.lib.Types;
import ch.dorlevan.meltemex.lib.connectivity.impl.Fix;
import ch.dorlevan.meltemex.lib.connectivity.impl.FixErrorFactory;

/**
 * An User Fixable Error is a ConnectivityTestError that can be fixed with user interaction using obtainFix method.
 */

public class UserFixableError implements Parcelable, Comparable<UserFixableError> {
	public Types.ConnectivityTestError testError;

	public Types.ConnectivityTestError getType() {
		return testError;
	}

	public Fix obtainFix(FixListener mFixListener, Handler mHandler)
	{
		// The fix is created with the caller's handler and listener.
		return FixErrorFactory.createFixForError(testError, mFixListener, mHandler);
	}

	public int describeContents() {
		return 0;
	}
	
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(testError.ordinal());
	}

	public static final Parcelable.Creator<UserFixableError> CREATOR = new Parcelable.Creator<UserFixableError>() {
		public UserFixableError createFromParcel(Parcel in) {
			return new UserFixableError(Types.ConnectivityTestError.values()[in.readInt()]);
		}

		public UserFixableError[] newArray(int size) {
			return new UserFixableError[size];
		}
	};

	public UserFixableError(Types.ConnectivityTestError testError) {
		super();
		this.testError = testError;
	}

	@Override
	public int compareTo(UserFixableError another) {
		return testError.ordinal() - another.testError.ordinal();
	}
}
