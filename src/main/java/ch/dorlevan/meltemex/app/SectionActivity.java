/*
 * Base activity for the app's section screens, providing a redirect to MainActivity when the app
 * is not initialized, toolbar set-up, and a server-error check after a restart. Timing state lives
 * on MelteMexApp: onPause schedules a FlagResetTask two seconds ahead, onResume cancels it and
 * clears started, and onRestart arms needsErrorCheck when started is true. onResumeFragments then
 * reads the last server response code and, if it is not OK, shows a ButtonDialogFragment, with
 * dialogShowing keeping a second one from stacking.
 */
package ch.dorlevan.meltemex.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.meltemex.util.NxUtils;
import app.monitor.FlagResetTask;
import app.monitor.SectionClickListener;
import app.dialog.ButtonDialogFragment;

import ch.dorlevan.meltemex.lib.MelteMex;
import ch.dorlevan.meltemex.lib.ServerConfiguration;
import ch.dorlevan.meltemex.lib.Settings;
import ch.dorlevan.meltemex.lib.Types;

import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

import pe.com.claro.qoe.selfcare.R;

public class SectionActivity extends AppCompatActivity
{
  /**
   * Set in onRestart and cleared at the end of every onResumeFragments, so the error check runs at
   * most once per restart; onPause also reads it before dismissing the dialog.
   */
  public boolean needsErrorCheck = false;
  
  public ButtonDialogFragment errorDialog;
  /**
   * Set true when the error dialog is shown so a further check does not open another; each
   * onCreate makes a fresh one starting at false.
   */
  public AtomicBoolean dialogShowing;
  public Context appContext;
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    //make sure some activities are OK to run standalone
    if (!(this instanceof MainActivity)
      && !((MelteMexApp) getApplication()).initialized.get())
    {
      // Any subclass other than MainActivity created while initialized is false is replaced by
      // MainActivity; CLEAR_TOP drops activities above an existing MainActivity. The early return
      // skips the set-up below, so appContext and dialogShowing stay null for such an instance.
      Intent mainIntent = new Intent(this, MainActivity.class);
      mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(mainIntent);
      finish();
      return;
    }
    
    appContext = getApplicationContext();
    dialogShowing = new AtomicBoolean(false);
    
    MelteMexApp app = (MelteMexApp) getApplication();
    // Each section starts with the server-error flag true, which onResumeFragments treats as
    // permission to show the dialog.
    app.extras.putBoolean("SERVER_ERROR_WARNING", true);
  }
  
  @Override
  public void onDestroy()
  {
    super.onDestroy();
  }
  
  @Override
  public void onPause()
  {
    super.onPause();
    
    if (needsErrorCheck && errorDialog != null)
    {
      errorDialog.dismiss();
    }
    
    MelteMexApp app = (MelteMexApp) getApplication();
    // A new timer replaces any earlier reference; after 2000 ms FlagResetTask runs unless the next
    // onResume cancels it first, so moving between sections within two seconds never lets it fire.
    app.timer = new Timer();
    app.timerTask = new FlagResetTask(app);
    app.timer.schedule(app.timerTask, 2000);
  }
  
  @Override
  public void onRestart()
  {
    super.onRestart();
    
    MelteMexApp app = (MelteMexApp) getApplication();
    // onResume clears started, so true here means it was set again after the last resume; only
    // then is the error check armed.
    if (app.started && !needsErrorCheck)
    {
      needsErrorCheck = true;
    }
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
    
    MelteMexApp app = (MelteMexApp) getApplication();
    if (app.timerTask != null)
    {
      // Both the task and the timer are cancelled, and each is checked for null because they only
      // exist after some onPause.
      app.timerTask.cancel();
    }
    if (app.timer != null)
    {
      app.timer.cancel();
    }
    app.started = false;
  }
  
  /**
   * The back arrow that setupToolbar puts on the toolbar closes the section.
   */
  @Override
  public boolean onSupportNavigateUp()
  {
    finish();
    return true;
  }
  
  /**
   * Installs the layout's Toolbar, if present, as the action bar with the given title and a back
   * arrow. When infoButton is requested and background monitoring is off, a warning icon is added
   * at the right edge that shows a monitoring_disabled dialog when tapped.
   */
  public void setupToolbar(int titleRes, boolean infoButton)
  {
    Toolbar toolbar = findViewById(R.id.Toolbar);
    if (toolbar != null)
    {
      toolbar.setTitle(titleRes);
      toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
      getDelegate().setSupportActionBar(toolbar);
    }
    
    if (infoButton && !Settings.getBackgroundMonitoring(getApplicationContext()))
    {
      ActionBar ab = getSupportActionBar();
      if (ab != null)
      {
        // DISPLAY_SHOW_CUSTOM must be among the options or the custom view set below is not drawn.
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE);
        
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.topbar_warning_icon, null);
        
        if (ch.dorlevan.meltemex.lib.MelteMex.sharedInstance().getDiagnosticLogs() == 0)
        {
          view.setContentDescription("Background Monitoring Warning");
        }
        
        view.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            ButtonDialogFragment.createWithTitle(R.string.monitoring_disabled, R.string.accept)
              .show(SectionActivity.this.getSupportFragmentManager(), null);
          }
        });
        
        // Wrap-content size with right, vertically centred gravity pins the icon to the end of the
        // action bar.
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(
          ActionBar.LayoutParams.WRAP_CONTENT,
          ActionBar.LayoutParams.WRAP_CONTENT,
          Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        
        ab.setCustomView(view, params);
      }
    }
  }
  
  @Override
  public void onResumeFragments()
  {
    super.onResumeFragments();
    
    if (needsErrorCheck)
    {
      // Locking on the activity keeps the flag test and the dialog show from interleaving; an
      // IllegalStateException, such as from showing a fragment after state was saved, is swallowed
      // so resuming does not crash.
      synchronized (this)
      {
        try
        {
          MelteMex dao = MelteMex.sharedInstance();
          MelteMexApp app = (MelteMexApp) getApplication();
          
          // The flag is read and, if false, reset to true for the next check; only a true reading
          // lets the dialog show on this pass, so a false value suppresses it exactly once.
          Boolean wasSkipped = app.extras.getBoolean("SERVER_ERROR_WARNING");
          if (!wasSkipped)
          {
            app.extras.putBoolean("SERVER_ERROR_WARNING", true);
          }
          boolean skipped = wasSkipped;
          
          //check user preferences
          boolean checksEnabled = Settings.getShowServerErrorDescription();
          
          // All three must hold: the flag allows it, no error dialog is already up, and the user
          // setting enables error descriptions.
          if (skipped && !dialogShowing.get() && checksEnabled)
          {
            ServerConfiguration config = dao.getServerConfiguration();
            if (config != null)
            {
              Types.HttpResponse code = config.getLastServerResponseCode();
              if (code != Types.HttpResponse.ResponseOk)
              {
                // The response code is mapped to a message resource id, which becomes the dialog
                // text with a single OK button.
                int text = NxUtils.getResponseMessageId(code);
                
                errorDialog = ButtonDialogFragment.createWithButtons(text, R.string.ok, null);
                errorDialog.positiveListener = new SectionClickListener(this);
                dialogShowing.set(true);
                errorDialog.show(getSupportFragmentManager(), null);
              }
            }
          }
        }
        catch (IllegalStateException ex)
        {
          // ignored
        }
      }
    }
    // Cleared whether or not a dialog was shown, so the next check needs another onRestart.
    needsErrorCheck = false;
  }
}
