/*
 * Shows a chosen app's icon, name and version, taken from the PACKAGE_NAME argument, in two
 * panels. It fills an example row with a fixed package, then loops a scripted animation of steps
 * on a settings screen. A repeating outer Timer starts a fresh, short-lived Timer for each cycle,
 * and that timer's tasks post view changes to the main thread. onDestroyView cancels the outer
 * timer so no new cycle starts. A failed package lookup prints a stack trace and leaves the
 * affected views as inflated.
 */
package app.powersaving.ui;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.resources.DrawableTextResolver;

import java.util.Timer;
import java.util.TimerTask;

import pe.com.claro.qoe.selfcare.R;

public class GenericKillerFragment extends Fragment {
	
    public Button uninstallButton;
    public LinearLayout settingsAppsView;
    public LinearLayout killerRowApps;
    public LinearLayout settingsAppsDetailView;
    /**
     * Outer animation timer, created in onCreateView and cancelled in onDestroyView.
     */
    public Timer refreshTimer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        View rootView = inflater.inflate(R.layout.task_killers_generic_fragment, container, false);

        settingsAppsView = (LinearLayout)rootView.findViewById(R.id.settings_apps_view);
        killerRowApps = (LinearLayout)rootView.findViewById(R.id.killer_row_apps);
        settingsAppsDetailView = (LinearLayout)rootView.findViewById(R.id.settings_apps_detail_view);
        uninstallButton = (Button)rootView.findViewById(R.id.uninstall_button);

       // The fragment needs arguments carrying this key, and the value names the app shown in both
       // panels.
       String packageName = getArguments().getString("PACKAGE_NAME");

        try {
        	
        	PackageManager pm = getActivity().getApplicationContext().getPackageManager();
        	// A missing package throws here, so neither panel gets its name, version or icon.
        	ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
        	CharSequence label = pm.getApplicationLabel(appInfo);
        	ImageView imageView = (ImageView)rootView.findViewById(R.id.selected_killer_image);
        	ImageView imageViewInfo = (ImageView)rootView.findViewById(R.id.selected_killer_info_image);
        	TextView nameTextView = (TextView)rootView.findViewById(R.id.selected_killer_name);
        	TextView nameTextViewInfo = (TextView)rootView.findViewById(R.id.selected_killer_info_name);
            TextView versionTextViewInfo = (TextView)rootView.findViewById(R.id.selected_killer_info_version);
            // The version name is inserted into the formatted string resource. getPackageInfo can
            // also throw, which skips the label and icon steps below.
            versionTextViewInfo.setText(getResources().getString(R.string.generic_toolbar_app_info_version, pm.getPackageInfo(packageName, 0).versionName));
        	// Without a label, both name views keep their inflated text.
        	if(label!=null){
        		nameTextView.setText(label.toString());
                nameTextViewInfo.setText(label.toString());
        	}
        	
        	// The display's density is passed to getAppIcon together with the package name.
        	DisplayMetrics dm = new DisplayMetrics();
        	getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        	
        	Drawable icon = DrawableTextResolver.getAppIcon(pm, this.getResources(), appInfo.packageName, dm.densityDpi);
        	imageView.setImageDrawable(icon);
            imageViewInfo.setImageDrawable(icon);
            
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
      
        // A separate try block, so a missing example package can't undo or block the panels filled
        // above.
        try {
        	
        	PackageManager pm = getActivity().getApplicationContext().getPackageManager();
        	// Fixed example package. If it isn't installed, the example row keeps its inflated
        	// contents.
        	ApplicationInfo appInfo = pm.getApplicationInfo("com.google.android.youtube", 0);
        	CharSequence label = pm.getApplicationLabel(appInfo);
        	ImageView imageView = (ImageView)rootView.findViewById(R.id.application_row_example_image);
        	TextView nameTextView = (TextView)rootView.findViewById(R.id.application_row_example_name);
        	if(label!=null){
        		nameTextView.setText(label.toString());
        	}
        	
        	DisplayMetrics dm = new DisplayMetrics();
        	getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        	
        	Drawable icon = DrawableTextResolver.getAppIcon(pm, this.getResources(), appInfo.packageName, dm.densityDpi);
        	imageView.setImageDrawable(icon);
        	
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        
        // SIMULATION
    	refreshTimer = new Timer();
    	// The first cycle starts 1000 ms after creation and then repeats every 7000 ms. Because
    	// each cycle's last step runs at 6000 ms, a cycle ends before the next one starts.
    	refreshTimer.schedule(new TimerTask() {
		
			@Override
			public void run() {
				// A new Timer per cycle, so step delays count from the start of that cycle: at 1 s
				// the app row is pressed, at 2 s the detail view replaces the settings view, at 4
				// s uninstall is pressed, and at 6 s the settings view comes back.
				Timer timer = new Timer();
				timer.schedule(new TimerTask() {
				
					@Override
					public void run() {

						// TimerTask runs on the timer's background thread, so the view changes are
						// posted to the main thread through the view's message queue.
						settingsAppsView.post(new Runnable() {
						    public void run() {
								// Pressed is set and then cleared inside a single posted runnable
								// on the main thread.
								killerRowApps.setPressed(true);
								killerRowApps.setPressed(false);
						    }
					    });
						
					}
				}, 1000L);

				timer.schedule(new TimerTask() {
				
					@Override
					public void run() {

						settingsAppsView.post(new Runnable() {
						    public void run() {
						    	settingsAppsView.setVisibility(View.GONE);
								settingsAppsDetailView.setVisibility(View.VISIBLE);
						    }
					    });
						
					}
				}, 2000L);
				
				timer.schedule(new TimerTask() {
				
					@Override
					public void run() {

						settingsAppsView.post(new Runnable() {
						    public void run() {
						    	uninstallButton.setPressed(true);
								uninstallButton.setPressed(false);
						    }
					    });
						
					}
				}, 4000L);
				
				timer.schedule(new TimerTask() {
				
					@Override
					public void run() {

						settingsAppsView.post(new Runnable() {
						    public void run() {
						    	settingsAppsView.setVisibility(View.VISIBLE);
								settingsAppsDetailView.setVisibility(View.GONE);
						    }
					    });
						// the last of this cycle's steps: its timer's thread ends here
						timer.cancel();
					}
				}, 6000L);
						
			}
		}, 1000, 7000);
    	
        return rootView;
	}
	
	@Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Cancelling the outer timer stops any further cycle from being scheduled after the views
        // are destroyed.
        refreshTimer.cancel();
    }
}
