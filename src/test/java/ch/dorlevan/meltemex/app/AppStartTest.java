package ch.dorlevan.meltemex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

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
}
