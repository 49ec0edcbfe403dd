/*
 * Runnable posted after a call load: it makes the adapter re-read calls and shows the empty view
 * exactly when calls is null or empty.
 */
package app.results.calls;

import android.view.View;

public class CallListRefresh implements Runnable {

    public final CallListFragment fragment;

    public CallListRefresh(CallListFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.adapter.notifyDataSetChanged();
        if(fragment.calls != null && fragment.calls.size() != 0) fragment.emptyView.setVisibility(View.GONE);
        else                                                     fragment.emptyView.setVisibility(View.VISIBLE);
    }
}
