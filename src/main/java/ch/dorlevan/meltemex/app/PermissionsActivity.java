/*
 * Asks for the runtime permissions the app needs and, once phone-state access is granted, hands
 * off to MainActivity. The OK button either requests every still-missing permission through
 * getMissingPermissions or, after a permanent denial, opens the system app-details page. The
 * answer to a request arrives in onRequestPermissionsResult, and a return from the settings page
 * arrives in onActivityResult. The preference permissions_show_phone_request, kept through
 * SettingsStore, remembers across launches whether the button should offer settings instead of a
 * request. Leaving for the main screen always goes through proceedToMain, and onResume re-checks
 * phone-state access so a grant made elsewhere also moves on.
 */
package ch.dorlevan.meltemex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.analytics.CommonUtils;
import app.monitor.SettingsStore;
import app.resources.DrawableTextResolver;

import java.util.ArrayList;

import pe.com.claro.qoe.selfcare.R;

public class PermissionsActivity
  extends Activity
{
  public Button exitButton;
  /**
   * Set to this activity in onCreate; proceedToMain and the listeners start and finish through it,
   * so it is null until onCreate has run.
   */
  public Activity host;
  public Button permissionButton;
  
  /**
   * Opens the system details page for this package with request code 1, which onActivityResult
   * checks before re-testing the permission. If no activity handles the settings action, the stack
   * trace is printed and the user stays on this screen.
   */
  public static void openAppSettings(PermissionsActivity activity)
  {
    try
    {
      Intent localIntent = new Intent();
      localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
      localIntent.addCategory("android.intent.category.DEFAULT");
      // The package: URI selects this app's own page; without data the details action names no
      // app.
      localIntent.setData(Uri.parse("package:" + activity.getApplicationContext().getPackageName()));
      localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      // NO_HISTORY and EXCLUDE_FROM_RECENTS keep the settings page out of the back stack and the
      // recents list.
      localIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
      localIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
      activity.startActivityForResult(localIntent, 1);
      return;
    }
    catch (ActivityNotFoundException ex)
    {
      ex.printStackTrace();
    }
  }
  
  /**
   * Stores that the permission screen has run, clears the initialized flag that SectionActivity
   * subclasses check before running standalone, then replaces this screen with MainActivity.
   */
  public final void proceedToMain()
  {
    // The return value is ignored; prefs is then read from SettingsStore.Holder.INSTANCE and may
    // still be null, in which case nothing is stored and the hand-off continues anyway.
    SettingsStore.get(getApplicationContext());
    SharedPreferences prefs = SettingsStore.Holder.INSTANCE.prefs;
    if (prefs != null) {
      prefs.edit().putBoolean("permissions_should_show_activity", true).apply();
    }
    ((MelteMexApp)getApplication()).initialized.set(false);
    Intent localIntent = new Intent(host, MainActivity.class);
    // SINGLE_TOP reuses a MainActivity already at the top of the task instead of stacking a second
    // one.
    localIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    host.startActivity(localIntent);
    // Finishing here keeps back navigation from returning to the permission screen.
    host.finish();
  }
  
  /**
   * Only request code 1, the settings page, is handled; resultCode is not consulted, the
   * permission itself is re-checked instead.
   */
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    if ((requestCode == 1) && (CommonUtils.hasPhoneStatePermission(getApplicationContext()))) {
      proceedToMain();
    }
  }
  
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.host = this;
    setContentView(R.layout.dialog_recop_data_new);
    this.permissionButton = ((Button)findViewById(R.id.permission_ok_button));
    this.permissionButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        Button button = (Button)v;
        // The button's label decides its role: when it reads permissions_settings (set in onCreate
        // or after a permanent denial) the tap opens app settings, otherwise it requests
        // permissions, so the label and the string resource must match exactly.
        if (button.getText().equals(PermissionsActivity.this.getResources().getString(R.string.permissions_settings)))
        {
          CommonUtils.trackEventWithLabel("Initial permissions", "Start settings", "The user is guided to Android app settings");
          PermissionsActivity.openAppSettings(PermissionsActivity.this);
          return;
        }
        // Null means nothing is missing, and then the tap does nothing.
        String[] permissionsToRequest = PermissionsActivity.getMissingPermissions(PermissionsActivity.this);
        if (permissionsToRequest != null)
        {
          // Request code 0; onRequestPermissionsResult does not look at the code.
          ActivityCompat.requestPermissions(PermissionsActivity.this, permissionsToRequest, 0);
          return;
        }
      }
    });
    SettingsStore.get(getApplicationContext());
    SharedPreferences prefs = SettingsStore.Holder.INSTANCE.prefs;
    // A stored false means an earlier run saw a permanent denial, so the button starts as the
    // settings shortcut; a missing key defaults to true and keeps the request label.
    if (prefs != null && !prefs.getBoolean("permissions_show_phone_request", true)) {
      this.permissionButton.setText(getResources().getString(R.string.permissions_settings));
    }
    this.exitButton = ((Button)findViewById(R.id.permission_exit_button));
    this.exitButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View arg0)
      {
        CommonUtils.trackEvent("Initial permissions", "Exit");
        // Exit finishes only this activity, without proceeding.
        PermissionsActivity.this.host.finish();
      }
    });
  }
  
  /**
   * Collects the permissions not yet held in a fixed order: phone state, fine location, then exact
   * alarms on API 31 and up. Returns null rather than an empty array, so callers must test for
   * null. Example: on API 33 with only location granted the result is {READ_PHONE_STATE,
   * SCHEDULE_EXACT_ALARM}.
   */
  public static String[] getMissingPermissions(PermissionsActivity activity) {
    ArrayList<String> permissionsToRequest = new ArrayList();
    if (!CommonUtils.hasPhoneStatePermission(activity.getApplicationContext())) {
      permissionsToRequest.add("android.permission.READ_PHONE_STATE");
    }
    if (!CommonUtils.hasFineLocationPermission(activity.getApplicationContext())) {
      permissionsToRequest.add("android.permission.ACCESS_FINE_LOCATION");
    }
    if ((Build.VERSION.SDK_INT >= 31) && 
      (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(activity.getApplicationContext(), "android.permission.SCHEDULE_EXACT_ALARM"))) {
      permissionsToRequest.add("android.permission.SCHEDULE_EXACT_ALARM");
    }
    String[] permissionRequestArray = null;
    if (!permissionsToRequest.isEmpty()) {
      permissionRequestArray = permissionsToRequest.toArray(new String[permissionsToRequest.size()]);
    }
    return permissionRequestArray;
  }
  
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // -1 equals PackageManager.PERMISSION_DENIED, so a null or empty result array takes the denial
    // path.
    int grantResult = -1;
    if (grantResults != null && grantResults.length > 0) {
      // Only the first result is read. When phone state was missing, getMissingPermissions put it
      // first, so its answer decides; if it was already held, index 0 is location or exact alarms
      // instead.
      grantResult = grantResults[0];
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(getResources().getString(R.string.permissions_title_denied));
    if (grantResult == PackageManager.PERMISSION_GRANTED)
    {
      // Both buttons are disabled so no further tap can start another request or exit while the
      // hand-off runs.
      this.permissionButton.setEnabled(false);
      this.exitButton.setEnabled(false);
      SettingsStore.get(getApplicationContext());
      SharedPreferences prefs = SettingsStore.Holder.INSTANCE.prefs;
      if (prefs != null) {
        // Resetting the flag to true restores the request label on a later visit.
        prefs.edit().putBoolean("permissions_show_phone_request", true).apply();
      }
      // Location is optional here, so its outcome is only recorded for analytics and does not
      // change the path.
      if (CommonUtils.hasFineLocationPermission(this)) {
        CommonUtils.trackEventWithLabel("Initial permissions", "Init app", "Init app with location permissions granted");
      } else {
        CommonUtils.trackEventWithLabel("Initial permissions", "Init app", "Init app with location permissions denied");
      }
      proceedToMain();
    }
    else
    {
      // shouldShowRequestPermissionRationale is true after a plain denial and false once the
      // system will no longer prompt, which picks the retry dialog or the settings dialog; below
      // API 23 the settings dialog is always chosen.
      boolean shouldRequestForPermission = Build.VERSION.SDK_INT >= 23 && shouldShowRequestPermissionRationale("android.permission.READ_PHONE_STATE");
      if (shouldRequestForPermission)
      {
        builder.setMessage(getResources().getString(R.string.permissions_info_deny_permission));
        // Grant asks again for whatever is still missing; Go back only closes the dialog.
        builder.setPositiveButton(getResources().getString(R.string.permissions_grant), new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
            String[] permissionsToRequest = PermissionsActivity.getMissingPermissions(PermissionsActivity.this);
            if (permissionsToRequest != null)
            {
              ActivityCompat.requestPermissions(PermissionsActivity.this, permissionsToRequest, 0);
              return;
            }
          }
        });
        builder.setNegativeButton(getResources().getString(R.string.permissions_go_back), new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
          }
        });
        builder.show();
      }
      else
      {
        // Permanent denial: the main button is relabelled as the settings shortcut and false is
        // stored so the next onCreate starts with the same label.
        builder.setMessage(DrawableTextResolver.getText(getApplicationContext(), R.string.permissions_info_deny_permanently));
        permissionButton.setText(getResources().getString(R.string.permissions_settings));
        SettingsStore.get(getApplicationContext());
        SharedPreferences prefs = SettingsStore.Holder.INSTANCE.prefs;
        if (prefs != null) {
          prefs.edit().putBoolean("permissions_show_phone_request", false).apply();
        }
        builder.setPositiveButton(getResources().getString(R.string.permissions_settings), new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
            CommonUtils.trackEventWithLabel("Initial permissions", "Start settings", "The user is guided to Android app settings");
            PermissionsActivity.openAppSettings(PermissionsActivity.this);
          }
        });
        builder.setNegativeButton(getResources().getString(R.string.permissions_go_back), new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
          }
        });
        builder.show();
      }
    }
  }
  
  /**
   * Runs on first display and on every return, for example from app settings, so a phone-state
   * grant made elsewhere moves straight on; location and exact alarms are not required to proceed.
   */
  public void onResume()
  {
    super.onResume();
    if (CommonUtils.hasPhoneStatePermission(getApplicationContext())) {
      proceedToMain();
    }
  }
}
