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
    public void launcherOpensTheWizardUntilTheTermsAreAccepted() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MelteMexApp);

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
        Robolectric.buildActivity(PermissionsActivity.class, permissions).setup();
    }
}
