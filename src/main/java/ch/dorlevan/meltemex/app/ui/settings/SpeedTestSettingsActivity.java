/*
 * Builds the speed-test settings screen. onCreate embeds a cards fragment for the SpeedTest
 * category and binds three checkbox rows from the layout to getter/setter pairs on Settings. It
 * also nests a battery-level seek bar under the scheduled-tests row and an upload button under the
 * manual-upload row. An UploadStateListener is added in onResume and removed in onPause, and it
 * turns upload start and end callbacks into spinner changes. It relies on handler and
 * uploadButtonOption, which onCreate sets up before any resume.
 */
package ch.dorlevan.meltemex.app.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.meltemex.util.NxUtils;
import ch.dorlevan.meltemex.app.ui.cards.ShowCardsFragment;
import app.dialog.ButtonDialogFragment;

import ch.dorlevan.meltemex.app.SectionActivity;
import ch.dorlevan.meltemex.app.ui.settings.settingWidget.SettingOptionBase;
import ch.dorlevan.meltemex.app.ui.settings.settingWidget.SettingOptionButton;
import ch.dorlevan.meltemex.app.ui.settings.settingWidget.SettingOptionCheckbox;
import ch.dorlevan.meltemex.app.ui.settings.settingWidget.SettingOptionSeekbar;
import ch.dorlevan.meltemex.lib.Cache;
import ch.dorlevan.meltemex.lib.MelteMex;
import ch.dorlevan.meltemex.lib.Settings;
import ch.dorlevan.meltemex.lib.events.listener.ServerCommListener;
import ch.dorlevan.meltemex.wall.logic.CardCategory;

import pe.com.claro.qoe.selfcare.R;

public class SpeedTestSettingsActivity extends SectionActivity {
    public ServerCommListener serverListener;
    public Handler handler;
    public SettingOptionButton uploadButtonOption;

    /**
     * Maps packet-upload start and end onto the upload button's spinner and the uploadInProgress
     * flag, and ignores the other callbacks. Each change is posted through handler, which is
     * created in onCreate on the main thread, so the spinner is touched on that thread whichever
     * thread delivers the callback.
     */
    public class UploadStateListener extends ServerCommListener{
        @Override
        public void onPacketUploadEnd() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    uploadButtonOption.hideSpinner();
                    uploadInProgress = Boolean.FALSE;
                }
            });
        }

        @Override
        public void onPacketUploadStart() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    uploadButtonOption.showSpinner();
                    uploadInProgress = Boolean.TRUE;
                }
            });
        }

        @Override
        public void onJobListChange() {}

        @Override
        public void onRefreshingConfigurationStart() {

        }

        @Override
        public void onRefreshingConfigurationEnd() {

        }
    };

    public Context context;
    /**
     * True between an onPacketUploadStart and the next onPacketUploadEnd, as set by
     * UploadStateListener; it is also the object the upload click synchronizes on.
     */
    public Boolean uploadInProgress = Boolean.FALSE;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_speed_test_activity);
        setupToolbar(R.string.speed_test, false);

        context=this;
        handler = new Handler();

        ShowCardsFragment showCardsFragment = ShowCardsFragment.newInstance(CardCategory.SpeedTest);

        FragmentManager fm=getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.show_cards, showCardsFragment, null);
        ft.commit();

        SettingOptionCheckbox scheduledTests = (SettingOptionCheckbox) findViewById(R.id.AutomaticTestsPanel);

        scheduledTests.checkListener = new SettingOptionCheckbox.CheckStateListener() {
            @Override
            public void onCheckChanged(boolean checked) {
                Settings.setScheduledTestsEnabled(checked, context);
            }

            @Override
            public boolean isChecked(){
                return Settings.getScheduledTestsEnabled(context);
            }
        };
        // Seeds the box from the stored value with checkBox.setChecked directly rather than
        // setCheckedState, so opening the screen does not write the setting back.
        scheduledTests.checkBox.setChecked(scheduledTests.checkListener.isChecked());

        scheduledTests.setOnRowClickListener(new SettingOptionCheckbox.CheckedRowClickListener() {
            @Override
            public void onCheckedRowClicked(View view, boolean checkstate) {
                // notifyRowClick flips the box before calling this, so checkstate is the new
                // value. False means the user just turned scheduled tests off, and only that
                // direction shows the warning dialog.
                if (checkstate == false) {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    ButtonDialogFragment dialogFragment = ButtonDialogFragment.createWithTitle(R.string.about_to_disable_scheduled_tests, R.string.close);
                    dialogFragment.show(fragmentTransaction, null);
                }
            }

            @Override
            public void onRowClicked(View view) {

            }
        });


        // Built in code with secondRow true, so it has no XML attributes and keeps minValue 0 and
        // stepValue 1. Seek-bar progress therefore equals the stored battery level.
        SettingOptionSeekbar batteryLimit = new SettingOptionSeekbar(context, true);

        batteryLimit.setSettingTitle(getString(R.string.schedulled_battery_level));
        // Set before setValueListener, which draws the first label with this format; a stored
        // level of 20 shows as 20%.
        batteryLimit.setSettingSeekBarFormat("%d%%");

        batteryLimit.setValueListener(new SettingOptionSeekbar.SeekValueListener() {

            @Override
            public void onValueChanged(int value) {
                Settings.setJobScheduleBatteryLevel(value, context);
            }

            @Override
            public int getValue() {
                return Settings.getJobScheduleBatteryLevel(context);
            }
        });

        // Must follow the checkListener assignment above, because addSecondRow calls
        // checkListener.isChecked() to decide whether the battery row starts visible (checked) or
        // gone (unchecked).
        scheduledTests.addSecondRow(batteryLimit);

        SettingOptionCheckbox prioritizeCalls = (SettingOptionCheckbox) findViewById(R.id.PrioritizeCallsPanel);

        prioritizeCalls.checkListener = new SettingOptionCheckbox.CheckStateListener() {
            @Override
            public void onCheckChanged(boolean checked) {
                Settings.setCancelScheduledJobsDuringCallEnabled(checked, context);
            }

            @Override
            public boolean isChecked(){
                return Settings.getCancelScheduledJobsDuringCallEnabled(context);
            }
        };
        prioritizeCalls.checkBox.setChecked(prioritizeCalls.checkListener.isChecked());

        SettingOptionCheckbox manualUpload = (SettingOptionCheckbox) findViewById(R.id.ManualUploadTestsPanel);

        manualUpload.checkListener = new SettingOptionCheckbox.CheckStateListener() {
            @Override
            public void onCheckChanged(boolean checked) {
                Settings.setManualUploadLogFiles(checked, context);
            }

            @Override
            public boolean isChecked(){
                return Settings.getManualUploadLogFiles(context);
            }
        };
        manualUpload.checkBox.setChecked(manualUpload.checkListener.isChecked());

        // The button registers its own spinner-showing row listener while it is being constructed,
        // so on every click that listener runs before the one added below.
        uploadButtonOption = new SettingOptionButton(context, true);

        uploadButtonOption.setSettingButtonTitle(getString(R.string.upload_data_now));

        uploadButtonOption.setOnRowClickListener(new SettingOptionBase.RowClickListener() {
            @Override
            public void onRowClicked(View view) {
                synchronized (uploadInProgress) {
                    MelteMex melteMex = MelteMex.sharedInstance();
                    Cache currentCache = melteMex.getLatestCache();
                    // Logs are sent when there is no cache yet or the latest cache has a
                    // connectivity type; only a cache whose connectivity type is null leads to the
                    // offline dialog.
                    if (currentCache == null || currentCache.getConnectivityType() != null) {
                        melteMex.sendLogFiles();
                    } else {
                        // When NxUtils returns an intent, the dialog asks Yes/No and Yes starts
                        // that intent; when it returns null, the dialog only offers Continue.
                        Intent intent = NxUtils.getDataRoamingSettingsIntent(context);

                        ButtonDialogFragment dialog;
                        if (intent != null) {
                            dialog = ButtonDialogFragment.createWithButtons(R.string.no_internet_access_available_with_question, R.string.yes, R.string.no);
                            dialog.positiveListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        // Any exception from starting the activity is swallowed,
                                        // so the dialog click cannot crash the screen.
                                        context.startActivity(intent);
                                    } catch (Exception e) {}
                                }
                            };
                        } else {
                            dialog = ButtonDialogFragment.createWithButtons(R.string.no_internet_access_available, R.string.continue_, null);
                        }

                        FragmentManager fragmentManager = getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        dialog.show(fragmentTransaction, null);

                        // The button's own listener already showed the spinner on this click, and
                        // this branch calls no sendLogFiles, so the spinner is hidden again here.
                        uploadButtonOption.hideSpinner();
                    }
                }
            }
        });

        manualUpload.addSecondRow(uploadButtonOption);
    }

    @Override
    public void onPause() {
        // Unregisters before super.onPause, so upload events that happen while the screen is
        // paused are not reflected in the spinner.
        MelteMex.sharedInstance().removeServerCommListener(serverListener);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // register the upload callback listener
        serverListener = new UploadStateListener();
        // A fresh listener is made on each resume and stored in serverListener, so onPause removes
        // the same instance that was added.
        MelteMex.sharedInstance().addServerCommListener(serverListener);

    }
}
