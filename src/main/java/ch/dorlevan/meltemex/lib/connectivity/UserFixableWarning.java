/*
 * Wraps one ConnectivityTestWarning whose Fix comes from FixWarningFactory with both the caller's
 * listener and the caller's Handler, whereas the auto-fixable warning passes a null Handler.
 * writeToParcel stores only the enum ordinal, and CREATOR resolves it through values(), so both
 * sides of the parcel need the same enum order. compareTo subtracts ordinals; for example, 4 and 1
 * give 3, which places this warning after the other.
 */
package ch.dorlevan.meltemex.lib.connectivity;

import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

import ch.dorlevan.meltemex.lib.Types;
import ch.dorlevan.meltemex.lib.connectivity.impl.Fix;
import ch.dorlevan.meltemex.lib.connectivity.impl.FixWarningFactory;

/**
 * An User Fixable Warning is a ConnectivityTestWarning that can be fixed with user interaction using obtainFix method.
 */

public class UserFixableWarning implements Parcelable, Comparable<UserFixableWarning>  {

	public Types.ConnectivityTestWarning testWarning;
	
	public Types.ConnectivityTestWarning getType() {
		return testWarning;
	}

	public Fix obtainFix(FixListener mFixListener, Handler mHandler)
	{
		// The fix is created with the caller's handler and listener.
		return FixWarningFactory.createFixForWarning(testWarning, mFixListener, mHandler);
	}

	public int describeContents() {
		return 0;
	}
	
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(testWarning.ordinal());
	}

	public static final Parcelable.Creator<UserFixableWarning> CREATOR = new Parcelable.Creator<UserFixableWarning>() {
		public UserFixableWarning createFromParcel(Parcel in) {
			return new UserFixableWarning(Types.ConnectivityTestWarning.values()[in.readInt()]);
		}

		public UserFixableWarning[] newArray(int size) {
			return new UserFixableWarning[size];
		}
	};
	
	public UserFixableWarning(Types.ConnectivityTestWarning testWarning) {
		super();
		this.testWarning = testWarning;
	}

	@Override
	public int compareTo(UserFixableWarning another) {
		return testWarning.ordinal() - another.testWarning.ordinal();
	}
}
