/*
 * Shows a ConnectivityHelpFragment using the same connectivity_test_view layout and toolbar title
 * as the connectivity test screen; unlike that screen, it does not check whether the app is
 * initialized.
 */
package ch.dorlevan.meltemex.app.ui.selfcare.connectivitytest;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import core.client.app.views.sections.selfcare.connectivity.screens.ConnectivityHelpFragment;

import ch.dorlevan.meltemex.app.SectionActivity;

import pe.com.claro.qoe.selfcare.R;

public class ConnectivityTestHelpActivity extends SectionActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.connectivity_test_view);
        setupToolbar(R.string.connectivity_test, false);

        // Hand over to help fragment
        if (savedInstanceState != null) return;
        ConnectivityHelpFragment helpFragment = new ConnectivityHelpFragment();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.MainContainer, helpFragment);
        ft.commit();

    }

}
