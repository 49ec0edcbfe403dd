package app.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pe.com.claro.qoe.selfcare.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoadingFragmentTest {

    private FrameLayout container;
    private final AtomicReference<Boolean> delivered = new AtomicReference<>();

    /** Puts a loading fragment in a new activity's container; its task waits for {@code loaded}, then delivers TRUE. */
    private LoadingFragment loadingFragment(final CountDownLatch loaded) {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        container = new FrameLayout(activity);
        container.setId(View.generateViewId());
        activity.setContentView(container);
        return LoadingFragment.newInstance(activity.getSupportFragmentManager(), container,
                new LoadingFragment.LoadingCallback() {
                    @Override
                    public String getMessage() {
                        return "Loading results";
                    }

                    @Override
                    public Boolean doInBackground(Void... params) {
                        try {
                            loaded.await();
                        } catch (InterruptedException e) {
                            return Boolean.FALSE;
                        }
                        return Boolean.TRUE;
                    }

                    @Override
                    public void onPostExecute(Boolean result) {
                        delivered.set(result);
                    }
                });
    }

    /** Runs the main looper until the task has delivered its result, for 5 s at most. */
    private void awaitDelivery() throws InterruptedException {
        for (int i = 0; i < 500 && delivered.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void showsTheMessageInItsContainerRunsTheTaskAndRemovesItself() throws Exception {
        LoadingFragment fragment = loadingFragment(new CountDownLatch(0));

        fragment.startTask();
        awaitDelivery();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Boolean.TRUE, delivered.get());
        assertEquals("Loading results",
                ((TextView) fragment.view.findViewById(R.id.LoadingText)).getText().toString());
        assertNull(fragment.task);
        assertFalse(fragment.isAdded());
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void aViewRebuiltWhileTheTaskRunsLetsTheTaskDeliver() throws Exception {
        CountDownLatch loaded = new CountDownLatch(1);
        LoadingFragment fragment = loadingFragment(loaded);

        fragment.startTask();
        shadowOf(Looper.getMainLooper()).idle();
        fragment.getFragmentManager().beginTransaction().detach(fragment).commitNow();
        fragment.getFragmentManager().beginTransaction().attach(fragment).commitNow();
        loaded.countDown();
        awaitDelivery();

        assertEquals(Boolean.TRUE, delivered.get());
    }
}
