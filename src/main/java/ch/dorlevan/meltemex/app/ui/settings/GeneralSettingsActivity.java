/*
 * Builds the general settings screen once the app is initialized. Two buttons refresh the server
 * configuration and send support logs, and checkboxes read and write persisted settings for
 * background monitoring, persistent notification, background GPS, location notification permission
 * and diagnostics; optional settings cards and a library debug view are added too. Row clicks
 * check preconditions such as user id, connectivity or monitoring, then either show a dialog or
 * call the MelteMex shared instance. Progress comes back through ServerCommCallback and
 * LogWriterAgentCallback, which are registered in onStart and removed in onStop. They post to the
 * handler so that spinners change on the thread that ran onCreate.
 */
package ch.dorlevan.meltemex.app.ui.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.meltemex.util.NxUtils;
import app.monitor.SettingsStore;
import ch.dorlevan.meltemex.app.ui.cards.ShowCardsFragment;
import app.dialog.ButtonDialogFragment;

import ch.dorlevan.meltemex.app.MelteMexApp;
import ch.dorlevan.meltemex.app.SectionActivity;
import ch.dorlevan.meltemex.app.ui.settings.settingWidget.SettingOptionBase;
import ch.dorlevan.meltemex.app.ui.settings.settingWidget.SettingOptionButton;
import ch.dorlevan.meltemex.app.ui.settings.settingWidget.SettingOptionCheckbox;
import ch.dorlevan.meltemex.lib.Cache;
import ch.dorlevan.meltemex.lib.MelteMex;
import ch.dorlevan.meltemex.lib.Settings;
import ch.dorlevan.meltemex.lib.Types;
import ch.dorlevan.meltemex.lib.events.listener.LogWriterAgentListener;
import ch.dorlevan.meltemex.lib.events.listener.ServerCommListener;
import ch.dorlevan.meltemex.wall.logic.CardCategory;

import util.PreferenceHelper;

import pe.com.claro.qoe.selfcare.R;

/**
 * Implementation of the activity to configure application's settings in general or to execute
 * application-specific operations like updating its configuration file or sending support data.
 * It consists of:
 * - Update Configuration button
 * - Send support data button
 * - A SettingOptionCheckbox widget to enable/disable the background monitoring.
 * - A set of SettingOptionCheckbox widgets to enable/disable the persistent notification and background GPS.
 */
public class GeneralSettingsActivity extends SectionActivity {

  /**
   * Update configuration button
   */
  public SettingOptionButton updateConfigurationPanel;

  /**
   * Send Support Data button
   */
  public SettingOptionButton sendSupportDataPanel;

  /**
   * Handler to post UI updates from the listener callbacks
   */
  public Handler handler;

  /**
   * Reference to the activity's context
   */
  public Context context;

  /**
   * A listener class to receive events of the configuration refresh
   */
  public ServerCommListener serverCommListener;

  /**
   * A listener class to receive events of the log generation
   */
  public LogWriterAgentListener logWriterAgentListener;

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without initialization it clears the fragment list and returns early. No layout is set and
    // every field stays null, which is why onResume and the refresh callback check
    // updateConfigurationPanel for null.
    if (!((MelteMexApp) getApplication()).initialized.get()) {
      FragmentManager andBackStack = getSupportFragmentManager();
      if (andBackStack != null && andBackStack.getFragments() != null) {
        andBackStack.getFragments().clear();
      }
      return;
    }
    setContentView(R.layout.settings_general_activity);
    // The anonymous listeners below use this field for settings access, dialogs and starting
    // activities.
    context = this;

    // A no-argument Handler is tied to the looper of the thread running onCreate, so Runnables
    // posted from the library callbacks run on that thread.
    handler = new Handler();

    setupToolbar(R.string.general_settings, false);

    /*
     * Update configuration button creation, assignation and management
     */
    updateConfigurationPanel = (SettingOptionButton) findViewById(R.id.UpdateConfigurationPanel);
    // Every branch that does not start a refresh hides the spinner here. The refresh branch leaves
    // the spinner to onRefreshingConfigurationEnd.
    updateConfigurationPanel.setOnRowClickListener(new SettingOptionBase.RowClickListener() {
      @Override
      public void onRowClicked(View v) {
        MelteMex droid = MelteMex.sharedInstance();
        FragmentManager fm = getSupportFragmentManager();
        // This transaction is only used for the dialog branches; on the refresh path it is never
        // committed.
        FragmentTransaction ft = fm.beginTransaction();
        /*
         * Case when the MelteMex library has no user id
         */
        if (droid.getServerConfiguration().getUserId() == null) {
          ButtonDialogFragment.createWithTitle(R.string.no_sim_detected, R.string.ok).show(ft, null);
          updateConfigurationPanel.hideSpinner();
        } else {
          /*
           * Case when there is no connectivity available
           */
          final Cache latestCache = droid.getLatestCache();
          // Connectivity counts as missing only when a cache exists and its type is null. A null
          // cache skips this check and goes straight to refreshConfig.
          if (latestCache != null && latestCache.getConnectivityType() == null) {
            final Intent intent = NxUtils.getDataRoamingSettingsIntent(context);
            // When no data roaming settings intent is available, the dialog offers only a continue
            // button and no action.
            ButtonDialogFragment dialog;
            if (intent != null) {
              dialog = ButtonDialogFragment.createWithButtons(R.string.no_internet_access_available_with_question, R.string.yes, R.string.no);
              dialog.positiveListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                  // Any failure to start the settings screen is swallowed, so the Yes button then
                  // simply closes without effect.
                  try {
                    context.startActivity(intent);
                  } catch (Exception ignored) {
                  }
                }
              };
            } else {
              dialog = ButtonDialogFragment.createWithButtons(R.string.no_internet_access_available, R.string.continue_, null);
            }
            dialog.show(ft, null);
            updateConfigurationPanel.hideSpinner();
          }
          /*
           * Otherwise we ask for server's configuration
           */
          else {
            // Spinner updates for this request arrive later through ServerCommCallback.
            droid.refreshConfig();
          }
        }
      }
    });

    /*
     * Send support data button creation, assignation and management
     */
    sendSupportDataPanel = (SettingOptionButton) findViewById(R.id.SendSupportDataPanel);
    // The checks run in order: no user id, then monitoring disabled, then sending the log. Each
    // early branch shows a dialog and stops the spinner.
    sendSupportDataPanel.setOnRowClickListener(new SettingOptionBase.RowClickListener() {

      @Override
      public void onRowClicked(View v) {
        MelteMex droid = MelteMex.sharedInstance();
        /*
         * Case when the MelteMex library has no user id
         */
        if (droid.getServerConfiguration().getUserId() == null) {
          FragmentManager fm = getSupportFragmentManager();
          FragmentTransaction ft = fm.beginTransaction();
          ButtonDialogFragment.createWithTitle(R.string.no_sim_detected, R.string.ok).show(ft, null);
          sendSupportDataPanel.hideSpinner();
        }
        /*
         * Case when the background monitoring is disabled
         */
        else if (!Settings.getBackgroundMonitoring(context)) {
          FragmentManager fm = getSupportFragmentManager();
          FragmentTransaction ft = fm.beginTransaction();
          ButtonDialogFragment.createWithTitle(R.string.enable_passive, R.string.ok).show(ft, null);
          sendSupportDataPanel.hideSpinner();
        }
        /*
         * Otherwise we ask for generating and sending the log file
         */
        else {
          // A false return means no sending was started, so the spinner is stopped here. On true,
          // LogWriterAgentCallback shows and then hides it.
          boolean isSending = droid.sendPartialLogFile();
          if (!isSending) {
            sendSupportDataPanel.hideSpinner();
          }
        }
      }
    });

    // Settings cards appear only when the library exposes a wall API. The extra list panel is
    // handed to the fragment before its transaction is committed.
    if (MelteMex.sharedInstance().getWallAPI() != null) {
      /*
       * Settings cards creation
       */
      final LinearLayout extraList = (LinearLayout) findViewById(R.id.show_cards_panel);
      ShowCardsFragment fragment = ShowCardsFragment.newInstance(CardCategory.GeneralSettings);
      fragment.extraList = extraList;
      final FragmentManager fragmentManager = getSupportFragmentManager();
      FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
      fragmentTransaction.replace(R.id.show_cards, fragment, null);
      fragmentTransaction.commit();
    }

    /*
     * Permissions for background and persistent functionality of MelteMex library
     */

    // Background service properties (isChecked/onChange)
    final SettingOptionCheckbox backgroundMonitoringRow = (SettingOptionCheckbox) findViewById(R.id.BackgroundServicePanel);
    // Each checkbox row follows the same pattern: isChecked reads the stored value, onCheckChanged
    // writes it, and the box is first set from isChecked.
    final SettingOptionCheckbox.CheckStateListener backgroundMonitoringState = new SettingOptionCheckbox.CheckStateListener() {
      @Override
      public boolean isChecked() {
        return Settings.getBackgroundMonitoring(context);
      }

      @Override
      public void onCheckChanged(boolean checked) {
        Settings.setBackgroundMonitoring(checked, context);
      }
    };
    backgroundMonitoringRow.checkListener = backgroundMonitoringState;
    backgroundMonitoringRow.checkBox.setChecked(backgroundMonitoringState.isChecked());
    backgroundMonitoringRow.setOnRowClickListener(new SettingOptionCheckbox.CheckedRowClickListener() {

      @Override
      public void onRowClicked(final View v) {
        // Do nothing
      }

      // Only a change to unchecked shows this notice. The notice neither reverts nor blocks the
      // change.
      @Override
      public void onCheckedRowClicked(final View v, final boolean isChecked) {
        if (!isChecked) {
          // Dialog to show that background monitoring is going to be disabled
          FragmentManager fm = getSupportFragmentManager();
          FragmentTransaction ft = fm.beginTransaction();
          ButtonDialogFragment.createWithTitle(R.string.about_to_disable_background_monitoring, R.string.close).show(ft, null);
        }
      }
    });

    // Persistent notification properties (isChecked/onChange)
    final SettingOptionCheckbox persistentNotificationRow = (SettingOptionCheckbox) findViewById(R.id.PersistentNotificationPanel);
    // Any notification type other than None counts as checked, but checking always stores
    // DataPlanUsage. Unchecking asks for confirmation: the positive button stores None, and the
    // negative button restores DataPlanUsage and ticks the row again.
    final SettingOptionCheckbox.CheckStateListener persistentState = new SettingOptionCheckbox.CheckStateListener() {
      @Override
      public boolean isChecked() {
        return Settings.getPersistentNotificationType(context) != Types.PersistentNotificationType.None;
      }

      @Override
      public void onCheckChanged(boolean checked) {
        if (!checked) {
          AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.CustomAlertDialog);
          dialog.setTitle(R.string.persistent_notification_dialog_title);
          dialog.setMessage(R.string.persistent_notification_dialog_description);
          dialog.setPositiveButton(R.string.persistent_notification_dialog_button_positive, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
              Settings.setPersistentNotificationType(Types.PersistentNotificationType.None, context);
            }
          });
          dialog.setNegativeButton(R.string.persistent_notification_dialog_button_negative, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
              Settings.setPersistentNotificationType(Types.PersistentNotificationType.DataPlanUsage, context);
              // reactivate the checkbox
              persistentNotificationRow.setCheckedState(true);
            }
          });
          AlertDialog alertDialog = dialog.create();
          alertDialog.show();
        } else {
          Settings.setPersistentNotificationType(Types.PersistentNotificationType.DataPlanUsage, context);
        }
      }
    };
    persistentNotificationRow.checkListener = persistentState;
    persistentNotificationRow.checkBox.setChecked(persistentState.isChecked());

    // Background GPS permission
    final SettingOptionCheckbox backgroundGPSRow = (SettingOptionCheckbox) findViewById(R.id.BackgroundGpsPanel);
    final SettingOptionCheckbox.CheckStateListener backgroundGPSState = new SettingOptionCheckbox.CheckStateListener() {
      @Override
      public boolean isChecked() {
        return Settings.getGpsAllowed(context);
      }

      @Override
      public void onCheckChanged(boolean checked) {
        Settings.setGpsAllowed(checked, context);
      }
    };
    backgroundGPSRow.checkListener = backgroundGPSState;
    backgroundGPSRow.checkBox.setChecked(backgroundGPSState.isChecked());
    backgroundGPSRow.setOnRowClickListener(new SettingOptionCheckbox.CheckedRowClickListener() {

      @Override
      public void onRowClicked(final View v) {
        // Do nothing
      }

      @Override
      public void onCheckedRowClicked(final View v, final boolean isChecked) {
        // Enabling background GPS while the GPS provider is off offers to open the system location
        // settings. Disabling it shows nothing.
        if (isChecked) {
          final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
          if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            final ButtonDialogFragment dialog = ButtonDialogFragment.createWithButtons(R.string.gps_disabled, R.string.yes, R.string.no);
            dialog.positiveListener = new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                try {
                  Intent myIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                  // NEW_TASK is set because the start goes through the stored context.
                  myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  context.startActivity(myIntent);
                } catch (Exception ignored) {
                }
              }
            };
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            dialog.show(ft, null);
          }
        }
      }
    });

    /*
     * Requisites for Android 6
     */
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // This toggle exists only from Android 6 on; older versions hide its panel.
      final SettingOptionCheckbox notificationPermissionToggle = (SettingOptionCheckbox) findViewById(R.id.NotificationPermissionsPanel);
      final SettingOptionCheckbox.CheckStateListener notificationPermissionState = new SettingOptionCheckbox.CheckStateListener() {
        @Override
        public boolean isChecked() {
          // The return value of SettingsStore.get is discarded, and the preferences are read from
          // SettingsStore.Holder.INSTANCE instead. When those preferences are null, the toggle
          // reads as true and changes are dropped.
          SettingsStore.get(getApplicationContext());
          SharedPreferences preferences = SettingsStore.Holder.INSTANCE.prefs;
          return preferences != null ? preferences.getBoolean("permissions_location_notification", true) : true;
        }

        @Override
        public void onCheckChanged(boolean checked) {
          SettingsStore.get(getApplicationContext());
          SharedPreferences preferences = SettingsStore.Holder.INSTANCE.prefs;
          if (preferences != null) {
            PreferenceHelper.putBoolean(preferences, "permissions_location_notification", checked);
          }
        }
      };
      notificationPermissionToggle.checkListener = notificationPermissionState;
      notificationPermissionToggle.checkBox.setChecked(notificationPermissionState.isChecked());
    } else {
      ((LinearLayout) findViewById(R.id.NotificationPermissionsPanel)).setVisibility(View.GONE);
    }

    /*
     * Send diagnostic information checkbox
     */
    View sendDiagnosticsRow = findViewById(R.id.SendDiagnostics);
    MelteMex droid = MelteMex.sharedInstance();
    // The diagnostics row and its title are shown only when getDiagnosticLogs returns exactly 2;
    // any other value hides both.
    if (droid.getDiagnosticLogs() == 2) {
      sendDiagnosticsRow.setVisibility(View.VISIBLE);
      final CheckBox box = (CheckBox) findViewById(R.id.SendDiagnosticsLogsCheck);
      box.setChecked(Settings.getDiagnosticInformationEnabled(context));
      View row = findViewById(R.id.SendDiagnosticsPanel);
      row.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The row click flips the box itself and stores the new value at once.
          boolean checked = !box.isChecked();
          box.setChecked(checked);
          Settings.setDiagnosticInformationEnabled(checked, context);
        }
      });
    } else {
      sendDiagnosticsRow.setVisibility(View.GONE);
      final TextView title = (TextView) findViewById(R.id.SendDiagnosticsTitle);
      title.setVisibility(View.GONE);
    }

    /*
     * Debug view request
     */
    final ViewGroup debugPanel = (ViewGroup) findViewById(R.id.DebugPanel);
    // The library may supply a debug view; when it returns null the debug panel is hidden.
    ViewGroup debugView = droid.obtainSettingsDebugView(this);
    if (debugView != null) {
      debugPanel.setVisibility(View.VISIBLE);
      debugPanel.addView(debugView);
    } else {
      debugPanel.setVisibility(View.GONE);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Check if a refresh operation was triggered before and it was finished when activity was paused
    if (updateConfigurationPanel != null) {
      if (MelteMex.sharedInstance().isRefreshingConfig()) {
        updateConfigurationPanel.showSpinner();
      } else {
        updateConfigurationPanel.hideSpinner();
      }
    }
  }

  /**
   * Each start registers new listener instances and keeps them in fields, so onStop can remove
   * exactly those instances. This also runs when onCreate returned early.
   */
  @Override
  public void onStart() {
    super.onStart();
    // Initialize listeners
    MelteMex droid = MelteMex.sharedInstance();
    serverCommListener = new ServerCommCallback();
    droid.addServerCommListener(serverCommListener);
    logWriterAgentListener = new LogWriterAgentCallback();
    droid.addLogWriterAgentListener(logWriterAgentListener);
  }

  @Override
  public void onStop() {
    super.onStop();
    // Remove listeners
    MelteMex droid = MelteMex.sharedInstance();
    droid.removeServerCommListener(serverCommListener);
    droid.removeLogWriterAgentListener(logWriterAgentListener);
  }

  /**
   * A listener class to receive events of the configuration refresh
   */
  public class ServerCommCallback extends ServerCommListener {

    /**
     * The ending refresh stops the spinner. If no dialog is already open, it shows an error dialog
     * when server error descriptions are enabled and the last response is not ResponseOk.
     * Otherwise it finishes the activity and restarts it with the same intent, so onCreate runs
     * again. For example, a failed response with error descriptions disabled still leads to a
     * restart.
     */
    @Override
    public void onRefreshingConfigurationEnd() {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // Notify updateConfigurationPanel that configuration has finished downloading
          if (updateConfigurationPanel != null) {
            updateConfigurationPanel.hideSpinner();
          }
          if (!dialogShowing.get()) {
            MelteMex droid = MelteMex.sharedInstance();
            if (droid != null) {
              Types.HttpResponse result = droid.getServerConfiguration().getLastServerResponseCode();
              final boolean showServerError = Settings.getShowServerErrorDescription() && result != Types.HttpResponse.ResponseOk;
              if (showServerError) {
                ButtonDialogFragment dialog = ButtonDialogFragment.createWithButtons(NxUtils.getResponseMessageId(result), R.string.ok,
                        null);
                dialog.positiveListener = new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                    // Clearing the flag after OK lets a later refresh show its own error dialog.
                    dialogShowing.set(false);
                  }
                };
                dialog.show(getSupportFragmentManager(), null);
                // The flag is set right after showing, so further refresh endings neither stack
                // dialogs nor restart the screen while this one is open.
                dialogShowing.set(true);
              } else {
                finish();
                startActivity(getIntent());
              }
            }
          }
        }
      });
    }

    /**
     * Showing the spinner here covers refreshes started elsewhere, not only those started by the
     * button.
     */
    @Override
    public void onRefreshingConfigurationStart() {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // Notify updateConfigurationPanel that configuration has started downloading
          if (updateConfigurationPanel != null) {
            updateConfigurationPanel.showSpinner();
          }
        }
      });
    }

    /**
     * Packet uploads and job list changes do not affect this screen, so these events are ignored.
     */
    @Override
    public void onPacketUploadStart() {
    }

    @Override
    public void onPacketUploadEnd() {
    }

    @Override
    public void onJobListChange() {
    }
  }

  /**
   * A listener class to receive events of the log generation
   */
  public class LogWriterAgentCallback extends LogWriterAgentListener {

    /**
     * The start of log generation shows a short toast and starts the send button's spinner; both
     * run through the handler on the UI thread.
     */
    @Override
    public void onLogWritingAgentStarted() {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // Show a toast notification when the generation process has started and spinning the send button
          Toast.makeText(context, context.getResources().getString(R.string.generating_file), Toast.LENGTH_SHORT).show();
          sendSupportDataPanel.showSpinner();
        }
      });
    }

    /**
     * The spinner stops once the log file is written, so the button shows progress only for the
     * generation itself.
     */
    @Override
    public void onLogWritingAgentEnded() {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // Stop the spinner after the log file was generated
          sendSupportDataPanel.hideSpinner();
        }
      });
    }

  }

}
