package ch.dorlevan.meltemex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.wall.WallFragment;
import ch.dorlevan.meltemex.lib.service.MelteMexService;
import ch.dorlevan.meltemex.wall.report.CardItem;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.gms.common.ShadowGoogleApiAvailability;

import pe.com.claro.qoe.selfcare.R;
import server.StandInServer;

import java.io.File;
import java.time.Duration;
import java.util.List;

/**
 * The start: the app in its host (Robolectric), as a first-time user on a device with a SIM and Play services opens
 * it from its launcher, with the server stand-in of stubs/server as its end point. Not a test; run with the README's
 * start command. Seconds to keep the service ticking: -Dstart.seconds (60).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
public class StartApp {

    private final Application app = RuntimeEnvironment.getApplication();
    private Activity screen;
    private int requestsShown;
    private long lastStep = System.currentTimeMillis();

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start(0, new File("stubs/server/data"));
        String base = "http://127.0.0.1:" + server.port();
        System.out.println("stand-in: " + base);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
                .putString("serverEndPoint", base + "/esb");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));

        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setSimOperator("71610");
        shadowOf(telephony).setSimCountryIso("pe");
        shadowOf(telephony).setNetworkOperator("71610");
        shadowOf(telephony).setNetworkOperatorName("Operator");
        shadowOf(telephony).setDeviceId("356938035643809");
        shadowOf(telephony).setImei("356938035643809");
        shadowOf(telephony).setSubscriberId("716100123456789");
        ((ShadowGoogleApiAvailability) Shadow.extract(GoogleApiAvailability.getInstance()))
                .setIsGooglePlayServicesAvailable(ConnectionResult.SUCCESS);

        open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashActivity.class));
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 60);
        while (System.currentTimeMillis() < end) {
            step(server);
        }
        System.out.println("client id in the drawer: " + ((TextView) screen.findViewById(R.id.client_id)).getText());
        for (Fragment fragment : ((FragmentActivity) screen).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof WallFragment) {
                for (CardItem card : ((WallFragment) fragment).cardAdapter.cards) {
                    System.out.println("card on the wall: " + (card.getType() != null ? card.getType() : card.getClass().getSimpleName()));
                }
            }
        }
        step(server);
        server.stop();
    }

    private void open(Intent intent) {
        screen = Robolectric.buildActivity(classOf(intent), intent).setup().get();
        System.out.println("screen: " + screen.getClass().getSimpleName());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The host's part: the device clock moved by the real time that passed, the screens and the service that the app
     * starts, the user's taps and grants.
     */
    private void step(StandInServer server) throws InterruptedException {
        Thread.sleep(100);
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - lastStep));
        lastStep = now;
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null && MelteMexService.class.getName().equals(service.getComponent().getClassName())) {
            Robolectric.buildService(MelteMexService.class, service).create().startCommand(0, 1);
            System.out.println("service: MelteMexService");
        }
        Intent next = shadowOf(screen).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(app).getNextStartedActivity();
        }
        if (next != null && next.getComponent() != null) {
            open(next);
        } else if (screen instanceof Wizard) {
            screen.findViewById(R.id.wizard_button).performClick();
        } else if (screen instanceof PermissionsActivity && screen.findViewById(R.id.permission_ok_button).isEnabled()) {
            screen.findViewById(R.id.permission_ok_button).performClick();
            String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
            shadowOf(app).grantPermissions(asked);
            int[] granted = new int[asked.length];
            java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            screen.onRequestPermissionsResult(0, asked, granted);
        }
        List<String> answered = server.answered();
        for (; requestsShown < answered.size(); requestsShown++) {
            System.out.println("stand-in answered: " + answered.get(requestsShown));
        }
    }
}
