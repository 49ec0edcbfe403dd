/*
 * Sorts the errors and warnings from one connectivity test into lists by how they can be fixed,
 * converting each core value to its Types form through TypesHelper. The main constructor copies
 * its input lists, classifies every entry by ordinal and then sorts each output list.
 * writeToParcel and the private Parcel constructor move the task type, the six lists and the
 * bundle in one fixed order and must be kept in step.
 */
package ch.dorlevan.meltemex.lib.reports;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.connectivity.TestKind;
import app.connectivity.ConnectivityError;
import app.connectivity.ConnectivityWarning;

import ch.dorlevan.meltemex.lib.Types;
import ch.dorlevan.meltemex.lib.connectivity.AutoFixableError;
import ch.dorlevan.meltemex.lib.connectivity.AutoFixableWarning;
import ch.dorlevan.meltemex.lib.connectivity.NonFixableError;
import ch.dorlevan.meltemex.lib.connectivity.NonFixableWarning;
import ch.dorlevan.meltemex.lib.connectivity.UserFixableError;
import ch.dorlevan.meltemex.lib.connectivity.UserFixableWarning;
import ch.dorlevan.meltemex.lib.util.TypesHelper;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ConnectivityTaskReport implements Parcelable {

    /**
     * Both constructors create the six lists below as non-null, and the getters return them
     * directly, so callers can see and change the report's own lists.
     */
    public Types.ConnectivityTaskType connectivityTaskType;
    public List<AutoFixableError> autoFixableErrors;
    public List<NonFixableError> nonFixableErrors;
    public List<UserFixableError> userFixableErrors;
    public List<AutoFixableWarning> autoFixableWarnings;
    public List<NonFixableWarning> nonFixableWarnings;
    public List<UserFixableWarning> userFixableWarnings;
    /**
     * Extra data supplied by the caller; it may be null, and writeBundle and readBundle carry that
     * null through.
     */
    public Bundle bundle;

    public ConnectivityTaskReport(TestKind connectivityTaskType, List<ConnectivityError> connectivityErrors, List<ConnectivityWarning> connectivityWarnings, Bundle bundle) {
        this.connectivityTaskType = TypesHelper.getConnectivityTaskTypeFromCore(connectivityTaskType);
        this.bundle = bundle;

        this.autoFixableErrors = new LinkedList<>();
        this.nonFixableErrors = new LinkedList<>();
        this.userFixableErrors = new LinkedList<>();
        this.autoFixableWarnings = new LinkedList<>();
        this.nonFixableWarnings = new LinkedList<>();
        this.userFixableWarnings = new LinkedList<>();
        // Copying the inputs keeps the classification unaffected by later changes to the caller's
        // lists; a null input list throws NullPointerException here.
        List<ConnectivityError> connectivityErrorsList = new LinkedList<>(connectivityErrors);
        List<ConnectivityWarning> connectivityWarningsList = new LinkedList<>(connectivityWarnings);

        // Errors and warnings are classified by their ordinal in the core enums
        for (ConnectivityError connectivityError : connectivityErrorsList) {
            // Error ordinals 7, 8, 10, 15 and 16 go to userFixableErrors and every other ordinal
            // goes to nonFixableErrors; for example ordinal 3 becomes a NonFixableError.
            // Reordering the core enum changes this split.
            switch (connectivityError.ordinal()) {
                case 7:
                    userFixableErrors.add(new UserFixableError(TypesHelper.getConnectivityTestErrorFromCore(connectivityError)));
                    break;

                case 8:
                case 10:
                case 15:
                case 16:
                    userFixableErrors.add(new UserFixableError(TypesHelper.getConnectivityTestErrorFromCore(connectivityError)));
                    break;

                default:
                    nonFixableErrors.add(new NonFixableError(TypesHelper.getConnectivityTestErrorFromCore(connectivityError)));
                    break;
            }
        }

        for (ConnectivityWarning connectivityWarning : connectivityWarningsList) {
            // Warning ordinal 2 goes to autoFixableWarnings, ordinals 1, 3, 5, 6, 8 and 9 go to
            // userFixableWarnings, and the rest, such as 0, 4 or 7, go to nonFixableWarnings.
            switch (connectivityWarning.ordinal()) {
                case 2:
                    autoFixableWarnings.add(new AutoFixableWarning(TypesHelper.getConnectivityTestWarningFromCore(connectivityWarning)));
                    break;

                case 3:
                case 5:
                case 6:
                case 8:
                case 9:
                    userFixableWarnings.add(new UserFixableWarning(TypesHelper.getConnectivityTestWarningFromCore(connectivityWarning)));
                    break;

                case 1:
                    userFixableWarnings.add(new UserFixableWarning(TypesHelper.getConnectivityTestWarningFromCore(connectivityWarning)));
                    break;

                default:
                    nonFixableWarnings.add(new NonFixableWarning(TypesHelper.getConnectivityTestWarningFromCore(connectivityWarning)));
                    break;
            }
        }

        // Each list is sorted in place by its element type's natural ordering, so the getters
        // return lists in sorted order rather than input order.
        Collections.sort(nonFixableErrors);
        Collections.sort(autoFixableErrors);
        Collections.sort(userFixableErrors);
        Collections.sort(nonFixableWarnings);
        Collections.sort(autoFixableWarnings);
        Collections.sort(userFixableWarnings);
    }

    public List<AutoFixableError> getAutoFixableErrorList() {
        return autoFixableErrors;
    }

    public List<AutoFixableWarning> getAutoFixableWarningList() {
        return autoFixableWarnings;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public Types.ConnectivityTaskType getConnectivityTaskType() {
        return connectivityTaskType;
    }

    public List<NonFixableError> getNonFixableErrorList() {
        return nonFixableErrors;
    }

    public List<NonFixableWarning> getNonFixableWarningList() {
        return nonFixableWarnings;
    }

    public List<UserFixableError> getUserFixableErrorList() {
        return userFixableErrors;
    }

    public List<UserFixableWarning> getUserFixableWarningList() {
        return userFixableWarnings;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The task type is written as an int ordinal, so it must be non-null, and reading it back
        // needs the same Types.ConnectivityTaskType order.
        dest.writeInt(connectivityTaskType.ordinal());
        dest.writeList(autoFixableErrors);
        dest.writeList(nonFixableErrors);
        dest.writeList(userFixableErrors);
        dest.writeList(autoFixableWarnings);
        dest.writeList(nonFixableWarnings);
        dest.writeList(userFixableWarnings);
        dest.writeBundle(bundle);
    }

    /**
     * createFromParcel hands the parcel to the private Parcel constructor.
     */
    public static final Parcelable.Creator<ConnectivityTaskReport> CREATOR = new Parcelable.Creator<ConnectivityTaskReport>() {
        @Override
        public ConnectivityTaskReport createFromParcel(Parcel in) {
            return new ConnectivityTaskReport(in);
        }

        @Override
        public ConnectivityTaskReport[] newArray(int size) {
            return new ConnectivityTaskReport[size];
        }
    };

    private ConnectivityTaskReport(Parcel in) {
        // This class's loader is passed to readList and readBundle so that the element classes and
        // the bundle contents can be instantiated.
        ClassLoader classLoader = ConnectivityTaskReport.class.getClassLoader();
        // Each list is created empty and then filled by readList in the same order writeToParcel
        // wrote them; the classification switch does not run again.
        this.connectivityTaskType = Types.ConnectivityTaskType.values()[in.readInt()];
        this.autoFixableErrors = new LinkedList<>();
        in.readList(this.autoFixableErrors, classLoader);
        this.nonFixableErrors = new LinkedList<>();
        in.readList(this.nonFixableErrors, classLoader);
        this.userFixableErrors = new LinkedList<>();
        in.readList(this.userFixableErrors, classLoader);
        this.autoFixableWarnings = new LinkedList<>();
        in.readList(this.autoFixableWarnings, classLoader);
        this.nonFixableWarnings = new LinkedList<>();
        in.readList(this.nonFixableWarnings, classLoader);
        this.userFixableWarnings = new LinkedList<>();
        in.readList(this.userFixableWarnings, classLoader);
        this.bundle = in.readBundle(classLoader);
    }
}
