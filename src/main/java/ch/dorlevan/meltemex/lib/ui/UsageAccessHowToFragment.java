/*
 * Shows a how-to screen for granting usage access: tapping the content area or the settings button
 * opens the system usage access settings, while a looping demo plays the steps. onCreateView
 * resolves the app name and builds two demo fragments that share an argument bundle holding that
 * name. It then starts a Timer that every four seconds replaces the R.id.content fragment,
 * alternating between a fake app list and a fake settings page. Each demo fragment starts its own
 * one-shot Timer in onViewCreated that posts a simulated press to the main thread, and stops it
 * through stopAnimation in onDestroyView. onDestroy cancels the swap timer and drops both demo
 * fragments.
 */
package ch.dorlevan.meltemex.lib.ui;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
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

import androidx.activity.ComponentActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.Timer;
import java.util.TimerTask;

import pe.com.claro.qoe.selfcare.R;

/**
 * Simple fragment that shows how to navigate from the Android Settings page to the current
 * application's Data access checkbox.
 */
@TargetApi(21)
public class UsageAccessHowToFragment extends Fragment {
    /**
     * Request code for startActivityForResult; because the call is made on the activity, the
     * result returns to the host activity's onActivityResult, not to this fragment.
     */
    public static final short USAGE_SETTINGS_REQUEST_CODE = 9999;
    /**
     * Drives ShowFragmentTask; created in onCreateView and cancelled in onDestroy.
     */
    public Timer timer;
    /**
     * The same two instances are reused on every swap, so their views are rebuilt each time they
     * are shown.
     */
    public UsageSettingsFragment settingsFragment;
    public UsageSettingsListFragment settingsListFragment;

    /**
     * Obtains the application's default icon.
     * @param context App context.
     * @return Drawable containing the requested icon or null on error.
     */
    public static Drawable getAppIcon(Context context) {
        Drawable appIcon;
        try {
            // Any failure, such as the package not being found, yields null, and callers then keep
            // the layout's default image.
            appIcon = context.getPackageManager().getApplicationIcon(context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            appIcon = null;
        }
        return appIcon;
    }

    /**
     * Switches between the two screens (application list, and application settings) with a
     * predefined time interval.
     */
    public class ShowFragmentTask extends TimerTask {
        @Override
        public void run() {
            // The timer thread can fire after the fragment is detached or destroyed; with no
            // activity, or with the fragments already released, the tick is skipped.
            UsageSettingsFragment settings = settingsFragment;
            UsageSettingsListFragment settingsList = settingsListFragment;
            if(getActivity() != null && settings != null && settingsList != null) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                // The tag of the fragment now shown picks the next one: the list is followed by
                // the settings page, and anything else, including an empty container on the first
                // tick, is followed by the list. The first tick at 0 ms therefore shows the list,
                // 4000 ms the settings page, and 8000 ms the list again.
                if(fragmentManager.findFragmentByTag("usageAccessListTag") != null) {
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.replace(R.id.content, settings, "usageAccessTag");
                    // commitAllowingStateLoss is needed because the timer thread can fire after
                    // the activity has saved its state, where a plain commit would throw.
                    transaction.commitAllowingStateLoss();
                } else {
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.replace(R.id.content, settingsList, "usageAccessListTag");
                    transaction.commitAllowingStateLoss();
                }
            }
        }
    }

    /**
     * Listens to click events from the UI and opens the Android Settings page on Data access to
     * grant app permissions.
     */
    public class SettingsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // When no screen handles the settings action, ActivityNotFoundException is caught and
            // the tap only logs.
            try {
                Intent i = new Intent();
                i.setAction(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                ComponentActivity activity = UsageAccessHowToFragment.this.getActivity();
                // With the fragment detached there is no activity, and the tap does nothing.
                if(activity != null) {
                    activity.startActivityForResult(i, USAGE_SETTINGS_REQUEST_CODE);
                }
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Factory method.
     * @return A new UsageAccessHowToFragment instance.
     */
    public static UsageAccessHowToFragment newInstance() {
        UsageAccessHowToFragment fragment = new UsageAccessHowToFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.usage_access_how_to_fragment, container, false);

        // Both the demo area and the button open the settings page, each with its own listener
        // instance.
        view.findViewById(R.id.content).setOnClickListener(new SettingsClickListener());

        Button settingsButton = (Button) view.findViewById(R.id.usage_access_settingsButton);
        settingsButton.setOnClickListener(new SettingsClickListener());

        // getIdentifier returns 0 when the package defines no app_name string, which selects the
        // label fallback below.
        int appStringResId = getResources().getIdentifier("app_name", "string",
                getContext().getPackageName());

        String appName = "";
        if(appStringResId != 0) {
            try {
                appName = getResources().getString(appStringResId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Fall back to the label declared in the application info
            Context context = getContext();
            try {
                PackageManager packageManager = context.getPackageManager();
                CharSequence appLabel = packageManager.getApplicationLabel(
                        packageManager.getApplicationInfo(context.getPackageName(), 0));
                appName = appLabel != null ? appLabel.toString() : null;
            } catch (Exception e) {
                e.printStackTrace();
                appName = null;
            }
        }

        // Every failure path above ends with null, replaced here by Unknown, so the formatted text
        // and the demo rows always get a name.
        if (appName == null) {
            appName = "Unknown";
        }

        String welcomeString = getResources().getString(R.string.usage_access_how_to);

        // The usage_access_how_to resource is used as a format string with the app name as its
        // argument.
        welcomeString = String.format(welcomeString, appName);

        TextView descriptionView = (TextView) view.findViewById(R.id.textDescription);
        descriptionView.setText(welcomeString);

        // One bundle is set on both fragments, and each reads the name under the key name.
        Bundle applicationNameArgs = new Bundle();
        applicationNameArgs.putString("name", appName);
        settingsFragment = new UsageSettingsFragment();
        settingsListFragment = new UsageSettingsListFragment();
        settingsFragment.setArguments(applicationNameArgs);
        settingsListFragment.setArguments(applicationNameArgs);


        timer = new Timer();

        // 4000 ms between swaps; the list's row press at 3500 ms and the settings switch at 2000
        // ms both fall inside one showing.
        long period = 4000;
        // A delay of 0 makes the first swap happen at once, filling the empty container.
        timer.schedule(new ShowFragmentTask(), 0, period);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel stops future ticks, but a tick already running may still finish; the getActivity
        // and fragment null checks cover that case.
        timer.cancel();
        // Clearing the fields makes a late tick skip its work through the null checks in
        // ShowFragmentTask.
        settingsFragment = null;
        settingsListFragment = null;
    }



    /**
     * Ends a page's animation when its view goes: the timer's pending task and what it posted.
     */
    public static void stopAnimation(Timer timer, Handler handler) {
        if (timer != null) {
            timer.cancel();
        }
        if (handler != null) {
            // A null token removes every pending runnable, so a press posted before the view went
            // cannot touch the detached views.
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Shows a simulation of the Android Data Access permissions page.
     */
    public static class UsageSettingsFragment extends Fragment {

        /**
         * Timer and handler are created anew for each view in onViewCreated, since a cancelled
         * Timer cannot be scheduled again.
         */
        public Timer timer;
        public Handler handler;
        public Switch toggleSwitch;
        public LinearLayout switchRow;

        /**
         * Moves the toggle switch in the settings list simulating an action by the user.
         */
        public class SwitchAnimationTask extends TimerTask {
            @Override
            public void run() {
                // TimerTask runs on the timer's background thread, so the view changes are posted
                // to the main looper.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The hotspot is the switch's center, taken from its position and size
                        // within its parent; for example, x 600 and width 100 give 650.
                        float centerX = toggleSwitch.getX() + toggleSwitch.getWidth()/2;
                        float centerY = toggleSwitch.getY() + toggleSwitch.getHeight()/2;

                        RippleDrawable r = (RippleDrawable)switchRow.getBackground();
                        r.setHotspot(centerX, centerY);
                        r.setVisible(true, true);

                        // Pressing and releasing the row plays its ripple like a tap, while
                        // setChecked flips the switch.
                        switchRow.setPressed(true);
                        toggleSwitch.setChecked(true);
                        switchRow.setPressed(false);
                    }
                });
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.usage_access_settings, container, false);

            Bundle args = getArguments();

            String applicationName = args.getString("name");

            TextView applicationNameText = (TextView) view.findViewById(R.id.application_name_row);
            applicationNameText.setText(applicationName);

            Drawable appIcon = getAppIcon(getContext());
            if(appIcon != null) {
                ImageView appIconImageView = (ImageView) view.findViewById(R.id.package_icon);
                appIconImageView.setImageDrawable(appIcon);
            }

            return view;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Resetting to unchecked on each resume lets the 2000 ms task animate the switch on
            // again.
            toggleSwitch.setChecked(false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // The view is read back through getView, and the setup is skipped when it is null.
            view = getView();
            if (view == null) {
                return;
            }

            timer = new Timer();
            handler = new Handler(getContext().getMainLooper());

            toggleSwitch = view.findViewById(R.id.usage_access_switch);
            switchRow = view.findViewById(R.id.usage_access_switch_row);

            // One-shot: the switch flips 2000 ms after the view appears, once per showing.
            timer.schedule(new SwitchAnimationTask(), 2000);
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Stops the task and any posted runnable before the fragment is shown again with a new
            // view.
            stopAnimation(timer, handler);
        }
    }


    /**
     * Shows a very simple simulation of the Android Application List in the Settings page.
     */
    public static class UsageSettingsListFragment extends Fragment {

        public LinearLayout applicationRow;
        public Timer timer;
        public Handler handler;

        /**
         * Executes the "click" event on the application row in the settings list.
         */
        public class ApplicationRowTask extends TimerTask {
            @Override
            public void run() {
                // Posted to the main looper because the task runs on the timer thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Pressing and releasing at once plays the row's pressed feedback like a
                        // tap.
                        applicationRow.setPressed(true);
                        applicationRow.setPressed(false);
                    }
                });
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.usage_access_settings_list, container, false);

            Bundle args = getArguments();

            String applicationName = args.getString("name");

            TextView applicationNameText = (TextView) view.findViewById(R.id.app_name_list_row);
            applicationNameText.setText(applicationName);

            Drawable appIcon = getAppIcon(getContext());
            if(appIcon != null) {
                ImageView appIconImageView = (ImageView) view.findViewById(R.id.package_icon);
                appIconImageView.setImageDrawable(appIcon);
            }

            return view;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            view = getView();
            if (view == null) {
                return;
            }

            timer = new Timer();
            handler = new Handler(getContext().getMainLooper());

            applicationRow = view.findViewById(R.id.application_row);

            // At 3500 ms the simulated tap comes shortly before the 4000 ms swap to the settings
            // page.
            timer.schedule(new ApplicationRowTask(), 3500);
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Same cleanup as the settings page, here for the pending row press.
            stopAnimation(timer, handler);
        }
    }

}
