/*
 * Holds global configuration flags and picks a numeric user-id method from the running Android API
 * level: 4 from API 29 on, otherwise 0.
 */
package ch.dorlevan.meltemex.core;

import android.os.Build;

public class NxConfig {
    public static boolean useTriggerPreconditions = false;

    public static int GetUserIdMethod()
    {
        if (Build.VERSION.SDK_INT >= 29) // Android 10 and later
            return 4;
        return 0;
    }
}
