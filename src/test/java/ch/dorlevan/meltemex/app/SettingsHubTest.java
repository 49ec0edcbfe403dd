package ch.dorlevan.meltemex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.core.AppFlavor;
import app.core.Preferences;
import app.core.SdkCore;
import app.monitor.WallManager;
import app.storage.CardDatabase;

import androidx.fragment.app.FragmentActivity;

import ch.dorlevan.meltemex.app.ui.cards.ShowCardsFragment;
import ch.dorlevan.meltemex.app.ui.settings.CardSettingsActivity;
import ch.dorlevan.meltemex.app.ui.settings.GeneralSettingsActivity;
import ch.dorlevan.meltemex.app.ui.settings.SettingsActivity;
import ch.dorlevan.meltemex.app.ui.settings.settingWidget.SettingOptionCheckbox;
import ch.dorlevan.meltemex.app.wizard.LegalActivity;
import ch.dorlevan.meltemex.lib.MelteMex;
import ch.dorlevan.meltemex.lib.service.MelteMexService;
import ch.dorlevan.meltemex.lib.service.MelteMexServiceTest;
import ch.dorlevan.meltemex.wall.persistence.logic.card.MainDBLogic;
import ch.dorlevan.meltemex.wall.logic.CardCategory;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import pe.com.claro.qoe.selfcare.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsHubTest {

    @Test
    public void hubOpensEachSettingsScreen() {
        ((MelteMexApp) RuntimeEnvironment.getApplication()).initialized.set(true);
        SettingsActivity hub = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = hub.findViewById(R.id.settings_list);
        assertEquals(8, list.getAdapter().getCount());
        list.performItemClick(null, 2, 2);
        Intent next = Shadows.shadowOf(hub).getNextStartedActivity();
        assertEquals("ch.dorlevan.meltemex.app.ui.settings.CardSettingsActivity", next.getComponent().getClassName());
        assertEquals(CardCategory.Data, next.getSerializableExtra("CARD_CATEGORY"));
        Shadows.shadowOf(hub).clickMenuItem(android.R.id.home);
        assertTrue(hub.isFinishing());

        LegalActivity legal = Robolectric.buildActivity(LegalActivity.class).setup().get();
        assertTrue(((android.widget.TextView) legal.findViewById(R.id.legal_text)).getText().length() > 0);
    }

    /** The app once initialized, with the wall on its card database. */
    private static MelteMexApp openWall() {
        MelteMexApp app = (MelteMexApp) RuntimeEnvironment.getApplication();
        app.initialized.set(true);
        MelteMex.instance = new MelteMex(app);
        Preferences.prefs = null;
        WallManager.instance = new WallManager(SdkCore.createInstance(app, AppFlavor.MelteMexPassive), "");
        CardDatabase cardDatabase = new CardDatabase(app);
        cardDatabase.open("MelteMexWall.sqlite", 6005002);
        WallManager.instance.database = new MainDBLogic(cardDatabase.cards, cardDatabase.cardTypes);
        return app;
    }

    @Test
    public void cardSettingsRowsShowTheirTypeNames() throws Exception {
        MelteMexApp app = openWall();
        CardSettingsActivity cards = Robolectric.buildActivity(CardSettingsActivity.class,
                new Intent().putExtra("CARD_CATEGORY", CardCategory.Device)).setup().get();
        LinearLayout rows = cards.findViewById(R.id.list_view_cards);
        for (int i = 0; i < 50 && rows.getChildCount() == 0; i++) {
            Thread.sleep(100);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(app.getString(R.string.StringName_BatteryDrainage),
                ((SettingOptionCheckbox) rows.getChildAt(0)).titleView.getText().toString());
    }

    @Test
    public void aCardListRecreatedByTheSystemKeepsItsCategory() {
        openWall();
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        host.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, ShowCardsFragment.newInstance(CardCategory.SpeedTest)).commitNow();
        host.recreate();
        ShowCardsFragment restored = (ShowCardsFragment) host.get().getSupportFragmentManager().getFragments().get(0);
        assertEquals(CardCategory.SpeedTest, restored.category);
    }

    @Test
    public void aPullFromTheDebugPanelThatBringsNothingLeavesTheMainDatabaseOpen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("NxSettingsPrefs", 0).edit().putInt("debug_log_level", 0).commit();
        Preferences.prefs = null;
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ServiceController<MelteMexService> service = MelteMexServiceTest.startService();
        ((MelteMexApp) app).initialized.set(true);
        MelteMex.instance = new MelteMex((MelteMexApp) app);
        GeneralSettingsActivity settings = Robolectric.buildActivity(GeneralSettingsActivity.class).setup().get();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ArrayList<View> pull = new ArrayList<>();
        settings.findViewById(R.id.DebugPanel).findViewsWithText(pull, "Pull databases from SD", View.FIND_VIEWS_WITH_TEXT);
        ((View) pull.get(0).getParent()).performClick();
        assertNotNull(SdkCore.instance.database.database);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        service.destroy();
    }

    @After
    public void releaseHub() {
        WallManager.instance = null;
        SdkCore.instance = null;
        Preferences.prefs = null;
        MelteMex.instance = null;
    }
}
