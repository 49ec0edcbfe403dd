package app.speedtest.comparison;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pe.com.claro.qoe.selfcare.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ComparisonFragmentTest {

    @Test
    public void listsARatedRowForEachTaskOfTheMeasuredSpeeds() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        FrameLayout container = new FrameLayout(activity);
        container.setId(View.generateViewId());
        activity.setContentView(container);

        ComparisonFragment fragment = new ComparisonFragment();
        fragment.downloadSpeed = 150000;
        fragment.messagingSpeed = 1200;
        activity.getSupportFragmentManager().beginTransaction().add(container.getId(), fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = fragment.getListView();
        assertEquals(9, list.getAdapter().getCount());

        // messaging first (1200 ms gives 3), then the download rows: photos at 150000 give 3 too
        View photos = list.getAdapter().getView(1, null, list);
        assertEquals(activity.getString(R.string.comparison_download_photos),
                ((TextView) photos.findViewById(R.id.Title)).getText().toString());
        int filled = ContextCompat.getColor(activity, R.color.primary);
        int empty = ContextCompat.getColor(activity, R.color.background);
        int[] bars = {R.id.Rating1, R.id.Rating2, R.id.Rating3, R.id.Rating4, R.id.Rating5};
        for (int i = 0; i < bars.length; i++) {
            ColorDrawable bar = (ColorDrawable) photos.findViewById(bars[i]).getBackground();
            assertEquals(i < 3 ? filled : empty, bar.getColor());
        }
        assertEquals(3, fragment.rows.get(0).rating);
    }
}
