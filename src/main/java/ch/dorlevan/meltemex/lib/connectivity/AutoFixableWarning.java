/*
 * Wraps one ConnectivityTestWarning; obtainFix asks FixWarningFactory for a Fix using the caller's
 * listener and a null Handler. writeToParcel stores only the enum ordinal, and CREATOR looks it up
 * again in values(), so the enum order must match on both sides of the parcel. compareTo orders
 * warnings by that ordinal, which sorts them in enum declaration order.
 */
package ch.dorlevan.meltemex.lib.connectivity;

import android.os.Parcel;
import android.os.Parcelable;

import ch.dorlevan.meltemex.lib.Types;
import ch.dorlevan.meltemex.lib.connectivity.impl.Fix;
import ch.dorlevan.meltemex.lib.connectivity.impl.FixWarningFactory;

/**
 * An Auto Fixable Warning is a ConnectivityTestWarning that can be fixed without user interaction using obtainFix method
 */

public class AutoFixableWarning implements Parcelable, Comparable<AutoFixableWarning> {
	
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

	public static final Parcelable.Creator<AutoFixableWarning> CREATOR = new Parcelable.Creator<AutoFixableWarning>() {
		public AutoFixableWarning createFromParcel(Parcel in) {
			// An ordinal outside values() throws ArrayIndexOutOfBoundsException here.
			return new AutoFixableWarning(Types.ConnectivityTestWarning.values()[in.readInt()]);
		}

		public AutoFixableWarning[] newArray(int size) {
			return new AutoFixableWarning[size];
		}
	};
	
	public AutoFixableWarning(Types.ConnectivityTestWarning testWarning) {
		super();
		this.testWarning = testWarning;
	}

	public Fix obtainFix(FixListener mFixListener)
	{
		return FixWarningFactory.createFixForWarning(testWarning, mFixListener, null);
	}
	
	@Override
	public int compareTo(AutoFixableWarning another) {
		return testWarning.ordinal() - another.testWarning.ordinal();
	}
	
}
