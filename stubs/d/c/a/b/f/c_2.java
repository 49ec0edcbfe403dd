package d.c.a.b.f;

import android.content.Context;
import com.google.android.gms.common.GoogleApiAvailability;

/** Shim for the shrunk name of com.google.android.gms.common.GoogleApiAvailability. */
public class c_2 {

    public static final int c = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;
    public static final c_2 d_4 = new c_2();

    public int c(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }
}
