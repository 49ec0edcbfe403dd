/*
 * Shows device statistics by placing a DeviceStatsFragment in the main container, under a toolbar
 * titled for the device section.
 */
package ch.dorlevan.meltemex.app.ui.selfcare.device;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.device.stats.DeviceStatsFragment;

import ch.dorlevan.meltemex.app.MelteMexApp;
import ch.dorlevan.meltemex.app.SectionActivity;

import pe.com.claro.qoe.selfcare.R;

public class MyDeviceActivity extends SectionActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Before the app is initialized, it clears the fragment list and returns without setting a
    // layout, so the screen stays empty.
    if (!((MelteMexApp) getApplication()).initialized.get()) {
      FragmentManager andBackStack = getSupportFragmentManager();
      if (andBackStack != null && andBackStack.getFragments() != null) {
        andBackStack.getFragments().clear();
      }
      return;
    }
    setContentView(R.layout.my_device_view);
    setupToolbar(R.string.my_device, true);
    final FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    ft.replace(R.id.MainContainer, new DeviceStatsFragment(), null);
    ft.commit();
  }
}
