/*
 * Maps a connectivity test warning to the Fix subclass that handles it; warnings without a fix
 * yield null, so callers must check the result before calling execute.
 */
package ch.dorlevan.meltemex.lib.connectivity.impl;

import android.os.Handler;

import app.connectivity.fixes.ApnSettingsFix;
import app.connectivity.fixes.DataRoamingSettingsFix;
import app.connectivity.fixes.NetworkOperatorSettingsFix;
import app.connectivity.fixes.ConnectionRetryFix;
import app.connectivity.fixes.WirelessSettingsAltFix;
import app.connectivity.fixes.TetherSettingsFix;

import ch.dorlevan.meltemex.lib.Types;
import ch.dorlevan.meltemex.lib.connectivity.FixListener;

public class FixWarningFactory {

    // Picks the fix by the ordinal of the warning; warnings without a fix yield null.
    public static Fix createFixForWarning(Types.ConnectivityTestWarning connectivityTestWarning, FixListener fixListener, Handler handler) {
        Fix fix = null;
        // Keyed on ordinal(), so the order of the Types.ConnectivityTestWarning constants decides
        // the mapping; ordinals 0, 2 and 3 and any above 9 leave fix null.
        switch (connectivityTestWarning.ordinal()) {
            case 1:
                fix = new NetworkOperatorSettingsFix(fixListener, handler);
                break;
            case 4:
                fix = new ApnSettingsFix(fixListener, handler);
                break;
            // Ordinals 5 and 6 fall through to the same DataRoamingSettingsFix.
            case 5:
            case 6:
                fix = new DataRoamingSettingsFix(fixListener, handler);
                break;
            case 7:
                fix = new WirelessSettingsAltFix(fixListener, handler);
                break;
            case 8:
                fix = new TetherSettingsFix(fixListener, handler);
                break;
            case 9:
                fix = new ConnectionRetryFix(fixListener, handler);
                break;
        }
        return fix;
    }

}
