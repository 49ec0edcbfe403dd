package ch.dorlevan.meltemex.app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import pe.com.claro.qoe.selfcare.R;

@RunWith(RobolectricTestRunner.class)
public class UpdateScreenTest {
    @Test
    public void updateActionOpensTheUpdateScreenWithTheNewVersion() {
        Intent available = new Intent("ACTION_UPDATE_AVAILABLE");
        available.putExtra("VERSION_NAME", "2.0");
        available.putExtra("UPDATE_SIZE", 1024 * 1024);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, available).setup().get();
        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), next.getComponent().getClassName());

        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, next).setup().get();
        update.updateViewFromIntent(next);
        assertEquals("2.0", ((TextView) update.findViewById(R.id.NewVersion)).getText().toString());
        assertEquals(update.getString(R.string.download_size_format).replace("%.1f", "1.0"),
                ((TextView) update.findViewById(R.id.StatusText)).getText().toString());
    }

    @Test
    public void installSharesTheDownloadedFileThroughTheProvider() {
        Intent ready = new Intent("ACTION_UPDATE_READY");
        ready.putExtra("UPDATE_FILENAME", "update.apk");
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, ready).setup().get();
        update.updateViewFromIntent(ready);
        update.findViewById(R.id.CancelButton).performClick();
        Intent install = Shadows.shadowOf(update).getNextStartedActivity();
        assertEquals("content://pe.com.claro.qoe.selfcare/files/update.apk", install.getData().toString());
    }
}
