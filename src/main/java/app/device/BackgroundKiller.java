/*
 * Runnable that asks the system ActivityManager to kill the background processes of one package.
 * It finds the method by reflection: killBackgroundProcesses first, and restartPackage when that
 * is absent. Nothing is thrown to the caller; lookup and invocation failures are printed.
 */
package app.device;

import android.app.ActivityManager;
import android.content.Context;

import app.core.SdkCore;

import java.lang.reflect.Method;

public class BackgroundKiller implements Runnable {
    public final AppRef appRef;
    public final String packageName;

    public BackgroundKiller(AppRef appRef, String packageName) {
        this.appRef = appRef;
        this.packageName = packageName;
    }

    public void run() {
        String appPackageName = this.packageName;
        ActivityManager myActivityManager = ((ActivityManager) SdkCore.instance.context.getSystemService(Context.ACTIVITY_SERVICE));
        Method method = null;
        try {
            // getMethod only finds public methods. If neither name exists, method stays null and
            // run ends without killing anything.
            method = myActivityManager.getClass().getMethod("killBackgroundProcesses", String.class);
        } catch (NoSuchMethodException noKillMethod) {
            // Fall back to the older method
            try {
                method = myActivityManager.getClass().getMethod("restartPackage", String.class);
            } catch (NoSuchMethodException noRestartMethod) {
                noRestartMethod.printStackTrace();
            }
        }
        // An exception raised inside the target, such as a SecurityException when the permission
        // is missing, arrives wrapped in InvocationTargetException and is only printed.
        try {
            if (method != null) {
                method.invoke(myActivityManager, appPackageName);
                System.out.println("kill method  " + method.getName() + " invoked "+appPackageName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
