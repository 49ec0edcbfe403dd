package ch.dorlevan.meltemex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import ch.dorlevan.meltemex.app.ui.settings.SettingsActivity;
import ch.dorlevan.meltemex.app.wizard.LegalActivity;
import ch.dorlevan.meltemex.wall.logic.CardCategory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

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
}
