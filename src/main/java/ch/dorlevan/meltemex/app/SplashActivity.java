/*
 * Routes to the next screen and finishes immediately, with no layout of its own. Update actions go
 * to UpdateActivity; otherwise the route is Wizard until eula_accepted is stored,
 * PermissionsActivity until phone-state access is held, then MainActivity. The incoming action and
 * extras are copied onto the chosen intent so the target sees the same request.
 */
package ch.dorlevan.meltemex.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;

import app.analytics.CommonUtils;
import app.monitor.SettingsStore;

public class SplashActivity extends Activity
{
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    Intent incomingIntent = getIntent();
    Intent launchIntent;
    String action = incomingIntent.getAction();
    
    boolean updateAction = false;
    if (action != null)
    {
      updateAction = action.equals("ACTION_UPDATE_AVAILABLE")
        || action.equals("ACTION_UPDATE_DOWNLOADING")
        || action.equals("ACTION_UPDATE_READY")
        || action.equals("ACTION_UPDATE_FAIL");
    }
    
    Bundle extras = incomingIntent.getExtras();
    
    if (updateAction)
    {
      launchIntent = new Intent(this, UpdateActivity.class);
    }
    else
    {
      SettingsStore.get(this);
      SharedPreferences prefs = SettingsStore.Holder.INSTANCE.prefs;
      // Null prefs counts as not accepted and sends the user to Wizard.
      if (prefs == null || !prefs.getBoolean("eula_accepted", false))
      {
        launchIntent = new Intent(this, Wizard.class);
      }
      else if (!CommonUtils.hasPhoneStatePermission(getApplicationContext()))
      {
        launchIntent = new Intent(this, PermissionsActivity.class);
      }
      else
      {
        launchIntent = new Intent(this, MainActivity.class);
      }
      // Only the non-update routes get CLEAR_TOP; UpdateActivity is started without it.
      launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
    
    if (action != null)
    {
      launchIntent.setAction(action);
    }
    
    if (extras != null)
    {
      launchIntent.putExtras(extras);
    }
    
    SplashActivity.this.startActivity(launchIntent);
    SplashActivity.this.finish();
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // Back is consumed so it cannot interrupt routing; every other key goes to the default
    // handling.
    if (keyCode == KeyEvent.KEYCODE_BACK)
    {
      return (true);
    }
    else
    {
      return (super.onKeyDown(keyCode, event));
    }
  }
}
