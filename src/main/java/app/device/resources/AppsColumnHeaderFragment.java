/*
 * Shows a column header fragment with a title, an up arrow and a down arrow inside a container
 * whose background can be highlighted. setArrowState shows the up arrow when expanded or the down
 * arrow otherwise, with the highlight color, or hides both arrows and clears the background when
 * not visible. The requested state is kept in fields and applied again in onResume, so callers may
 * set it before the view exists. Callers must assign title through newInstance and clickListener
 * before the view is created, because onCreateView reads both only once.
 */
package app.device.resources;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import pe.com.claro.qoe.selfcare.R;

public class AppsColumnHeaderFragment extends Fragment {
    public boolean visible = false;
    public boolean expanded = false;

    public String title;
    public TextView titleView;
    public ImageView arrowUpView;
    public ImageView arrowDownView;
    public ViewGroup headerContainer;

    public int backgroundColor;

    public View.OnClickListener clickListener;

    public static AppsColumnHeaderFragment newInstance (String title) {
        AppsColumnHeaderFragment fragment = new AppsColumnHeaderFragment();

        fragment.title = title;

        return fragment;
    }
    public void setArrowState (boolean visible, boolean expanded) {
        // Before onCreateView runs the view fields are still null, so only the flags are stored
        // and the visuals wait for onResume.
        if (getView() != null) {
            if (visible) {
                if (expanded) {
                    arrowUpView.setVisibility(View.VISIBLE);
                    arrowDownView.setVisibility(View.INVISIBLE);
                }
                else {
                    arrowUpView.setVisibility(View.INVISIBLE);
                    arrowDownView.setVisibility(View.VISIBLE);
                }
                headerContainer.setBackgroundColor(backgroundColor);
            }
            else {
                arrowUpView.setVisibility(View.INVISIBLE);
                arrowDownView.setVisibility(View.INVISIBLE);
                // Color value 0 is fully transparent, which removes the highlight set in the
                // branch above.
                headerContainer.setBackgroundColor(0);
            }
        }
        // Remembered so the state can be applied again in onResume.
        this.visible = visible;
        this.expanded = expanded;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View root = inflater.inflate(R.layout.device_apps_col_header, container, false);

        headerContainer = (ViewGroup) root.findViewById(R.id.HeaderContainer);
        arrowUpView = (ImageView) root.findViewById(R.id.ArrowUp);
        arrowDownView = (ImageView) root.findViewById(R.id.ArrowDown);

        titleView = (TextView) root.findViewById(R.id.Text);
        titleView.setText(this.title);

        // Resolved once per view creation, so setArrowState can use it without a context lookup
        // each time.
        backgroundColor = ContextCompat.getColor(getActivity().getApplicationContext(), R.color.background);

        // The listener is read only here, so assigning clickListener after the view is created
        // leaves the header without a click handler.
        if (clickListener != null)
            root.setOnClickListener(clickListener);

        return root;
    }
    @Override
    public void onResume() {
        super.onResume();

        // Applies the stored flags to the newly created views, including any state set while no
        // view existed.
        setArrowState(visible, expanded);
    }
}
