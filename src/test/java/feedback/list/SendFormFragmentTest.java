package feedback.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.gms.common.ShadowGoogleApiAvailability;

import ch.dorlevan.meltemex.app.ui.feedback.fragments.submit.FeedbackEventItem;
import ch.dorlevan.meltemex.app.ui.widget.DateTimePicker;
import ch.dorlevan.meltemex.lib.Types;

import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Calendar;

import pe.com.claro.qoe.selfcare.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SendFormFragmentTest {

    public static class Host extends FragmentActivity implements SendFormFragment.SendFormListener {
        @Override
        public void onFeedbackSubmitted() {
        }
    }

    @Test
    public void formOpensOnNowAndTakesAPickedTimeOnlyWhenItIsNotInTheFuture() {
        Host activity = Robolectric.setupActivity(Host.class);
        SendFormFragment form = addForm(activity);

        assertEquals(activity.getString(R.string.drop_call),
                ((TextView) form.getView().findViewById(R.id.Title)).getText().toString());
        assertTrue(form.nowOption.isSelected());
        assertTrue(form.hereOption.isSelected());

        DateTimePicker picker = new DateTimePicker(activity);
        Dialog dialog = new Dialog(activity);
        dialog.show();
        DateTimeSetListener setListener = new DateTimeSetListener(form, picker, dialog);

        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, 1);
        picker.datePicker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        long now = form.selectedTime;
        setListener.onClick(null);
        assertEquals(now, (long) form.selectedTime);
        assertTrue(form.nowOption.isSelected());
        assertTrue(dialog.isShowing());

        day.add(Calendar.DAY_OF_YEAR, -2);
        picker.datePicker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        setListener.onClick(null);
        assertEquals(picker.getDateTimeMillis(), (long) form.selectedTime);
        assertTrue(form.calendarOption.isSelected());
        assertFalse(form.nowOption.isSelected());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void resumingTheFormAgainWithGpsOffKeepsASingleGpsDialog() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        addForm(controller.get());

        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();

        int gpsDialogs = 0;
        for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
            if ("gps_dialog_tag".equals(fragment.getTag())) {
                gpsDialogs++;
            }
        }
        assertEquals(1, gpsDialogs);
    }

    @Test
    @Config(shadows = ShadowGoogleApiAvailability.class)
    public void closingThePositionPickerStopsItsLocationUpdates() {
        ((ShadowGoogleApiAvailability) Shadow.extract(GoogleApiAvailability.getInstance())).setIsGooglePlayServicesAvailable(0);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager location = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        SendFormFragment form = addForm(Robolectric.setupActivity(Host.class));

        form.mapOption.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, location.getLocationRequests(LocationManager.GPS_PROVIDER).size());

        DialogFragment picker = (DialogFragment) form.getChildFragmentManager().findFragmentByTag("feedback_map_position_picker_fragment");
        picker.getDialog().findViewById(R.id.Cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, location.getLocationRequests(LocationManager.GPS_PROVIDER).size());
    }

    private static SendFormFragment addForm(Host activity) {
        FrameLayout container = new FrameLayout(activity);
        container.setId(View.generateViewId());
        activity.setContentView(container);

        SendFormFragment form = new SendFormFragment();
        form.feedbackItem = new FeedbackEventItem(Types.UserFeedbackType.DropCall, Types.UserFeedbackCategory.Voice);
        activity.getSupportFragmentManager().beginTransaction().add(container.getId(), form).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return form;
    }
}
