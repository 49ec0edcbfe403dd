/*
 * Shows the detail screen for one task killer app, chosen by the "package", "appName" and
 * "version" extras of the starting intent. The package name selects one of three setups, each with
 * its own fragment, description text and intent for that killer's settings screen. The button and
 * the animation container both launch that settings intent, and the chosen fragment is placed
 * inside the same container at the end of onCreate.
 */
package ch.dorlevan.meltemex.app.ui.taskKillers;

import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.powersaving.ui.GenericKillerFragment;
import app.powersaving.ui.PowerSavingFragment;
import app.powersaving.ui.DorteTorFragment;

import ch.dorlevan.meltemex.app.SectionActivity;

import pe.com.claro.qoe.selfcare.R;

public class DorteTorDetailActivity extends SectionActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.task_killers_detail_view);


        setupToolbar(R.string.task_killers_activity_detail_title, false);
        Resources resources = getResources();
        // This app's own name is inserted into the descriptions of the two known system packages;
        // the generic branch uses the name from the intent instead.
        String appName = resources.getString(R.string.app_name);

        final Intent intent = getIntent();
        // The package extra must be present, because equals is called on it directly below.
        String packageName = intent.getStringExtra("package");
        String appNameFromDorteTor = intent.getStringExtra("appName");
        // Only the first known package passes this version on, as an argument to its fragment.
        String batteryVersion = intent.getStringExtra("version");


        Toolbar toolbar = findViewById(R.id.Toolbar);
        if (toolbar != null) {
            toolbar.setTitle(String.format(getResources().getString(R.string.task_killers_activity_detail_title), appNameFromDorteTor));
        }

        final Fragment fragment;

        TextView description = findViewById(R.id.app_killer_description);
        // Starts empty; each branch below gives it either an explicit component or an action
        // before any click can use it.
        final Intent settingsIntent = new Intent();

        // Two known package names get an explicit settings activity inside that package; any other
        // name falls back to the system app list and a generic fragment that receives the package
        // name.
        if (packageName.equals("com.samsung.android.sm")) {
            fragment = new PowerSavingFragment();
            Bundle bundle = new Bundle();
            bundle.putString("version", batteryVersion);
            fragment.setArguments(bundle);
            settingsIntent.setComponent(new ComponentName(packageName, "com.samsung.android.sm.ui.battery.BatteryActivity"));
            description.setText(Html.fromHtml(resources.getString(R.string.smart_manager_description, appName)));
        } else if (packageName.equals("com.huawei.systemmanager")) {
            fragment = new DorteTorFragment();
            settingsIntent.setComponent(new ComponentName(packageName, "com.huawei.systemmanager.optimize.process.ProtectActivity"));
            description.setText(Html.fromHtml(resources.getString(R.string.system_manager_description, appName)));
        } else {
            fragment = new GenericKillerFragment();
            Bundle bundle = new Bundle();
            bundle.putString("PACKAGE_NAME", packageName);
            fragment.setArguments(bundle);
            // Opens the system screen listing installed applications.
            settingsIntent.setAction(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            description.setText(Html.fromHtml(resources.getString(R.string.generic_killer_description, appNameFromDorteTor)));
        }


        final Button button = findViewById(R.id.killer_settings_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // resolveActivity returns null when nothing on the device handles the intent,
                    // for example when the named component is absent, so the tap does nothing; any
                    // exception while starting is also swallowed.
                    if (settingsIntent.resolveActivity(getPackageManager()) != null) {
                        DorteTorDetailActivity.this.startActivity(settingsIntent);
                    }
                } catch (Exception e) {
                    // Ignore exception
                }
            }
        });
        final FrameLayout animationCircle = findViewById(R.id.animation_container);
        animationCircle.setClickable(true);
        animationCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (settingsIntent.resolveActivity(getPackageManager()) != null) {
                        DorteTorDetailActivity.this.startActivity(settingsIntent);
                    }
                } catch (Exception e) {
                    // Ignore exception
                }
            }
        });

        // Begin a transaction to host new fragment in an existing widget
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace removes any fragment already in the container before adding the new one.
        fragmentTransaction.replace(R.id.animation_container, fragment, null);
        // Lets the transaction go ahead even after the activity state has been saved; in that case
        // it is not restored later.
        fragmentTransaction.commitAllowingStateLoss();
    }
}
