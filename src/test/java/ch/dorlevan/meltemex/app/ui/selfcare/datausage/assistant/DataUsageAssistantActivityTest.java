package ch.dorlevan.meltemex.app.ui.selfcare.datausage.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;

import app.core.Preferences;
import app.core.SdkCore;

import ch.dorlevan.meltemex.app.MelteMexApp;
import ch.dorlevan.meltemex.lib.MelteMex;
import ch.dorlevan.meltemex.lib.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pe.com.claro.qoe.selfcare.R;

@RunWith(RobolectricTestRunner.class)
public class DataUsageAssistantActivityTest {

    /** The assistant opens on an initialized app, as from My data usage. */
    @Before
    public void initialize() {
        MelteMexApp app = (MelteMexApp) RuntimeEnvironment.getApplication();
        app.initialized.set(true);
        MelteMex.instance = new MelteMex(app);
    }

    @After
    public void release() {
        MelteMex.instance = null;
        SdkCore.instance = null;
        Preferences.prefs = null;
    }

    @Test
    public void startStoresThePlanTypedIn() {
        DataUsageAssistantActivity assistant = Robolectric.buildActivity(DataUsageAssistantActivity.class).setup().get();
        assistant.dataPlanEditText.setText("3");
        assistant.findViewById(R.id.mb_button).performClick();
        assistant.findViewById(R.id.data_plan_button).performClick();

        assertEquals(3L * 1024 * 1024 * 1024, Settings.getMobileDataPlan(assistant));
        assertTrue(Settings.getDataPlanConfigured(assistant));
        assertTrue(assistant.isFinishing());
    }

    @Test
    public void startWithAnEmptyAmountStoresTheDefaultPlan() {
        DataUsageAssistantActivity assistant = Robolectric.buildActivity(DataUsageAssistantActivity.class).setup().get();
        assistant.dataPlanEditText.setText("");
        assistant.dataPlanEditText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assistant.findViewById(R.id.data_plan_button).performClick();

        assertEquals("2", assistant.dataPlanEditText.getText().toString());
        assertEquals(2L * 1024 * 1024 * 1024, Settings.getMobileDataPlan(assistant));
        assertTrue(Settings.getDataPlanConfigured(assistant));
    }

    @Test
    public void startKeepsTheStoredDayWhenTheAmountChanges() {
        Settings.setMobileDataPlan(500L * 1024 * 1024, 20, RuntimeEnvironment.getApplication());
        DataUsageAssistantActivity assistant = Robolectric.buildActivity(DataUsageAssistantActivity.class).setup().get();
        assistant.dataPlanEditText.setText("3");
        assistant.findViewById(R.id.gb_button).performClick();
        assistant.findViewById(R.id.data_plan_button).performClick();

        assertEquals(20, Settings.getMobileDataPlanStartDay(assistant));
    }
}
