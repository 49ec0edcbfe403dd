package b.l.b;

import android.widget.ListAdapter;
import androidx.fragment.app.ListFragment;

/** Shim for the shrunk name of androidx.fragment.app.ListFragment. */
public class r0 extends ListFragment {

    public void m(ListAdapter adapter) {
        setListAdapter(adapter);
    }
}
