package core.client.app.views.sections.selfcare.connectivity.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import pe.com.claro.qoe.selfcare.R;

/**
 * The connectivity test's help page: what the test checks and what its fixes do.
 */
public class ConnectivityHelpFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.connectivity_help_fragment, container, false);
    }
}
