/*
 * Picks one of two power-saving tutorial layouts by comparing the version argument against two
 * thresholds. It then fills an example app row and plays a looping scripted animation of switching
 * power saving off for that app. Tapping the scroll content tries to open a battery settings
 * activity of another package, but only when the system resolves it. A repeating outer Timer
 * starts a per-cycle Timer whose tasks post view changes to the main thread, and onDestroyView
 * cancels the outer one.
 */
package app.powersaving.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.resources.DrawableTextResolver;

import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

import pe.com.claro.qoe.selfcare.R;

public class PowerSavingFragment extends Fragment {

    public ScrollView scrollView;
    public FrameLayout powerSavingView;
    public RadioButton disablePowerSavingRadio;
    public RadioButton autoSavePowerRadio;
    public TextView disabledSubtitle;
    public TextView savePowerRowText;
    public LinearLayout powerSavingDialog;
	public LinearLayout automaticRow;
    /**
     * Outer animation timer, created in onCreateView and cancelled in onDestroyView.
     */
    public Timer timer;
	public FrameLayout mainContainer;
	public Button detailsButton;
	

    /**
     * Compares dot-separated version strings number by number and returns -1, 0 or 1. For example,
     * "16.0.38" against "16.0.51" matches 16 and 0, then 38 < 51 gives -1. When one string runs
     * out first, the one with an integer left is larger, so "16.0" against "16.0.0" gives -1.
     * Reading stops at the first token that isn't an int.
     */
    public final int compareVersions(String version1, String version2)
    {
    	Scanner s1 = new Scanner(version1);
    	Scanner s2 = new Scanner(version2);
    	s1.useDelimiter("\\.");
    	s2.useDelimiter("\\.");

    	while(s1.hasNextInt() && s2.hasNextInt())
    	{
    		int v1 = s1.nextInt();
    		int v2 = s2.nextInt();
    		if(v1 < v2)
    		{
    			return -1;
    		}
    		else if(v1 > v2)
    		{
    			return 1;
    		}
    	}
    	if(s1.hasNextInt())
    	{
    		return 1;
    	}
    	if(s2.hasNextInt())
    	{
    		return -1;
    	}
    	return 0;    	
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        View rootView;

        String version = getArguments().getString("version");

        // Only -1 counts as older, so a version equal to 16.0.38 gets 0 and falls through to the
        // next test.
        if(compareVersions(version, "16.0.38") == -1) //versionName < 16.0.38
        {
            rootView = inflater.inflate(R.layout.task_killers_sm_fragment_5_1_1, container, false);
        }
        else if(compareVersions(version, "16.0.51") == -1) //16.0.51 > versionName >= 16.0.38
        {
            rootView = inflater.inflate(R.layout.task_killers_sm_fragment_6_0_0, container, false);
        }
        else //versionName >= 16.0.51 (sin Ahorro de Energia)
        {
        	// Reuses the middle branch's layout and then edits that inflated tree in place.
        	rootView = inflater.inflate(R.layout.task_killers_sm_fragment_6_0_0, container, false);
        	//Quitar Header
        	TextView psHeaderView = (TextView)rootView.findViewById(R.id.power_saving_header_view);
        	LinearLayout psView = (LinearLayout)rootView.findViewById(R.id.power_saving_view);
        	psHeaderView.setVisibility(View.GONE);
        	psView.setVisibility(View.GONE);
        	//Cambiar Info
        	TextView infoText = (TextView)rootView.findViewById(R.id.battery_info_text);
            infoText.setText(getResources().getString(R.string.smart_manager_battery_info_alternative));
            //Reducir espacio superior
            TextView appPSHeaderView = (TextView)rootView.findViewById(R.id.app_power_saving_header);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) appPSHeaderView.getLayoutParams();
            // Edits the view's own params object before its first layout, keeping the left, right
            // and bottom margins unchanged.
            params.setMargins(params.leftMargin,0,params.rightMargin,params.bottomMargin);  
        }
        
        // These lookups run on whichever layout was inflated, so both layouts must contain every
        // one of these ids.
        mainContainer = (FrameLayout)rootView.findViewById(R.id.sm_main_container);
        powerSavingView = (FrameLayout)rootView.findViewById(R.id.sm_power_saving_view);
        powerSavingDialog = (LinearLayout)rootView.findViewById(R.id.power_saving_dialog);
        automaticRow = (LinearLayout)rootView.findViewById(R.id.application_row_automatic);
        disablePowerSavingRadio = (RadioButton)rootView.findViewById(R.id.disable_power_saving_radio_button);
        autoSavePowerRadio = (RadioButton)rootView.findViewById(R.id.auto_save_power_radio_button);
        disabledSubtitle = (TextView)rootView.findViewById(R.id.disabled_subtitle_text);
        savePowerRowText = (TextView)rootView.findViewById(R.id.save_power_row_text);
        
        scrollView = (ScrollView)rootView.findViewById(R.id.sm_scroll_view);
        
        LinearLayout scrollViewChild = (LinearLayout)rootView.findViewById(R.id.scroll_view_child);
        scrollViewChild.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					Intent intent = new Intent();
					// Explicit component in another app. A null from resolveActivity means nothing
					// can handle it, and any exception is swallowed, so the tap then does nothing.
					intent.setComponent(new ComponentName("com.samsung.android.sm", "com.samsung.android.sm.ui.battery.BatteryActivity"));
					if(intent.resolveActivity(getContext().getPackageManager()) != null) {
						startActivity(intent);
					}
				}
				catch(Exception e){
				}
			}
		});
        
        detailsButton = (Button)rootView.findViewById(R.id.sm_details_button);
        timer = new Timer();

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
        
        // Returning true consumes the touches delivered to the ScrollView itself, so its own
        // onTouchEvent, which does the dragging, never runs. The timer steps below move it
        // instead.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
        	public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

		// The first cycle starts after 1000 ms and then repeats every 14000 ms. A cycle's last
		// step runs at 13000 ms, so cycles never overlap.
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {

				// A fresh timer per cycle, so delays count from the cycle start. At 1 s it scrolls
				// down, at 2 s it presses details, and at 3 s it opens the power-saving view. At 4
				// s it presses the automatic row, at 5 s it shows the dialog, and at 7 s it picks
				// disable. At 9 s it closes the dialog, and at 13 s it restores the start state.
				Timer innerTimer = new Timer();
				
				innerTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						
						// Timer tasks run on a background thread, so each step posts its view
						// changes to the main thread.
						mainContainer.post(new Runnable() {
						    public void run() {
						    	// Asking for a scroll equal to the view's height goes past the
						    	// end, and ScrollView clamps the request to its bottom.
						    	scrollView.smoothScrollTo(0, scrollView.getHeight());
						    }
					    });
						
					}
				}, 1000L);

				innerTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						
						mainContainer.post(new Runnable() {
						    public void run() {
						    	detailsButton.setPressed(true);
						    }
					    });
						
					}
				}, 2000L);

		    	innerTimer.schedule(new TimerTask() {
				
					@Override
					public void run() {

						mainContainer.post(new Runnable() {
						    public void run() {
						    	scrollView.setVisibility(View.GONE);
						    	powerSavingView.setVisibility(View.VISIBLE);
						    }
					    });
						
					}
				}, 3000L);
				
		    	innerTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						
						mainContainer.post(new Runnable() {
						    public void run() {
						    	automaticRow.setPressed(true);
						    }
					    });
						
					}
				}, 4000L);
				
		    	innerTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						
						mainContainer.post(new Runnable() {
						    public void run() {
						    	powerSavingDialog.setVisibility(View.VISIBLE);
						    }
					    });
						
					}
				}, 5000L);
		    	
		    	innerTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						
						mainContainer.post(new Runnable() {
						    public void run() {
						    	// Pressed wraps the check change inside one posted runnable, and
						    	// both radios are set explicitly.
						    	disablePowerSavingRadio.setPressed(true);
						    	autoSavePowerRadio.setChecked(false);
						    	disablePowerSavingRadio.setChecked(true);
						    	disablePowerSavingRadio.setPressed(false);
						    }
					    });
						
					}
				}, 7000L);
				
		    	innerTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						
						mainContainer.post(new Runnable() {
						    public void run() {
						    	powerSavingDialog.setVisibility(View.GONE);
						    	// The API level picks which string describes the disabled state:
						    	// level 23 (M) and above get the first string.
						    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			                       	disabledSubtitle.setText(disabledSubtitle.getResources().getString(R.string.smart_manager_power_saving_disabled));
			                    } else {
			                    	disabledSubtitle.setText(disabledSubtitle.getResources().getString(R.string.smart_manager_power_saving_disabled_alternative));
			                    }
						    	savePowerRowText.setVisibility(View.INVISIBLE);
						    	// Jumps back to the top without animation, while the power-saving
						    	// view is still the one showing.
						    	scrollView.scrollTo(0, 0);
						    	detailsButton.setPressed(false);
						    }
					    });
						
					}
				}, 9000L);
		    	
		    	innerTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						
						mainContainer.post(new Runnable() {
						    public void run() {
						    	// Restores the views changed earlier in the cycle, so the next
						    	// cycle starts from the same state.
						    	scrollView.setVisibility(View.VISIBLE);
						    	powerSavingView.setVisibility(View.GONE);
						    	autoSavePowerRadio.setChecked(true);
						    	disablePowerSavingRadio.setChecked(false);
						    	automaticRow.setPressed(false);
						    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						    		disabledSubtitle.setText(disabledSubtitle.getResources().getString(R.string.smart_manager_power_saving_auto_automatic));
			                    } else {
			                    	disabledSubtitle.setText(disabledSubtitle.getResources().getString(R.string.smart_manager_power_saving_auto_automatic_alternative));
			                    }
						    	savePowerRowText.setVisibility(View.VISIBLE);
						    }
					    });
						// the last of this cycle's steps: its timer's thread ends here
						innerTimer.cancel();
					}
				}, 13000L);
					
			}
		}, 1000, 14000);
        
        return rootView;
    }
    
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Stops the outer timer, so no further cycle is started.
        timer.cancel();
    }

}
