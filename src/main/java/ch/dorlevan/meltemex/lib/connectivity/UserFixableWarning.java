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
		// The fix is created with the caller's handler and a null listener.
		return FixWarningFactory.createFixForWarning(testWarning, null, mHandler);
	}

	public int describeContents() {
		return 0;
	}
	
	public void writeToParcel(Parcel out, int flags) {
		// Only the ordinal is written. Reordering ConnectivityTestWarning changes what parceled
		// values mean.
		out.writeInt(testWarning.ordinal());
	}
	
	public UserFixableWarning(Types.ConnectivityTestWarning testWarning) {
		super();
		this.testWarning = testWarning;
	}

	@Override
	public int compareTo(UserFixableWarning another) {
		// Sorts by enum declaration order. The ordinal difference cannot overflow.
		return testWarning.ordinal() - another.testWarning.ordinal();
	}
}
