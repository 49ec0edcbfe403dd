/*
 * Hosts the navigation drawer and a fragment container, and drives MelteMex start-up. onCreate
 * calls MelteMex.initialize only while the application's initialized flag is false; otherwise it
 * shows the wall directly. On success, onSuccessfulInitialization runs on the UI thread through
 * the shared Handler. It shows the SIM and data-collection dialogs, registers the application's
 * cache, job and connectivity listeners plus a ServerCommRefresher, sets the flag and shows the
 * wall. The paused flag defers fragment changes to onResume, and the client id passes through the
 * "drawer_client_id" preference so onResume can redraw it.
 */
package ch.dorlevan.meltemex.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.analytics.CommonUtils;
import ch.dorlevan.meltemex.app.ui.selfcare.connectivity.ConnectivityTestState;
import app.dialog.ButtonDialogFragment;
import app.monitor.CacheStats;
import app.monitor.CancelExitClickListener;
import app.monitor.RequestPhoneClickListener;
import app.monitor.SettingsStore;
import app.notification.NotificationHelper;
import app.wall.WallFragment;
import app.wall.highlight.HighlightType;

import ch.dorlevan.meltemex.app.ui.feedback.FeedbackActivity;
import ch.dorlevan.meltemex.app.ui.map.MapActivity;
import ch.dorlevan.meltemex.app.ui.network.NetworkActivity;
import ch.dorlevan.meltemex.app.ui.selfcare.apps.MyAppsActivity;
import ch.dorlevan.meltemex.app.ui.selfcare.datausage.DataUsageActivity;
import ch.dorlevan.meltemex.app.ui.selfcare.device.MyDeviceActivity;
import ch.dorlevan.meltemex.app.ui.settings.SettingsActivity;
import ch.dorlevan.meltemex.app.ui.speedtest.SpeedTestActivity;
import ch.dorlevan.meltemex.app.wall.highlights.appusageaccess.UsageStatsAccessHowToActivity;
import ch.dorlevan.meltemex.lib.MelteMex;
import ch.dorlevan.meltemex.lib.ServerConfiguration;
import ch.dorlevan.meltemex.lib.Settings;
import ch.dorlevan.meltemex.lib.Types;
import ch.dorlevan.meltemex.lib.events.listener.InitializationListener;
import ch.dorlevan.meltemex.lib.events.listener.ServerCommListener;
import ch.dorlevan.meltemex.lib.util.UsageStatsPermissions;

import com.google.android.material.navigation.NavigationView;

import net.valvitec.TaskReportHolder;

import pe.com.claro.qoe.selfcare.R;

/**
 * Main screen with the navigation drawer and the fragment container. It starts MelteMex
 * initialization once per process and, on success, wires the application's observers and shows the
 * wall.
 */
public class MainActivity extends SectionActivity implements NavigationView.OnNavigationItemSelectedListener, InitializationListener {
	/**
	 * True between onPause and onResume; while it is set, showFragment stores its request in
	 * pendingFragment instead of committing it.
	 */
	public boolean paused;
	/**
	 * Set once in onCreate; when false, updateDrawerIcons leaves every icon and the highlight
	 * untouched and returns false.
	 */
	public boolean usageStatsAvailable = false;
	/**
	 * Holds the return value of the updateDrawerIcons call made in onResume.
	 */
	public boolean showUsageWarning = false;
	/**
	 * Set by onRestart and cleared by the next onResume, which then asks MelteMex for a manual
	 * phone number if needed.
	 */
	public boolean restarted = false;
			
	public DrawerLayout drawer;
	public NavigationView navigationView;
	public TextView clientIdView;
	
	/**
	 * Null until onCreate assigns it; refreshClientId neither stores nor shows anything while it
	 * is null.
	 */
	public Resources r;
	/**
	 * Created in onCreate on the main thread, so the work posted from initialization and server
	 * callbacks runs on the UI thread.
	 */
	public Handler handler;
	/**
	 * Registered only after a successful initialization while the activity is alive, and removed
	 * again in onDestroy.
	 */
	public ServerCommRefresher serverListener;
	/**
	 * Only the latest request made while paused is kept; onResume shows it once and clears it.
	 */
	private Class<?> pendingFragment;
	
	/**
	 * Used when the intent has no ACTION extra; it matches no case in handleIntent, so nothing is
	 * launched.
	 */
	public final static int DEFAULT_ACTION = 0x00;
		
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		this.handler = new Handler();
		
		this.setContentView(R.layout.main_activity);
		
		// Toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.Toolbar);
		// The toolbar's navigation icon reports android.R.id.home, which onOptionsItemSelected
		// turns into opening the drawer.
		toolbar.setNavigationIcon(R.drawable.ic_menu_white_24dp);
		setSupportActionBar(toolbar);
		
		// Finds the view of the drawer
		this.drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		this.navigationView = (NavigationView) findViewById(R.id.navigation_drawer);
		
		// Necessary to make visible the colors
	    navigationView.setItemIconTintList(null);
	    navigationView.setNavigationItemSelectedListener(this);
	    
	    // The client id TextView lives in the first header view of the drawer.
	    View mNaviHeader = this.navigationView.getHeaderView(0);
	    clientIdView = (TextView) mNaviHeader.findViewById(R.id.client_id);
	    
	    this.r = this.getResources();
	    	
	    this.needsErrorCheck = true;
	    
	    MelteMexApp application = (MelteMexApp) this.getApplication();
		// The flag becomes true only at the end of onSuccessfulInitialization. Until then, every
		// onCreate starts initialization again; afterwards, a new MainActivity in the same process
		// shows the wall straight away.
		if(!application.initialized.get()){
			MelteMex.initialize(this, this);	
		}else{
			this.showFragment(WallFragment.class);
		}
		
		// Runs after the initialize-or-show decision, so an ACTION of 2 opens the how-to screen on
		// top of this one.
		this.handleIntent(getIntent());	
		
		Context context = getApplicationContext();
		this.usageStatsAvailable = UsageStatsPermissions.isUsageStatsSettingAvailable(context);
		// The notification is raised only when the setting exists, is not granted and is required;
		// any other combination shows nothing here.
		if(this.usageStatsAvailable && !UsageStatsPermissions.isUsageStatsSettingGranted(context)){
			if(UsageStatsPermissions.isUsageStatsSettingRequired(context)) {
				// If no usage stats permissions, generate (force) notification
				NotificationHelper.getInstance(context).showUsageAccessNotification();
			}
		}
	}
	
	/**
	 * Unregisters the server listener when MelteMex exists, so configuration refreshes stop
	 * posting client-id updates for this destroyed activity.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Remove the server listener
		if(MelteMex.sharedInstance()!= null){
			MelteMex.sharedInstance().removeServerCommListener(this.serverListener);
			this.serverListener = null;
		}
	}
	
	/**
	 * Server-communication listener whose only action is to redraw the client id after a
	 * configuration refresh; the start, job-list and upload callbacks do nothing. It keeps the
	 * activity's Handler so it can post that work to the UI thread.
	 */
	public class ServerCommRefresher extends ServerCommListener {
		public Handler handler;
		
		public ServerCommRefresher(Handler handler){
			this.handler = handler;
		} 
		@Override
		public void onRefreshingConfigurationStart(){
		}
		
		@Override
		public void onRefreshingConfigurationEnd(){
			// Must be called in the UI thread
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					MainActivity.this.refreshClientId(MainActivity.this);
				}
			});
		}

		@Override
		public void onJobListChange() {}
		@Override
		public void onPacketUploadStart() {}
		@Override
		public void onPacketUploadEnd() {}
	};
	
	
	/**
	 * Stores the client id under "drawer_client_id" so onResume can show it without asking
	 * MelteMex. A null id is shown and stored as the "not registered" text.
	 * MelteMex.sharedInstance() must be non-null here.
	 */
	public static void refreshClientId(MainActivity activity){
		ServerConfiguration config = MelteMex.sharedInstance().getServerConfiguration();
	
		// With r still null, nothing is written and the view is not touched.
		if(activity.r!=null){
			String clientId = config.getClientId();
			if(clientId==null) clientId = activity.r.getString(R.string.not_registered);
			// SettingsStore.get is called for its effect before the Holder's INSTANCE is read.
			// When prefs is null, only the write is skipped and the view is still updated.
			SettingsStore.get(activity);
			SharedPreferences preferences = SettingsStore.Holder.INSTANCE.prefs;
			if(preferences != null){
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("drawer_client_id", clientId);
				// commit writes synchronously, so the value is in place before the next onResume
				// reads it back.
				editor.commit();
			}
			
			activity.clientIdView.setText(clientId);
		}
	}
	
	/**
	 * Reads the integer extra ACTION, falling back to DEFAULT_ACTION when the intent has no
	 * extras. Only the value 2 does something: it starts UsageStatsAccessHowToActivity. Called
	 * from both onCreate and onNewIntent.
	 */
	public final void handleIntent(Intent intent){
		if (intent == null) {
		    return;
		}
		
		Bundle extras = intent.getExtras();
		int action = DEFAULT_ACTION;
		if (extras != null) {
			action = extras.getInt("ACTION", DEFAULT_ACTION);
		}

		switch(action){
			case 2: {
				Intent UsageStatsAccessHowTo = new Intent(this, UsageStatsAccessHowToActivity.class);
				this.startActivity(UsageStatsAccessHowTo);
			}
				break;
		}
	}

	/**
	 * Switches the drawer icons depending on the usage stats access
	 * @return true if the usage access warning is shown
	 */
	public final boolean updateDrawerIcons(Context context){
		if(this.usageStatsAvailable){
            MenuItem mydatausage = this.navigationView.getMenu().findItem(R.id.drawer_mydatausage);
            MenuItem network = this.navigationView.getMenu().findItem(R.id.drawer_mynetwork);
            MenuItem myapps = this.navigationView.getMenu().findItem(R.id.drawer_myapps);
            MenuItem mydevice = this.navigationView.getMenu().findItem(R.id.drawer_mydevice);
            SettingsStore.get(context);
            SettingsStore settingsStore = SettingsStore.Holder.INSTANCE;

            // Required but not granted: stores highlight 2 and swaps the four section icons for
            // their usage-access variants.
            if(UsageStatsPermissions.isUsageStatsSettingRequired(context) &&
					!UsageStatsPermissions.isUsageStatsSettingGranted(context)) {
            	settingsStore.setHighlightType(2); // AppUsageAccessWarning

				// Change drawer icons
				mydatausage.setIcon(R.drawable.ic_data_apps_usage_24dp);
				network.setIcon(R.drawable.ic_network_apps_usage_24dp);
				myapps.setIcon(R.drawable.ic_app_apps_usage_24dp);
				mydevice.setIcon(R.drawable.ic_device_apps_usage_24dp);

				return true;
			} else {
            	// The highlight is reset to 0 only if it is currently the usage-access warning, so
            	// any other highlight type is kept while the normal icons are restored.
            	if(HighlightType.fromValue(settingsStore.getHighlightType()) == HighlightType.AppUsageAccessWarning)
            		settingsStore.setHighlightType(0); // Default

            	// Change drawer icons
                mydatausage.setIcon(R.drawable.ic_data_24dp);
                network.setIcon(R.drawable.ic_network_24dp);
                myapps.setIcon(R.drawable.ic_app_24dp);
                mydevice.setIcon(R.drawable.ic_device_24dp);
            }
        }
		return false;
    }
	
	/**
	 * Opens the section of the drawer item on top of the others and closes the drawer.
	 */
	@Override
	public boolean onNavigationItemSelected(MenuItem menuItem) {
		// The drawer closes before the id is matched, so it also closes for an unknown item, which
		// then returns false.
		this.drawer.closeDrawer(Gravity.START);
		int id = menuItem.getItemId();
		if (id == R.id.drawer_mydatausage) {
			this.openActivityOnTop(DataUsageActivity.class);
		} else if (id == R.id.drawer_mynetwork) {
			this.openActivityOnTop(NetworkActivity.class);
		} else if (id == R.id.drawer_myapps) {
			this.openActivityOnTop(MyAppsActivity.class);
		} else if (id == R.id.drawer_mydevice) {
			this.openActivityOnTop(MyDeviceActivity.class);
		} else if (id == R.id.drawer_speedtest) {
			this.openActivityOnTop(SpeedTestActivity.class);
		} else if (id == R.id.drawer_map) {
			this.openActivityOnTop(MapActivity.class);
		} else if (id == R.id.drawer_feedback) {
			this.openActivityOnTop(FeedbackActivity.class);
		} else if (id == R.id.drawer_settings) {
			this.openActivityOnTop(SettingsActivity.class);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Opens the given class in a new activity and ensures that it will be on
	 * top of all the others (closes the ones above it)
	 */
	public final void openActivityOnTop(Class<?> show){
	    Intent myIntent = new Intent(this, show);
	    // With CLEAR_TOP, the activities above an existing instance of the target in the task are
	    // finished instead of a second copy being stacked on top.
	    myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    this.startActivity(myIntent);
	}
	
	/**
	 * Shows the given fragment in the container
	 */
	public final void showFragment(Class<?> showFragment){
		// Between onPause and onResume the request is kept and onResume repeats it.
		if(this.paused){
			this.pendingFragment = showFragment;
			return;
		}
		
		// newInstance needs an accessible no-argument constructor. If instantiation fails, the
		// exception is only printed and the container keeps its current fragment.
		try {
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.replace(R.id.container, (Fragment)showFragment.newInstance(), null);
			// commitAllowingStateLoss lets the replace go through even after the state has been
			// saved; the paused check above keeps most commits out of that window.
			ft.commitAllowingStateLoss();
		} catch (InstantiationException e) {	
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every activity result is forwarded to MelteMex's phone-number flow, which assumes MelteMex
		// is already initialized.
		MelteMex.sharedInstance().requestPhoneNumberAnswer(this.getSupportFragmentManager(), requestCode, resultCode, data);
	}

	@Override
	public void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		this.handleIntent(intent);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// The home id comes from the toolbar's navigation icon and opens the drawer from the start
		// edge; other items go to the superclass.
		switch (menuItem.getItemId()) {
			case android.R.id.home:
				this.drawer.openDrawer(Gravity.START);
				return true;
			default:
				return super.onOptionsItemSelected(menuItem);
		}
	}

	/**
	 * Shown when MelteMex fails to initialize. Its single button is handled by
	 * CancelExitClickListener.
	 */
	private void showFailedInitializationDialog(){
		// Not cancelable, so back presses and outside taps cannot dismiss it; the close button is
		// the only way out.
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		String message = this.getString(R.string.could_not_start_service);
		CancelExitClickListener onClickListener = new CancelExitClickListener(this);

		dialogBuilder.setTitle(this.getString(R.string.fatal_error));
		dialogBuilder.setMessage(message);
		dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		dialogBuilder.setCancelable(false);
		dialogBuilder.setNegativeButton(this.getString(R.string.close), onClickListener);
		AlertDialog dialog = dialogBuilder.create();
		dialog.show();
	}


	/**
	 * Called by MelteMex.initialize on failure; this activity logs it and shows the blocking
	 * dialog without retrying.
	 */
	@Override
	public void onFailedInitialization() {
		Log.d("MelteMex", "MelteMex initialization failed");
		this.showFailedInitializationDialog();
	}
	
	@Override
	public void onPause() {
	    super.onPause();  // Always call the superclass method first
	    // From here until onResume, showFragment only records its request.
	    this.paused = true;
	    
	}	
	
	@Override
	public void onRestart()
	{
	    super.onRestart();
	    // onRestart runs only when the activity returns from the stopped state, so the manual
	    // phone-number request in onResume happens on returns, not on first launch.
	    this.restarted = true;
	}
	
	@Override
	public void onResume() {
		super.onResume();

		//check for permissions
		if (!CommonUtils.hasPhoneStatePermission(getApplicationContext())){
			// Construir el intent para solicitar los permisos
			Intent permisosIntent = new Intent(this, PermissionsActivity.class);
			// Limited to this package and clearing the task, PermissionsActivity replaces this
			// task whenever CommonUtils reports no phone-state permission; the rest of onResume
			// still runs.
			permisosIntent.setPackage(getApplicationContext().getPackageName());
			permisosIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

			startActivity(permisosIntent);
		}

	    // paused is cleared before pendingFragment is replayed; otherwise showFragment would store
	    // the request again instead of committing it.
	    this.paused = false;
		if(this.pendingFragment != null){
			Class<?> pending = this.pendingFragment;
			// The field is cleared before the call so the same fragment is not shown again on a
			// later resume.
			this.pendingFragment = null;
			this.showFragment(pending);
		}
		this.showUsageWarning = this.updateDrawerIcons(getApplicationContext());
		
		// Refresh the clientId
		SettingsStore.get(this);
		SharedPreferences preferences = SettingsStore.Holder.INSTANCE.prefs;
		// Shows the value last written by refreshClientId, or an empty string before any refresh
		// or when prefs is null.
		String clientId = preferences != null ? preferences.getString("drawer_client_id", "") : "";
		this.clientIdView.setText(clientId);
		
		Types.PersistentNotificationType notificationType = Settings.getPersistentNotificationType(this);
		// Re-setting the same type renews the persistent notification, but only once MelteMex
		// exists.
		if(notificationType != Types.PersistentNotificationType.None && MelteMex.sharedInstance()!=null){
			// If a persistent notification has been set, it forces to renew it
			Settings.setPersistentNotificationType(notificationType, this);
		}
		
		if(this.restarted){
			this.restarted = false;
			MelteMex melteMex = MelteMex.sharedInstance();
			if(melteMex != null){
				melteMex.requestManualPhoneNumberIfNeeded(this.getSupportFragmentManager());
			}
		}
	}

	/**
	 * Called by MelteMex on success; all work is posted to the Handler so it runs on the UI
	 * thread. The data-collection dialog is built only while the activity is neither finishing nor
	 * destroyed. Listener registration, the initialized flag and the wall follow whether or not
	 * that dialog appeared.
	 */
	@Override
	public void onSuccessfulInitialization(final MelteMex melteMex) {	
		this.handler.post(new Runnable(){
			 public void run(){
				 // Check SIM Card available if allowed
				 if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !melteMex.isImsiAvailable()){
					 DialogFragment dialog = ButtonDialogFragment.createWithTitle(R.string.no_sim_detected, R.string.ok);
					 try{
						 // Failures to show the dialog are ignored
						 dialog.show(MainActivity.this.getSupportFragmentManager(), null);
					 }catch(Exception e){}
				 }
				 
				 // When the dialog is needed, melteMex and this activity go to
				 // RequestPhoneClickListener on its OK button; requestPhoneNumberIfNeeded is
				 // called directly only when no dialog is needed.
				 if(melteMex.mustShowCollectDataDialog()){
					if(!MainActivity.this.isFinishing() && !MainActivity.this.isDestroyed()){
					// Must do a complex dialog just to have a clickable MessageDialog
					TextView title = new TextView(MainActivity.this);
					title.setText(R.string.dialog_recop_data_title);
					title.setGravity(Gravity.CENTER);
					title.setTextSize(20);
					// Padding
					Resources resources = getResources();
					// padding_border is converted from pixels to dp, rounded and increased by one,
					// then used as pixels. For example, 16 px at density 2 gives 8.0, so the
					// padding is 9 px.
					float d = resources.getDimension(R.dimen.padding_border) / resources.getDisplayMetrics().density;
					int p = Math.round(d)+1; 
					title.setPadding(p, p, p, p);
					title.setTypeface(Typeface.DEFAULT_BOLD);
					int color = ContextCompat.getColor(MainActivity.this, R.color.primary);
					title.setBackgroundColor(color);
					color = ContextCompat.getColor(MainActivity.this, R.color.text_inverse);
					title.setTextColor(color);
								
					// The string's format placeholder is filled with the app name, and the result
					// is parsed as HTML so its links become spans.
					String m = String.format(r.getString(R.string.dialog_recop_data), r.getString(R.string.app_name));
					Spanned s;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
						s = Html.fromHtml(m, 260);
					else
						s = Html.fromHtml(m);
					
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				    builder.setCustomTitle(title);
				    builder.setMessage(new SpannableString(s));
				    
				    RequestPhoneClickListener handler = new RequestPhoneClickListener(MainActivity.this,  melteMex, MainActivity.this);
				    builder.setNeutralButton(android.R.string.ok, handler);
				    
				    
				    AlertDialog dialog = builder.create();
				    dialog.show();
				    // The message view only exists after show(), so the link movement method is
				    // attached afterwards; without it, the links in the message would not react to
				    // taps.
				    TextView ad_s = (TextView) dialog.findViewById(android.R.id.message);
				    if(ad_s!= null) ad_s.setMovementMethod(LinkMovementMethod.getInstance());
				    // Sets the NeutralButton to be within an horizontal line
					LinearLayout.LayoutParams neutralButtonLL = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					// Full-width, weight-1 layout params stretch the single neutral button across
					// the button bar.
					neutralButtonLL.weight = 1;
					neutralButtonLL.gravity = Gravity.CENTER;
					Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
					neutralButton.setLayoutParams(neutralButtonLL);
					}
				}else{
					melteMex.requestPhoneNumberIfNeeded(MainActivity.this);
				}
				 
				// Each application-level holder gets a new inner listener that is stored on the
				// holder and registered with MelteMex. These holders live in the application
				// object, not in this activity.
				MelteMexApp application = (MelteMexApp) MainActivity.this.getApplication();
				CacheStats cacheManager = application.cacheManager;
				cacheManager.listener = cacheManager.new CacheStatsListener();
				MelteMex.sharedInstance().addCacheListener(cacheManager.listener);
				TaskReportHolder jobExecutor = application.jobExecutor;
				jobExecutor.listener = jobExecutor.new TaskResultListener();
				MelteMex.sharedInstance().addJobExecutionListener(jobExecutor.listener);
				ConnectivityTestState connectivityTester = application.connectivityTester;
				connectivityTester.listener = connectivityTester.new ConnectivityStateListener();
				MelteMex.sharedInstance().addConnectivityTestListener(connectivityTester.listener);
				
				// The Activity will be updating its client id in the drawer
				if(!MainActivity.this.isDestroyed()){
					serverListener = new ServerCommRefresher(MainActivity.this.handler);
					melteMex.addServerCommListener(serverListener);
				}
					
				MelteMexApp app = (MelteMexApp) MainActivity.this.getApplication();
				// Set only after the listeners are registered; later onCreate calls then skip
				// MelteMex.initialize and show the wall.
				app.initialized.set(true);
				// Safe to call now that MelteMex.sharedInstance() exists; it stores the client id
				// and shows it in the drawer.
				MainActivity.refreshClientId(MainActivity.this);
				
				// Selecting the right icon colors
				MainActivity.this.updateDrawerIcons(getApplicationContext());
				
				// If the activity is paused at this point, the request waits in pendingFragment
				// for onResume.
				MainActivity.this.showFragment(WallFragment.class);
				
				// Show a warning icon in the action bar if the wall API is mocked
				if(melteMex.getWallAPI().isMockEnabled()){
					// Only with a mocked wall API: a warning icon view is inflated and placed,
					// vertically centred, at the right end of the action bar.
					ActionBar bar = MainActivity.this.getSupportActionBar();
					if(bar != null){
						bar.setDisplayOptions(30); 	
	
						LayoutInflater inflater = (LayoutInflater) MainActivity.this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View v = inflater.inflate(R.layout.topbar_warning_icon, null);    
						bar.setCustomView(v, new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 
								Gravity.CENTER_VERTICAL | Gravity.RIGHT ));
					}
				}
			  }
		});
	}
}
