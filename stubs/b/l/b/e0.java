package b.l.b;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

/**
 * Shim for the shrunk name of androidx.fragment.app.FragmentTransaction: each call is handed on to the
 * real transaction; {@link #f} is the transition style, applied when the transaction is committed.
 */
public class e0 {

    public final FragmentTransaction transaction;
    public int f;

    public e0(FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    public e0 b(int containerViewId, Fragment fragment) {
        transaction.add(containerViewId, fragment);
        return this;
    }

    public e0 d(String name) {
        transaction.addToBackStack(name);
        return this;
    }

    public int e() {
        return transaction.setTransition(f).commit();
    }

    public int f() {
        return transaction.setTransition(f).commitAllowingStateLoss();
    }

    /** Adds with a container when {@code containerViewId} is not 0, else without a view. */
    public void i(int containerViewId, Fragment fragment, String tag, int opcmd) {
        if (containerViewId != 0) {
            transaction.add(containerViewId, fragment, tag);
        } else {
            transaction.add(fragment, tag);
        }
    }

    public e0 j(int containerViewId, Fragment fragment, String tag) {
        transaction.replace(containerViewId, fragment, tag);
        return this;
    }

    public e0 s(Fragment fragment) {
        transaction.remove(fragment);
        return this;
    }
}
