package b.l.b;

import androidx.fragment.app.FragmentManager;

/** Shim for the shrunk name of androidx.fragment.app.BackStackRecord: a transaction begun on {@code fm}. */
public class a_2 extends e0 {

    public a_2(FragmentManager fm) {
        super(fm.beginTransaction());
    }
}
