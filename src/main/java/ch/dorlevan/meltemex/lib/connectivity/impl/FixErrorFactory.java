/*
 * Maps a connectivity test error to the Fix subclass that handles it, passing the listener and
 * handler straight to that fix's constructor.
 */
package ch.dorlevan.meltemex.lib.connectivity.impl;

import android.os.Handler;

import app.connectivity.fixes.AirplaneModeFix;
import app.connectivity.fixes.GeneralSettingsFix;
import app.connectivity.fixes.WirelessSettingsFix;
import app.connectivity.fixes.WifiSettingsFix;
import app.connectivity.fixes.WifiSettingsAltFix;

import ch.dorlevan.meltemex.lib.Types;
import ch.dorlevan.meltemex.lib.connectivity.FixListener;

public class FixErrorFactory {

    // Picks the fix by the ordinal of the error; errors without a fix yield null.
    public static Fix createFixForError(Types.ConnectivityTestError connectivityTestError, FixListener fixListener, Handler handler) {
        Fix fix = null;
        // The match is on ordinal(), so reordering or inserting constants in
        // Types.ConnectivityTestError changes which error gets which fix; for example ordinal 12
        // gets GeneralSettingsFix and ordinal 2 gets null.
        switch (connectivityTestError.ordinal()) {
            case 7:
                fix = new AirplaneModeFix(fixListener, handler);
                break;
            case 1:
                fix = new WifiSettingsFix(fixListener, handler);
                break;
            case 3:
                fix = new WifiSettingsAltFix(fixListener, handler);
                break;
            case 8:
                fix = new WirelessSettingsFix(fixListener, handler);
                break;
            case 12:
                fix = new GeneralSettingsFix(fixListener, handler);
                break;
        }
        return fix;
    }

}
