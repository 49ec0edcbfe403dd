package ch.dorlevan.meltemex.app.ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;

import app.events.FeedbackType;
import app.events.UserFeedbackEvent;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.feedback.map.FeedbackMapFragment;
import app.core.SdkCore;
import app.device.agent.ServerSyncStandInTest;
import app.heatmap.tile.HeatMapTileProvider;
import app.map.fragment.ReportMapFragment;
import app.persistence.EntityDefinition;
import app.map.overlay.item.UserFeedbackItem;
import app.call.model.CallDirection;
import app.call.model.CallStatus;
import app.call.model.RetainabilityStatus;

import ch.dorlevan.meltemex.app.MelteMexApp;
import ch.dorlevan.meltemex.app.ui.feedback.FeedbackActivity;
import ch.dorlevan.meltemex.app.ui.feedback.FeedbackMapPinDetailActivity;
import ch.dorlevan.meltemex.core.persistence.entities.DayCallResults;
import ch.dorlevan.meltemex.core.persistence.entities.FeedbackReport;
import ch.dorlevan.meltemex.lib.Types;
import ch.dorlevan.meltemex.lib.reports.CallReport;
import ch.dorlevan.meltemex.lib.MelteMex;
import ch.dorlevan.meltemex.lib.reports.UserFeedbackReport;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Tile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.gms.common.ShadowGoogleApiAvailability;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
public class MapActivityTest {

    @Before
    public void playServicesPresent() {
        ((ShadowGoogleApiAvailability) Shadow.extract(GoogleApiAvailability.getInstance())).setIsGooglePlayServicesAvailable(0);
    }

    @After
    public void release() {
        MelteMex.instance = null;
        SdkCore.instance = null;
    }

    /** Puts the feedback reports on the map as the report load does, and taps where they are. */
    private static boolean tapOnFeedback(ReportMapFragment reports, int count) {
        EntityDefinition<FeedbackReport> rows = new EntityDefinition<>(FeedbackReport.class);
        FeedbackReport stored = (FeedbackReport) rows.newEntity(new Object[rows.columnIndexes.size()]);
        stored.setLatitude(46.5);
        stored.setLongitude(6.6);
        stored.setTimestamp("1000");
        stored.setFeedbackEvent(FeedbackType.DropCall);
        stored.setFeedbackType(UserFeedbackEvent.CallType.Voice);
        for (int i = 0; i < count; i++)
            reports.clusterManager.addItem(new UserFeedbackItem("", "", new UserFeedbackReport(stored)));
        reports.clusterManager.cluster();
        return reports.googleMap.tap(new LatLng(46.5, 6.6));
    }

    /** Opens the map as the app does once it is initialized, with the location permission granted. */
    private static MapActivity openMap() {
        MelteMexApp app = (MelteMexApp) RuntimeEnvironment.getApplication();
        app.initialized.set(true);
        MelteMex.instance = new MelteMex(app);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return map;
    }

    @Test
    public void aTapOnAClusterOpensItsDetail() {
        MapActivity map = openMap();

        assertTrue(tapOnFeedback(map.mapFragment.mapFragment, 2));
        Intent detail = Shadows.shadowOf(map).getNextStartedActivity();
        assertEquals(MapDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(2, detail.getParcelableArrayListExtra("feedback_list").size());
        assertEquals(0, detail.getParcelableArrayListExtra("call_list").size());
    }

    @Test
    public void aClosedMapNoLongerListensForReports() {
        MapActivity map = openMap();
        ReportMapFragment reports = map.mapFragment.mapFragment;
        reports.reloadReports(true, false, false);
        reports.reloadReports(false, true, false);
        map.getSupportFragmentManager().beginTransaction().remove(map.mapFragment).commitNow();
        assertFalse(MelteMex.instance.reportNotifier.listeners.contains(reports.reportHandler));
    }

    /** Opens the feedback screen on its map page, as the app does once it is initialized. */
    private static FeedbackActivity openFeedbackMap() {
        MelteMexApp app = (MelteMexApp) RuntimeEnvironment.getApplication();
        app.initialized.set(true);
        MelteMex.instance = new MelteMex(app);
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        feedback.viewPager.setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        return feedback;
    }

    @Test
    public void aTapOnAFeedbackPinOpensItsFeedback() {
        FeedbackActivity feedback = openFeedbackMap();
        for (Fragment page : feedback.getSupportFragmentManager().getFragments())
            if (page instanceof FeedbackMapFragment)
                assertTrue(tapOnFeedback(((FeedbackMapFragment) page).mapFragment, 1));

        Intent pin = Shadows.shadowOf(feedback).getNextStartedActivity();
        assertEquals(FeedbackMapPinDetailActivity.class.getName(), pin.getComponent().getClassName());
        assertEquals(1, pin.getParcelableArrayListExtra("feedback_item").size());
    }

    @Test
    public void aFeedbackMapWhoseViewIsMadeAgainStillOpensItsPins() {
        FeedbackActivity feedback = openFeedbackMap();
        FragmentManager pages = feedback.getSupportFragmentManager();
        for (Fragment page : pages.getFragments())
            if (page instanceof FeedbackMapFragment) {
                // as a pager does with a page that leaves its window and comes back
                pages.beginTransaction().detach(page).commitNow();
                pages.beginTransaction().attach(page).commitNow();
                assertTrue(tapOnFeedback(((FeedbackMapFragment) page).mapFragment, 1));
            }
        assertEquals(FeedbackMapPinDetailActivity.class.getName(),
                Shadows.shadowOf(feedback).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLocationFixOfTheDeviceDrawsTheServersCoverageOnTheMap() throws Exception {
        ServerSyncStandInTest standIn = new ServerSyncStandInTest();
        standIn.register();
        MapActivity map = openMap();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-12.046);
        fix.setLongitude(-77.043);
        Shadows.shadowOf(map.getSystemService(LocationManager.class)).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        map.mapFragment.fab4g.button.performClick();

        // The tile under the fix at the zoom (15) that the fix moved the camera to: downloaded, then drawn.
        HeatMapTileProvider tiles = MelteMex.instance.overlays.values().iterator().next().tileProvider;
        assertNull(tiles.getTile(9371, 17488, 15));
        Tile tile = null;
        for (int i = 0; i < 100 && (tile = tiles.getTile(9371, 17488, 15)) == null; i++) {
            Thread.sleep(50);
        }
        assertNotNull(tile);
        assertTrue(standIn.server.answered().toString().contains("/coverage/"));
        standIn.stop();
    }

    @Test
    public void aFailedCallOfTheDetailListIsReadBackFromItsIntent() {
        EntityDefinition<DayCallResults> rows = new EntityDefinition<>(DayCallResults.class);
        DayCallResults call = (DayCallResults) rows.newEntity(new Object[rows.columnIndexes.size()]);
        call.setRoaming(false);
        call.setDirection(CallDirection.Moc);
        call.setAccessStatus(CallStatus.Fail);
        call.setRetStatus(RetainabilityStatus.Ok);
        call.setLatitude(46.5);
        call.setLongitude(6.6);
        Intent detail = new Intent().putParcelableArrayListExtra("call_list", new ArrayList<>(Collections.singletonList(new CallReport(call))));

        Parcel parcel = Parcel.obtain();
        detail.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        received.setExtrasClassLoader(CallReport.class.getClassLoader());
        CallReport report = (CallReport) received.getParcelableArrayListExtra("call_list").get(0);
        assertEquals(46.5, report.latitude, 0);
        assertEquals(6.6, report.longitude, 0);
    }

    @Test
    public void aReleasedOverlayLeavesTheMapAndIsDrawnOnceWhenChosenAgain() throws Exception {
        ServerSyncStandInTest standIn = new ServerSyncStandInTest();
        standIn.register();
        MapActivity map = openMap();
        ReportMapFragment reports = map.mapFragment.mapFragment;
        reports.dataReady = true;

        map.mapFragment.applyOverlay(Types.OverlayType.Global4g);
        map.mapFragment.applyOverlay(null);
        map.mapFragment.applyOverlay(Types.OverlayType.Global4g);

        Field drawn = GoogleMap.class.getDeclaredField("mTileOverlays");
        drawn.setAccessible(true);
        assertEquals(1, ((List<?>) drawn.get(reports.googleMap)).size());
        standIn.stop();
    }
}
