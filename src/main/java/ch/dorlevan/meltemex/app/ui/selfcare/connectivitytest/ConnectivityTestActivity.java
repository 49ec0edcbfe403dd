/*
 * Hosts a ConnectivityTestFragment and opens ConnectivityTestHelpActivity when that fragment calls
 * onHelpRequested through the HelpListener interface this activity implements.
 */
package ch.dorlevan.meltemex.app.ui.selfcare.connectivitytest;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.connectivity.ui.ConnectivityTestFragment;

import ch.dorlevan.meltemex.app.MelteMexApp;
import ch.dorlevan.meltemex.app.SectionActivity;

import pe.com.claro.qoe.selfcare.R;

public class ConnectivityTestActivity extends SectionActivity implements ConnectivityTestFragment.HelpListener {

    @Override
    public void onHelpRequested() {
        startActivity(new Intent(this, ConnectivityTestHelpActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MelteMexApp app = (MelteMexApp) getApplication();
        // If the app is not initialized, the fragments held by the manager are dropped and neither
        // a layout nor a fragment is set up.
        if (!app.initialized.get()) {
            FragmentManager fm = getSupportFragmentManager();
            if (fm != null && fm.getFragments() != null)
                fm.getFragments().clear();
            return;
        }

        setContentView(R.layout.connectivity_test_view);

        setupToolbar(R.string.connectivity_test, false);

        // Runs only on first creation. After a recreation the FragmentManager restores the
        // existing fragment into MainContainer, and adding another would put two tests on screen.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.MainContainer, new ConnectivityTestFragment());
            ft.commit();
        }
    }

}
