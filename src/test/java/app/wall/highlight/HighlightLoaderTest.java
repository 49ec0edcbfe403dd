package app.wall.highlight;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Looper;
import android.view.View;

import app.core.SdkCore;

import ch.dorlevan.meltemex.app.wall.highlights.HighlightBase;
import ch.dorlevan.meltemex.app.wall.highlights.dataconsumed.DataConsumedView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import pe.com.claro.qoe.selfcare.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HighlightLoaderTest {

    @Test
    public void theLoadResultReachesTheHighlightOnTheMainThreadAndFreesThePermit() {
        Application context = RuntimeEnvironment.getApplication();
        SdkCore.instance = null;
        DataConsumedView view = new DataConsumedView(context, null);
        int permits = HighlightBase.loadSemaphore.availablePermits();

        new HighlightLoader(view).run();
        assertEquals(permits - 1, HighlightBase.loadSemaphore.availablePermits());
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertEquals(context.getString(R.string.persistent_data_plan_description_not_configured), view.text.getText().toString());
        assertEquals(View.GONE, view.progress.getVisibility());
        assertEquals(permits, HighlightBase.loadSemaphore.availablePermits());
    }
}
