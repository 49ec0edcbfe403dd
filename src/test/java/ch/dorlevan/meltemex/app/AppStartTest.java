package ch.dorlevan.meltemex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.core.Preferences;
import app.wall.WallFragment;

import ch.dorlevan.meltemex.lib.service.MelteMexService;
import ch.dorlevan.meltemex.lib.ui.SurveyCollectorActivity;

import com.surveymonkey.surveymonkeyandroidsdk.SMFeedbackFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import pe.com.claro.qoe.selfcare.R;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private ServiceController<MelteMexService> service;

    @After
    public void stopService() {
        if (service != null) service.destroy();
        Preferences.prefs = null;
    }

    /** Opens the main screen with its permissions granted, starts the service that it asks for and waits for the wall's cards. */
    private WallFragment openWall() throws Exception {
        app.core.SdkCore.instance = null;
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.SCHEDULE_EXACT_ALARM);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        service = Robolectric.buildService(MelteMexService.class,
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        Object wall = null;
        for (int i = 0; i < 60 && !(wall instanceof WallFragment && ((WallFragment) wall).recyclerView.getChildCount() > 0); i++) {
            Thread.sleep(250);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            wall = main.getSupportFragmentManager().findFragmentById(R.id.container);
        }
        return (WallFragment) wall;
    }

    @Test
    public void launcherLeadsThroughTheWizardAndPermissionsToTheWall() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MelteMexApp);
        app.core.SdkCore.instance = null;

        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup();

        Intent next = Shadows.shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(Wizard.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());

        Wizard wizard = Robolectric.buildActivity(Wizard.class, next).setup().get();
        assertEquals(4, ((androidx.viewpager.widget.ViewPager) wizard.findViewById(
                pe.com.claro.qoe.selfcare.R.id.wizard_pager)).getAdapter().getCount());

        android.text.Spanned terms = (android.text.Spanned) ((android.widget.TextView) wizard.findViewById(
                pe.com.claro.qoe.selfcare.R.id.terms_and_conditions)).getText();
        assertEquals(2, terms.getSpans(0, terms.length(), app.wizard.link.LinkSpan.class).length);

        wizard.findViewById(pe.com.claro.qoe.selfcare.R.id.wizard_button).performClick();
        Intent again = Shadows.shadowOf(wizard).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), again.getComponent().getClassName());

        SplashActivity second = Robolectric.buildActivity(SplashActivity.class, again).setup().get();
        Intent permissions = Shadows.shadowOf(second).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), permissions.getComponent().getClassName());
        PermissionsActivity grant = Robolectric.buildActivity(PermissionsActivity.class, permissions).setup().get();
        String[] asked = PermissionsActivity.getMissingPermissions(grant);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        grant.onRequestPermissionsResult(0, asked, new int[asked.length]);
        Intent main = Shadows.shadowOf(grant).getNextStartedActivity();
        MainActivity wallScreen = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        Intent service = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        org.robolectric.android.controller.ServiceController<?> running = Robolectric.buildService(
                ch.dorlevan.meltemex.lib.service.MelteMexService.class, service).create().startCommand(0, 1);
        for (int i = 0; i < 40 && !(wallScreen.getSupportFragmentManager().findFragmentById(
                pe.com.claro.qoe.selfcare.R.id.container) instanceof app.wall.WallFragment); i++) {
            Thread.sleep(250);
            org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        }
        assertTrue(wallScreen.getSupportFragmentManager().findFragmentById(
                pe.com.claro.qoe.selfcare.R.id.container) instanceof app.wall.WallFragment);
        running.destroy();
    }

    @Test
    public void theWallIsShownOnReturnWhenTheFirstStartEndsWhilePaused() throws Exception {
        app.core.SdkCore.instance = null;
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.SCHEDULE_EXACT_ALARM);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().pause();
        service = Robolectric.buildService(MelteMexService.class,
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        MelteMexApp app = (MelteMexApp) RuntimeEnvironment.getApplication();
        for (int i = 0; i < 60 && !app.initialized.get(); i++) {
            Thread.sleep(250);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        assertTrue(app.initialized.get());

        main.resume();
        ShadowLooper.idleMainLooper();
        assertTrue(main.get().getSupportFragmentManager().findFragmentById(R.id.container) instanceof WallFragment);
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void theWallShowsItsCardsAtServerDebugLevelZero() throws Exception {
        Preferences.prefs = null;
        Preferences.putInt("debug_log_level", 0, RuntimeEnvironment.getApplication());
        WallFragment wall = openWall();
        assertEquals(wall.cardAdapter.getItemCount(), wall.recyclerView.getChildCount());
    }

    @Test
    public void theWallpaperUpdatePostedBeforeTheWallIsRemovedDoesNotCrash() throws Exception {
        WallFragment wall = openWall();
        ShadowLooper.idleMainLooper();
        wall.onAllCardsDisabledStatus(true);
        assertFalse(Shadows.shadowOf(wall.handler.getLooper()).isIdle());
        wall.getFragmentManager().beginTransaction().remove(wall).commitNow();
        assertFalse(wall.isAdded());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theSurveysLoadFailureOffersRetry() throws Exception {
        WallFragment wall = openWall();
        SurveyCollectorActivity survey = Robolectric.buildActivity(SurveyCollectorActivity.class,
                new Intent().putExtra("cardId", 7).putExtra("surveyHash", "H7")).setup().get();
        WebView page = (WebView) survey.feedbackFragment.getView();
        Shadows.shadowOf(page).getWebViewClient().onReceivedError(page, WebViewClient.ERROR_CONNECT, "refused", page.getUrl());
        ShadowLooper.idleMainLooper();

        TextView retry = wall.getActivity().findViewById(R.id.snackbar_action);
        assertEquals(wall.getString(R.string.survey_connection_error_button), retry.getText().toString());
        assertTrue(retry.isShown());
    }

    @Test
    public void aRecreatedSurveyKeepsItsRestoredPageWhenConnectivityIsAnnounced() {
        ActivityController<SurveyCollectorActivity> survey = Robolectric.buildActivity(SurveyCollectorActivity.class,
                new Intent().putExtra("cardId", 7).putExtra("surveyHash", "H7")).setup().recreate();
        Fragment restored = survey.get().getSupportFragmentManager().findFragmentByTag(SMFeedbackFragment.TAG);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();

        assertNotNull(restored);
        assertSame(restored, survey.get().getSupportFragmentManager().findFragmentById(R.id.survey_container));
    }
}
