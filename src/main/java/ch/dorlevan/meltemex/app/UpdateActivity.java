/*
 * Shows the state of an app update and lets the user download, postpone, skip, cancel, install or
 * close. States arrive as Intents from three sources: the launching intent once MelteMex
 * initializes, onNewIntent, and a broadcast receiver registered from onCreate to onDestroy.
 * updateViewFromIntent redraws the shared views and rebinds the buttons for each action.
 * ACTION_UPDATE_* names come from launch intents and NxService.MELTEMEX_UPDATE_* names from
 * broadcasts, and ready and failed states accept both.
 */
package ch.dorlevan.meltemex.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import app.notification.NotificationHelper;

import ch.dorlevan.meltemex.lib.MelteMex;
import ch.dorlevan.meltemex.lib.Settings;
import ch.dorlevan.meltemex.lib.events.listener.InitializationListener;

import java.io.File;
import java.io.IOException;

import pe.com.claro.qoe.selfcare.R;

public class UpdateActivity
  extends Activity
  implements InitializationListener
{
  public TextView statusText;
  public ProgressBar progressBar;
  public Button cancelButton;
  /**
   * Created in onCreate on the activity's thread; onSuccessfulInitialization posts through it so
   * the view update runs there.
   */
  public Handler handler;
  public Activity host;
  public BroadcastReceiver updateReceiver;
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    host = this;
    handler = new Handler();
    
    setContentView(R.layout.update_view);
    
    // The activity is its own listener: the launching intent is drawn only after initialization
    // succeeds, and failure finishes the screen.
    MelteMex.initialize(this, this);
    
    IntentFilter filter = new IntentFilter();
    filter.addAction("NxService.MELTEMEX_UPDATE_PROGRESS");
    filter.addAction("NxService.MELTEMEX_UPDATE_READY");
    filter.addAction("NxService.MELTEMEX_UPDATE_FAILED");
    updateReceiver = new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        updateViewFromIntent(intent);
      }
    };
    // Only this app's broadcasts reach the receiver (below API 33 through a signature permission).
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      registerReceiver(updateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    else
      registerReceiver(updateReceiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
  }
  
  @Override
  public void onSuccessfulInitialization(MelteMex dao)
  {
    handler.post(new Runnable()
    {
      @Override
      public void run()
      {
        updateViewFromIntent(host.getIntent());
      }
    });
  }
  
  @Override
  public void onDestroy()
  {
    super.onDestroy();
    
    // Paired with the registration in onCreate, so the receiver does not outlive the activity.
    unregisterReceiver(updateReceiver);
  }
  
  @Override
  public void onFailedInitialization()
  {
    finish();
  }
  
  @Override
  public void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);
    
    updateViewFromIntent(intent);
  }
  
  public static final int DEFAULT_CODE = 0;
  
  /**
   * Maps a name taken from the intent to a File in the private files directory, returning null if
   * its canonical path falls outside that directory or cannot be computed. Example: "app.apk"
   * resolves inside, while "../x.apk" canonicalizes outside and yields null. The trailing
   * separator in the prefix test also rejects a sibling directory whose name merely starts with
   * the same text.
   */
  private File resolveUpdateFile(String fileName)
  {
    File baseDir = getFilesDir();
    File file = new File(baseDir.getAbsolutePath() + "/" + fileName);
    try
    {
      String basePath = baseDir.getCanonicalPath();
      if (!file.getCanonicalPath().startsWith(basePath + File.separator))
      {
        return null;
      }
    }
    catch (IOException ex)
    {
      return null;
    }
    return file;
  }
  
  public final void updateViewFromIntent(Intent intent)
  {
    final Bundle extras = intent.getExtras();
    String action;
    
    if (intent.getAction() != null)
    {
      action = intent.getAction();
    }
    else
    {
      // A missing action becomes ACTION_UNKNOWN, which matches no branch, so only the current
      // version text is refreshed.
      action = "ACTION_UNKNOWN";
    }
    
    // Views are looked up again on every call, and the statusText, progressBar and cancelButton
    // fields are reassigned each time.
    TextView versionTextView = (TextView) findViewById(R.id.CurrentVersion);
    versionTextView.setText(Settings.getVersion(this.getApplicationContext()));
    
    TextView newVersionTextView = (TextView) findViewById(R.id.NewVersion);
    statusText = (TextView) findViewById(R.id.StatusText);
    ViewGroup choiceLayout = (ViewGroup) findViewById(R.id.ChoiceLayout);
    
    progressBar = (ProgressBar) findViewById(R.id.ProgressBar);
    cancelButton = (Button) findViewById(R.id.CancelButton);
    Button updateButton = (Button) findViewById(R.id.DownloadButton);
    Button anotherTimeButton = (Button) findViewById(R.id.LaterButton);
    Button skipButton = (Button) findViewById(R.id.SkipButton);
    
    if ("NxService.MELTEMEX_UPDATE_PROGRESS".equals(action))
    {
      // The raw integers are divided by 1024 for both the text and the bar; for example
      // UPDATE_SIZE 3145728 and UPDATE_PROGRESS 1048576 give 3072.0 and 1024.0, so the bar max is
      // 3072 and progress 1024. The buttons keep whatever an earlier state bound.
      final float updateSize = extras.getInt("UPDATE_SIZE") / 1024f;
      final float updateProgress = extras.getInt("UPDATE_PROGRESS") / 1024f;
      
      statusText.setText(String.format(getResources().getString(R.string.downloading_format), updateProgress, updateSize));
      
      progressBar.setVisibility(View.VISIBLE);
      progressBar.setMax((int) updateSize);
      progressBar.setProgress((int) updateProgress);
    }
    else if (action.equals("ACTION_UPDATE_AVAILABLE"))
    {
      final String versionName = extras.getString("VERSION_NAME");
      final String updateUrl = extras.getString("UPDATE_URL");
      final int size = extras.getInt("UPDATE_SIZE");
      
      newVersionTextView.setText(versionName);
      // Size is divided by 1024 twice before formatting, so 5242880 is shown as 5.0.
      statusText.setText(String.format(getResources().getString(R.string.download_size_format), size / 1024.0f / 1024.0f));
      
      choiceLayout.setVisibility(View.VISIBLE);
      progressBar.setVisibility(View.INVISIBLE);
      cancelButton.setVisibility(View.INVISIBLE);
      
      updateButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          MelteMex dao = MelteMex.sharedInstance();
          // With no shared instance the tap does nothing and the screen stays open.
          if (dao != null)
          {
            dao.startDownloadingUpdate(getApplicationContext(), versionName, updateUrl);
            host.finish();
          }
        }
      });
      
      anotherTimeButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          // Later only clears the update notification and closes; nothing is recorded, unlike
          // Skip.
          NotificationHelper.getInstance(getApplicationContext()).cancelUpdateNotification();
          host.finish();
        }
      });
      
      skipButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          MelteMex dao = MelteMex.sharedInstance();
          if (dao != null)
          {
            // The skipped version name is handed to MelteMex before the notification is cleared.
            dao.setSkipUpdate(versionName);
          }
          
          NotificationHelper.getInstance(getApplicationContext()).cancelUpdateNotification();
          host.finish();
        }
      });
    }
    else if (action.equals("ACTION_UPDATE_DOWNLOADING"))
    {
      final String versionName = extras.getString("VERSION_NAME");
      final float updateSize = extras.getInt("UPDATE_SIZE") / 1024f;
      final float updateProgress = extras.getInt("UPDATE_PROGRESS") / 1024f;
      
      newVersionTextView.setText(versionName);
      // A negative size shows the unformatted downloading message and an empty bar of 0 out of
      // 100.
      if (updateSize < 0)
      {
        statusText.setText(getResources().getString(R.string.downloading_no_format));
        progressBar.setMax(100);
        progressBar.setProgress(0);
      }
      else
      {
        statusText.setText(String.format(getResources().getString(R.string.downloading_format), updateProgress, updateSize));
        progressBar.setMax((int) updateSize);
        progressBar.setProgress((int) updateProgress);
      }
      
      choiceLayout.setVisibility(View.INVISIBLE);
      progressBar.setVisibility(View.VISIBLE);
      cancelButton.setVisibility(View.VISIBLE);
      
      cancelButton.setText(getResources().getString(R.string.cancel));
      // The same cancel button is rebound in each state; here it stops the download, clears the
      // notification and closes.
      cancelButton.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v)
        {
          MelteMex dao = MelteMex.sharedInstance();
          if (dao != null)
          {
            dao.cancelUpdateDownload();
          }
          NotificationHelper.getInstance(getApplicationContext()).cancelUpdateNotification();
          host.finish();
        }
      });
    }
    else if (action.equals("ACTION_UPDATE_READY") || "NxService.MELTEMEX_UPDATE_READY".equals(action))
    {
      // Reached from either the launch action or the ready broadcast; the install button reuses
      // the cancel button's slot.
      final String versionName = extras.getString("VERSION_NAME");
      final String fileName = extras.getString("UPDATE_FILENAME");
      
      newVersionTextView.setText(versionName);
      statusText.setText(getResources().getString(R.string.ready_to_install));
      progressBar.setMax(100);
      progressBar.setProgress(100);
      
      choiceLayout.setVisibility(View.INVISIBLE);
      progressBar.setVisibility(View.VISIBLE);
      cancelButton.setVisibility(View.VISIBLE);
      
      cancelButton.setText(getResources().getString(R.string.install));
      cancelButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View arg0)
        {
          // A name that escapes the files directory or cannot be resolved makes the tap do
          // nothing.
          File file = resolveUpdateFile(fileName);
          if (file == null)
          {
            return;
          }
          Intent intent;
          intent = new Intent();
          // The read grant lets the installer open the content URI handed to it.
          intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
          {
            Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), "pe.com.claro.qoe.selfcare", file);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
          }
          else
          {
            intent.setDataAndType(Uri.parse(new StringBuilder().append("file://")
                  .append(getFilesDir().getAbsolutePath())
                  .append("/")
                  .append(fileName)
                  .toString()),
                "application/vnd.android.package-archive");
          }
          
          intent.setAction(Intent.ACTION_VIEW);
          startActivity(intent);
          
          // The notification is cleared and the screen closed once the installer has been started.
          NotificationHelper.getInstance(getApplicationContext()).cancelUpdateNotification();
          host.finish();
        }
      });
    }
    else if (action.equals("ACTION_UPDATE_FAIL") || "NxService.MELTEMEX_UPDATE_FAILED".equals(action))
    {
      String versionName = extras.getString("VERSION_NAME");
      
      newVersionTextView.setText(versionName);
      statusText.setText(getResources().getString(R.string.download_update_fail));
      
      choiceLayout.setVisibility(View.INVISIBLE);
      progressBar.setVisibility(View.VISIBLE);
      cancelButton.setVisibility(View.VISIBLE);
      
      // In the failed state the button only closes the screen and clears the notification.
      cancelButton.setText(getResources().getString(R.string.close));
      cancelButton.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v)
        {
          NotificationHelper.getInstance(getApplicationContext()).cancelUpdateNotification();
          host.finish();
        }
      });
    }
  }
}
