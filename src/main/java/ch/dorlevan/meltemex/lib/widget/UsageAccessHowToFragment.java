package ch.dorlevan.meltemex.lib.widget;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.Timer;
import java.util.TimerTask;

import pe.com.claro.qoe.selfcare.R;

/**
 * To show the user how the usage access must be enabled.
 */

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class UsageAccessHowToFragment extends Fragment {

    /**
     * Request code for opening the usage access settings.
     */
    public static final short USAGE_SETTINGS_REQUEST_CODE = 9999;

    private UsageAccessSettingsFragment settingsFragment;
    private UsageAccessSettingsListFragment settingsListFragment;

    private Timer refreshTimer;

    public static UsageAccessHowToFragment newInstance() {
        return new UsageAccessHowToFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.usage_access_how_to_fragment, container, false);

        // Tapping the demo area and tapping the button both open the system usage access settings.
        view.findViewById(R.id.content).setOnClickListener(new OpenUsageSettingsListener());
        Button usageSettingsButton = (Button) view.findViewById(R.id.usage_access_settingsButton);
        usageSettingsButton.setOnClickListener(new OpenUsageSettingsListener());

        // Current application name.
        String appName;

        // Lookup the application name.
        int appNameId = getResources().getIdentifier("app_name", "string", getContext().getPackageName());
        if (appNameId != 0) {
            try {
                appName = getResources().getString(appNameId);
            } catch (Exception e) {
                e.printStackTrace();
                appName = "";
            }
        } else {
            appName = getAppName(getContext());
        }

        // getAppName returns null when the lookup fails or there is no label.
        if (appName == null) appName = "Unknown";

        // usage_access_how_to needs a format placeholder to receive the app name.
        String descriptionText = String.format(getResources().getString(R.string.usage_access_how_to), appName);

        ((TextView) view.findViewById(R.id.textDescription)).setText(descriptionText);

        // Both demo fragments read the name under the key "name" in onCreateView.
        Bundle bundle = new Bundle();
        bundle.putString("name", appName);

        settingsFragment = new UsageAccessSettingsFragment();
        settingsListFragment = new UsageAccessSettingsListFragment();
        settingsFragment.setArguments(bundle);
        settingsListFragment.setArguments(bundle);

        refreshTimer = new Timer();
        // The first run is immediate, then it repeats every 4000 ms. Each run posts a swap of the
        // demo fragment to the main thread, because Timer tasks run on a background thread.
        refreshTimer.schedule(new ShowFragmentTask(), 0, 4000);

        return view;
    }

    /**
     * Get application icon from package manager.
     */
    private static Drawable getAppIcon(Context context) {
        Drawable icon = null;
        try {
            // Get package manager and package name.
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();

            // Retrieve application icon from package manager.
            icon = packageManager.getApplicationIcon(packageName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return icon;
    }

    /**
     * Get application name from package manager.
     */
    private static String getAppName(Context context) {
        String name = null;

        try {
            // Get package manager and package name.
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();

            // Retrieve application information from package manager.
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);

            // Retrieves application name from package manager.
            CharSequence label = packageManager.getApplicationLabel(applicationInfo);
            if (label != null) {
                name = label.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return name;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Without this the timer thread keeps posting fragment swaps after the fragment is gone.
        refreshTimer.cancel();

        settingsFragment = null;
        settingsListFragment = null;
    }

    /**
     * The result goes to the hosting activity's onActivityResult with USAGE_SETTINGS_REQUEST_CODE,
     * not to this fragment. Devices without the settings screen raise ActivityNotFoundException,
     * which is only logged.
     */
    private final class OpenUsageSettingsListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_USAGE_ACCESS_SETTINGS);

                FragmentActivity activity = getActivity();
                if (activity != null) {
                    activity.startActivityForResult(intent, USAGE_SETTINGS_REQUEST_CODE);
                }
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * A mock of the system usage access page. After 2000 ms it shows the switch being turned on.
     */
    public static final class UsageAccessSettingsFragment extends Fragment {
        private LinearLayout switchRow;
        private Switch usageSwitch;

        private Timer animationTimer;
        private Handler handler;

        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.usage_access_settings, container, false);

            Bundle bundle = getArguments();

            TextView name = (TextView) view.findViewById(R.id.application_name_row);
            name.setText(bundle.getString("name"));

            Drawable icon = getAppIcon(getContext());
            if (icon != null) {
                ((ImageView) view.findViewById(R.id.package_icon)).setImageDrawable(icon);
            }

            return view;
        }

        @Override
        public final void onResume() {
            super.onResume();

            // Force the switch to be off, lifecycle methods are executed on each refresh.
            usageSwitch.setChecked(false);
        }

        @Override
        public final void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            View parentView = getView();
            if (parentView != null) {
                animationTimer = new Timer();
                // Views may only be touched on the main thread, while the timer fires on its own
                // thread.
                handler = new Handler(getContext().getMainLooper());

                usageSwitch = (Switch) parentView.findViewById(R.id.usage_access_switch);
                switchRow = (LinearLayout) parentView.findViewById(R.id.usage_access_switch_row);

                // One-shot, 2000 ms after the view is created.
                animationTimer.schedule(new SwitchAnimationTask(), 2000);
            }
        }

        private final class SwitchAnimationTask extends TimerTask {
            @Override
            public final void run() {
                handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            // Get X & Y position of switch in layout.
                            float viewX = usageSwitch.getX();
                           // The width is halved with integer division. For example, x 100 and
                           // width 51 give a centre of 125.
                           float centreX = viewX + (usageSwitch.getWidth() / 2);
                            float viewY = usageSwitch.getY();
                            float centreY = viewY + (usageSwitch.getHeight() / 2);

                            // Get background, set 'hotspot' to centre of switch gesture and set visible.
                            RippleDrawable background = (RippleDrawable) switchRow.getBackground();
                            background.setHotspot(centreX, centreY);
                            background.setVisible(true, true);

                            // Press the row to show the gesture.
                            switchRow.setPressed(true);
                            usageSwitch.setChecked(true);
                            // Cancel gesture.
                            switchRow.setPressed(false);
                        }
                    });
            }
        }
    }

    /**
     * A mock of the system app list. After 3500 ms it flashes the app row as if tapped.
     */
    public static final class UsageAccessSettingsListFragment extends Fragment {
        private Timer animationTimer;
        private Handler handler;

        private LinearLayout appRow;

        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.usage_access_settings_list, container, false);

            Bundle bundle = getArguments();

            TextView name = (TextView) view.findViewById(R.id.app_name_list_row);
            name.setText(bundle.getString("name"));

            Drawable icon = getAppIcon(getContext());
            if (icon != null) {
                ((ImageView) view.findViewById(R.id.package_icon)).setImageDrawable(icon);
            }

            return view;
        }

        @Override
        public final void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            View parentView = getView();
            if (parentView != null) {
                animationTimer = new Timer();
                handler = new Handler(getContext().getMainLooper());
                appRow = (LinearLayout) parentView.findViewById(R.id.application_row);

                // This fires at 3500 ms, before the next 4000 ms refresh replaces this fragment.
                animationTimer.schedule(new RowAnimationTask(), 3500);
            }
        }

        private final class RowAnimationTask extends TimerTask {
            @Override
            public final void run() {
                handler.post(new Runnable() {
                        @Override
                        public void run() {
                            appRow.setPressed(true);
                            appRow.setPressed(false);
                        }
                    });
            }
        }
    }

    /**
     * Alternates the two demo fragments. Which one is shown depends on whether the lookup for the
     * tag "usageAccessListTag" finds something.
     */
    private final class ShowFragmentTask extends TimerTask {
        @Override
        public final void run() {
            Handler handler = new Handler(getContext().getMainLooper());
            handler.post(new Runnable() {
                    @Override
                    public void run() {
                        FragmentActivity activity = getActivity();
                        // The activity is null once the fragment is detached, and the swap is
                        // skipped.
                        if (activity != null) {
                            FragmentManager childFragmentManager = getActivity().getSupportFragmentManager();

                            if (childFragmentManager.findFragmentByTag("usageAccessListTag") != null) {
                                childFragmentManager.beginTransaction().replace(R.id.content, settingsFragment, "usageAccessTag").commitAllowingStateLoss();
                            } else {
                                childFragmentManager.beginTransaction().replace(R.id.content, settingsListFragment, "usageAccessListTag").commitAllowingStateLoss();
                            }
                        }
                    }
                });
        }
    }
}
