package app.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import pe.com.claro.qoe.selfcare.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WizardPagerAdapterTest {

    @Test
    public void eachStepBecomesAPageWithItsTitleTextAndImage() {
        Application context = RuntimeEnvironment.getApplication();
        WizardPagerAdapter adapter = new WizardPagerAdapter(context);
        FrameLayout pager = new FrameLayout(context);

        assertEquals(4, adapter.getCount());
        for (int position = 0; position < adapter.getCount(); position++) {
            WizardStep step = WizardStep.values()[position];
            Object page = adapter.instantiateItem(pager, position);

            View view = (View) page;
            assertTrue(adapter.isViewFromObject(view, page));
            assertSame(view, pager.getChildAt(position));
            assertEquals(context.getString(step.titleRes), adapter.getPageTitle(position));
            assertEquals(context.getString(step.textRes),
                    ((TextView) view.findViewById(R.id.wizard_text)).getText().toString());
            assertNotNull(((ImageView) view.findViewById(R.id.wizard_img)).getDrawable());
        }
        assertEquals(context.getString(R.string.wizard_step_1), adapter.getPageTitle(1));

        adapter.destroyItem(pager, 0, pager.getChildAt(0));
        assertEquals(3, pager.getChildCount());
    }
}
