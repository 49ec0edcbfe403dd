/*
 * Lets the user enter a mobile data plan size in MB or GB, pick a start day and save both to
 * Settings. onCreate loads the stored plan, chooses the unit from its size and fills the text
 * field. It also adds a CalendarFragment, which reports day changes through onDayChanged, and a
 * TrafficThresholdFragment. readDataPlanInput, applyDefaultIfUnset and updateDisplayedPlan move
 * values between DataPlanState, the unit buttons and the text field. onStartClicked saves the
 * state, returns RESULT_OK and finishes.
 */
package ch.dorlevan.meltemex.app.ui.selfcare.datausage.assistant;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.analytics.CommonUtils;

import app.meltemex.util.NxUtils;
import ch.dorlevan.meltemex.app.ui.selfcare.assistant.BackButtonListener;
import ch.dorlevan.meltemex.app.ui.selfcare.assistant.BackAwareTextListener;
import ch.dorlevan.meltemex.app.ui.selfcare.assistant.EditorActionListener;
import ch.dorlevan.meltemex.app.ui.selfcare.assistant.FocusChangeListener;
import ch.dorlevan.meltemex.app.ui.selfcare.assistant.settings.CalendarFragment;
import ch.dorlevan.meltemex.app.ui.selfcare.assistant.settings.TrafficThresholdFragment;

import ch.dorlevan.meltemex.app.SectionActivity;
import ch.dorlevan.meltemex.app.ui.selfcare.datausage.util.BackAwareEditText;
import ch.dorlevan.meltemex.lib.Settings;

import java.util.ArrayList;

import pe.com.claro.qoe.selfcare.R;

public class DataUsageAssistantActivity extends SectionActivity implements CalendarFragment.DayChangeListener {
	
  public Button dataPlanButton;
  public BackAwareEditText dataPlanEditText;
  public RadioButton mbButton;
  public RadioButton gbButton;
  public RadioGroup radioGroup;
  /**
   * Id of the unit button last accepted as selected; onRadioButtonClicked compares the clicked id
   * with it and ignores a click on the unit already in use.
   */
  public int checkedRadioId;
  public DataPlanState dataPlanState = new DataPlanState();
  
  public boolean dataPlanConfigured;
  public TrafficThresholdFragment thresholdFragment;
  
  /**
   * The stored start day until CalendarFragment reports a day through onDayChanged.
   */
  public int dataPlanPeriod;
  
  /**
   * bytes is -1 after readDataPlanInput finds empty text, which applyDefaultIfUnset treats as
   * unset. displayValue is compared with the field text to tell whether the user typed something
   * new.
   */
  public class DataPlanState {
    public long bytes = 0;
    public String displayValue = "empty";
  }
  
  @Override
  public void onDayChanged(int day) {
    dataPlanPeriod = day;
  }
  
  /**
   * Reads the text in the checked unit, falls back to the 2 GiB default when the text is empty,
   * rewrites the field from the stored bytes and hides the keyboard.
   */
  public static void refreshDataPlan(DataUsageAssistantActivity activity) {
    activity.readDataPlanInput(false);
    activity.applyDefaultIfUnset();
    activity.updateDisplayedPlan();
    activity.hideKeyboard(activity);
  }
  
  public final void hideKeyboard(Activity activity) {
    InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    View v = activity.getCurrentFocus();
    if (v != null && imm != null)
      imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
  }
  
  /**
   * With input false, the text is read in the checked unit: 2 with GB checked gives
   * 2*1024*1024*1024 bytes. With input true, the text is read in the other unit, because
   * onRadioButtonClicked calls this after the selection has switched: 2 typed as GB, followed by a
   * switch to MB, also gives 2 GiB. Empty text, or neither button checked, leaves -1.
   */
  public void readDataPlanInput(boolean input) {
    long planBytes = -1;
    if (dataPlanEditText.getText().toString().length() > 0) {
      double planValue = Double.parseDouble(dataPlanEditText.getText().toString());
      if (mbButton.isChecked()) {
        if (input) {
          planValue *= 1024;
        }
        planBytes = (long) (planValue*1024*1024);
      }
      else if (gbButton.isChecked()) {
        if (!input) {
          planValue *= 1024;
        }
        planBytes = (long) (planValue*1024*1024);
      }
    }
    dataPlanState.bytes = planBytes;
  }

  public void updateDisplayedPlan() {
    double planValue = 0;
    
    if (mbButton.isChecked()) {
      // Long division, so the MB value is whole megabytes: 1.5 MiB gives planValue 1. The GB
      // branch divides as doubles and keeps the fraction, so 1.5 GiB gives 1.5.
      planValue = dataPlanState.bytes / 1048576;
    } else if (gbButton.isChecked()) {
      planValue = (double)dataPlanState.bytes / (double)1073741824;
    }
    String displayValue = NxUtils.formatDecimal(planValue);
    dataPlanState.displayValue = displayValue;
    dataPlanEditText.setText(dataPlanState.displayValue);
    
    Fragment fragment = thresholdFragment;
    // The threshold fragment is added by an asynchronous commit in onCreate, so it is updated only
    // once it is attached; the threshold from Settings is cast to int.
    if (fragment != null && fragment.isAdded()) {
      thresholdFragment.updateDisplay(dataPlanState.bytes, (int)Settings.getMobileDataPlanThreshold(this));
    }
  }
  
  public boolean applyDefaultIfUnset() {
    boolean unset = false;
    if (dataPlanState.bytes == -1) {
      // The default plan is 2 GiB, shown as 2 with GB selected. Returning true tells
      // onRadioButtonClicked not to adopt the clicked unit.
      dataPlanState.bytes = 2L*1024*1024*1024;
      dataPlanEditText.setText("2");
      gbButton.setChecked(true);
      highlightUnitButton(R.id.gb_button);
      unset = true;
    }
    return unset;
  }
  
  /**
   * Draws radio_button_shape below the chosen unit and clears it from the other; any other id
   * changes nothing.
   */
  public final void highlightUnitButton(int id) {
    switch (id) {
      case R.id.mb_button: {
        mbButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.radio_button_shape);
        gbButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        break;
      }
      case R.id.gb_button: {
        mbButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        gbButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.radio_button_shape);
        break;
      }
    }
  }
  
  @Override
  public void onBackPressed() {
    hideKeyboard(this);
    super.onBackPressed();
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.app_data_usage_assistant);
    
    setupToolbar(R.string.my_data_usage_assistant, false);
    
    dataPlanConfigured = Settings.getDataPlanConfigured(this);
    
    dataPlanButton = (Button) findViewById(R.id.data_plan_button);
    mbButton = (RadioButton) findViewById(R.id.mb_button);
    gbButton = (RadioButton) findViewById(R.id.gb_button);
    radioGroup = (RadioGroup) findViewById(R.id.radio_group);
    checkedRadioId = radioGroup.getCheckedRadioButtonId();
    
    Toolbar toolbar = (Toolbar) findViewById(R.id.Toolbar);
    toolbar.setNavigationOnClickListener(new BackButtonListener(this));
    
    dataPlanEditText = (BackAwareEditText) findViewById(R.id.edit_data_plan);
    dataPlanEditText.setBackPressedListener(new BackAwareTextListener(this));
    dataPlanEditText.setOnEditorActionListener(new EditorActionListener(this));
    dataPlanEditText.setOnFocusChangeListener(new FocusChangeListener(this));
    
    // Calendar
    FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction fc = fm.beginTransaction();
    CalendarFragment cal = new CalendarFragment();
    ArrayList<CalendarFragment.DayChangeListener> listeners = new ArrayList<CalendarFragment.DayChangeListener>();
    listeners.add(this);
    cal.dayChangeListeners = listeners;
    fc.replace(R.id.CalendarContainer, cal, null);
    fc.commit();
    
    // Threshold
    thresholdFragment = new TrafficThresholdFragment();
    FragmentManager fmgr = getSupportFragmentManager();
    FragmentTransaction fctr = fmgr.beginTransaction();
    fctr.add(R.id.ThresholdContainer, thresholdFragment);
    fctr.commit();

    // read data plan
	long planBytes = Settings.getMobileDataPlan(this);
    
	boolean gb = false;
	// Chooses the unit by size. exp is floor(log base 1024 of bytes), so 500 MiB gives exp 2 and
	// prefix M, which selects MB, while 2 GiB gives exp 3 and prefix G, which selects GB. Values
	// under 1024, including negative ones, stay in MB.
	if (planBytes >= 1024) {
	  int exp = (int) (Math.log(planBytes) / Math.log(1024));
	  String prefix = "";
	  prefix += "kMGTPE".charAt(exp-1);
	  if (prefix.contains("K") || prefix.contains("M")) {
	    gb = false;
	  } else if (prefix.contains("G") || prefix.contains("T") || prefix.contains("P") || prefix.contains("E")) {
	    gb = true;
	  }
	}
	
    double planValue = 0.0;
    if (gb) {
      planValue = (double)planBytes / (double)1073741824;
      gbButton.setChecked(true);
      highlightUnitButton(R.id.gb_button);
      checkedRadioId = radioGroup.getCheckedRadioButtonId();
    } else {
      planValue = planBytes / 1048576;
      mbButton.setChecked(true);
      highlightUnitButton(R.id.mb_button);
      checkedRadioId = radioGroup.getCheckedRadioButtonId();
    }
    
    // init data plan variables
    dataPlanState.bytes = planBytes;
    dataPlanPeriod = Settings.getMobileDataPlanStartDay(this);
    String displayValue = NxUtils.formatDecimal(planValue);
    dataPlanState.displayValue = displayValue;
    dataPlanEditText.setText(dataPlanState.displayValue);

    // update button text
    dataPlanButton.setText(dataPlanConfigured ? getText(R.string.upgrade_data_plan) : getText(R.string.start_data_plan));
  }
  
  public void onRadioButtonClicked(View view) {
    int id = view.getId();
    if (checkedRadioId == id) return;
    String text = dataPlanEditText.getText().toString();
    // The text is read again only when it differs from what was last displayed, meaning the user
    // edited it. Otherwise the stored bytes stay as they are and are shown in the new unit: 2048
    // MiB becomes planValue 2 after a switch to GB.
    if (!text.isEmpty() && !text.equals(dataPlanState.displayValue)) {
      readDataPlanInput(true);      
    }
    boolean unsetApplied = applyDefaultIfUnset();
    if (!unsetApplied) {
      checkedRadioId = id;
      highlightUnitButton(id);
    }
    updateDisplayedPlan();
  }
  
  public void onStartClicked(View view) {
    // Stores the plan bytes with the chosen start day, plus a daily plan of bytes/31 by long
    // division: 31 GiB gives 1 GiB per day.
    Settings.setMobileDataPlan(dataPlanState.bytes, dataPlanPeriod, this);
    Settings.setDayMobileDataPlan(dataPlanState.bytes/31, this);
    CommonUtils.trackEvent("Data usage assistant", "Data plan started");
    // RESULT_OK is the result DataUsageActivity waits for on request code 1 before it reloads plan
    // usage.
    setResult(RESULT_OK, new Intent());
    finish();
  }
  
}
