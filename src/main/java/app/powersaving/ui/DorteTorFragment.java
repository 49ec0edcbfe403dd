/*
 * Shows a demo of a protection switch by filling an example row with the icon and label of an
 * installed app, then flipping the switch to protected and back to not protected on a repeating
 * timer. onCreateView creates that timer and onDestroyView cancels it, so the repeating schedule
 * stops with the view. Each tick starts its own short-lived timer, whose two tasks hand their view
 * changes to the switch's thread through post.
 */
package app.powersaving.ui;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Timer;
import java.util.TimerTask;

import app.resources.DrawableTextResolver;

import pe.com.claro.qoe.selfcare.R;

public class DorteTorFragment extends Fragment {


    public Switch protectionSwitch;
    public TextView statusText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View layout = inflater.inflate(R.layout.task_killers_system_manager_fragment, container,
                false);

        // A new timer is created for each view; onDestroyView cancels it.
        timer = new Timer();

        protectionSwitch = (Switch) layout.findViewById(R.id.application_row_switch);
        statusText = (TextView) layout.findViewById(R.id.application_row_subtitle);

        // If the example app is not installed, the NameNotFoundException skips the whole example
        // row, leaving its image and name as inflated.
        try
        {

            PackageManager _pm = getActivity().getApplicationContext().getPackageManager();
            // show the icon and label of an installed app as example
            ApplicationInfo _ai = _pm.getApplicationInfo("com.google.android.youtube", 0);
            CharSequence _Appname = _pm.getApplicationLabel(_ai);
            ImageView _ExampleImage = (ImageView) layout.findViewById(R.id.application_example_image);
            TextView _ExampleName = (TextView) layout.findViewById(R.id.application_example_name);
            if (_Appname != null)
            {
                _ExampleName.setText(_Appname.toString());
            }

            // The screen density is read here so it can be passed to the icon lookup together with
            // the package name.
            DisplayMetrics _dm = new DisplayMetrics();
            Display _display = getActivity().getWindowManager().getDefaultDisplay();
            _display.getMetrics(_dm);
            _ExampleImage.setImageDrawable(DrawableTextResolver.getAppIcon(_pm, getResources(),
                    _ai.packageName, _dm.densityDpi));

        } catch (PackageManager.NameNotFoundException e)
        {

            e.printStackTrace();
        }

        // The first tick comes after 1000 ms and then every 5000 ms; within each tick the switch
        // turns on at +2000 ms and off at +4000 ms, so it is on at 3 s and off at 5 s, then on at
        // 8 s and off at 10 s.
        timer.schedule(new TimerTask() {

            @Override
            public void run()
            {

                // show the switch as protected after 2 s and as not protected after 4 s
                Timer t = new Timer();
                t.schedule(new TimerTask() {

                    @Override
                    public void run()
                    {
                        // Timer tasks run on the timer's background thread, so the view changes
                        // are posted to the switch's message queue.
                        protectionSwitch.post(new Runnable() {

                            @Override
                            public void run()
                            {

                                protectionSwitch.setPressed(true);
                                protectionSwitch.setChecked(true);
                                statusText.setText(statusText.getResources().getString(
                                        R.string.system_manager_protected));
                            }
                        });
                    }

                }, 2000);

                t.schedule(new TimerTask() {

                    @Override
                    public void run()
                    {
                        protectionSwitch.post(new Runnable() {

                            @Override
                            public void run()
                            {

                                protectionSwitch.setPressed(false);
                                protectionSwitch.setChecked(false);
                                statusText.setText(statusText.getResources().getString(
                                        R.string.system_manager_not_protected));
                            }
                        });
                        // the last of this run's tasks: its timer's thread ends here
                        t.cancel();
                    }

                }, 4000);

            }

        }, 1000, 5000);

        return (layout);
    }

    public Timer timer;

    @Override
    public void onDestroyView()
    {

        super.onDestroyView();
        // Only the outer timer is cancelled here; an inner timer already started by a tick still
        // runs its remaining tasks.
        timer.cancel();
    }
}
