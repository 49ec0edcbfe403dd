package ch.dorlevan.meltemex.app.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WidgetDataConsumedTest {

    static final float GB = 1024f * 1024f * 1024f;

    @Test
    public void thePlanBarShowsTheConsumedShareWhatIsLeftAndTheProjection() {
        Application context = RuntimeEnvironment.getApplication();
        WidgetDataConsumed widget = new WidgetDataConsumed(context, null);

        // 3 of 4 GB used with 20 of 30 days left: 9 GB projected for the period.
        widget.setThresholdData(4 * GB, 3 * GB, 30, 20, 0.75f);
        assertEquals("75%;3 GB of 4 GB;1 GB left;20 days left;Estimated at the end of the period: 9 GB",
                widget.getContentDescription().toString());
        assertTrue(widget.isAboveExpectedUsage());

        widget.setThresholdData(4 * GB, 5 * GB, 30, 1, 0.75f);
        assertEquals("125%;5 GB of 4 GB;1 GB over your plan;1 day left;Estimated at the end of the period: 5.17 GB",
                widget.getContentDescription().toString());

        widget.setThresholdData(4 * GB, 1 * GB, 30, 15, 0.75f);
        assertFalse(widget.isAboveExpectedUsage());
    }
}
