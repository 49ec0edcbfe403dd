/*
 * Configures and starts the MelteMex service. run() writes server settings under SdkCore.lock,
 * then calls initialize(), which creates the shared MelteMex instance, registers an InitReceiver
 * and asks the service to start. The listener hears the outcome one of two ways: at once through
 * onFailedInitialization when the start call returns false, or later through
 * onSuccessfulInitialization when the receiver sees the started broadcast. The receiver then
 * unregisters itself, so it handles at most one started event.
 */
package app.analytics;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import app.core.SdkCore;

import ch.dorlevan.meltemex.lib.MelteMex;
import ch.dorlevan.meltemex.lib.events.listener.InitializationListener;
import ch.dorlevan.meltemex.lib.service.MelteMexService;

/**
 * Writes the server settings to "NxSettingsPrefs", the end point taken from the "serverEndPoint"
 * meta-data, then starts the MelteMex service and reports the outcome through the listener.
 */
public class NxInitializer implements Runnable {

    public Context context;
    public InitializationListener listener;
    public InitState state = InitState.Idle;

    public NxInitializer(Context ctx, InitializationListener listener) {
        this.context = ctx;
        this.listener = listener;
    }

    public static enum InitState {
        Idle,
        Downloading
    }

    public static void initialize(NxInitializer initializer) {
        // The lock on MelteMex.class means this path creates MelteMex.instance only once, bound to
        // the application context.
        synchronized(initializer) {
            final Context ctx = initializer.context.getApplicationContext();

            synchronized (MelteMex.class) {
                if (null == MelteMex.instance) MelteMex.instance = new MelteMex(ctx);
            }

            // Created as an inner instance of this initializer and given its listener, which it
            // notifies on success.
            final BroadcastReceiver melteMexServiceReceiver = initializer.new InitReceiver(initializer.listener);

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("NxService.NXSERVICE_STARTED");
            // The receiver is registered before startMelteMexService() so a start broadcast sent
            // during the call is not missed. If it returns false, it is removed and the listener is
            // told of the failure.
            initializer.context.registerReceiver(melteMexServiceReceiver, intentFilter);

            boolean started = MelteMex.sharedInstance().startMelteMexService();
            if (!started) {
                initializer.context.unregisterReceiver(melteMexServiceReceiver);
                initializer.listener.onFailedInitialization();
            }
        }
    }

    @Override
    public void run() {

        // Holding SdkCore.lock across the preference writes and initialize() keeps other code that
        // takes the same lock from running between the two.
        synchronized (SdkCore.lock) {
            SharedPreferences prefs = context.getSharedPreferences("NxSettingsPrefs", Context.MODE_PRIVATE);
            String urlInPrefs = prefs.getString("last_server_end_point_in_nxconfig", null);

            String endPoint = MelteMexService.serverEndPoint(context);
            prefs.getString("server_end_point", "").equals("");
            endPoint.equals(urlInPrefs);
            boolean fromActivity = context instanceof Activity;

            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString("server_end_point", endPoint);
            prefsEditor.putInt("server_company_id", 307);
            prefsEditor.putString("server_version_tag", "");
            prefsEditor.putString("server_expiration_date", "");
            prefsEditor.putBoolean("start_service_with_foreground_priority",true);
            // commit() writes synchronously, so the settings are persisted before initialize()
            // starts the service.
            prefsEditor.commit();

            initialize(this);
        }

    }

    public class InitReceiver extends BroadcastReceiver {
        public final InitializationListener listener;

        public InitReceiver(InitializationListener listener) {
            this.listener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if(null != intent){
                // Only broadcasts whose explicit package is this app's are handled; an intent with
                // no package set is ignored.
                if (context.getPackageName().equals(intent.getPackage())) {
                    String action = intent.getAction();
                    if (null != action && action.equals("NxService.NXSERVICE_STARTED")) {
                        SdkCore sdk = SdkCore.instance;
                        // The permission check is scheduled before the listener hears of success.
                        sdk.permissionMonitor.scheduleCheck();

                        MelteMex melteMex = MelteMex.sharedInstance();
                        listener.onSuccessfulInitialization(melteMex);
                        // After this, a later started broadcast no longer reaches this listener.
                        context.unregisterReceiver(this);
                    }
                }
            }
        }
    }
}
