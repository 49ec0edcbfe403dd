/*
 * Keeps a list of installed package names, filled from the package manager at construction and
 * then kept current through package added and removed callbacks; the scheduler checks it for
 * installed killers.
 */
package app.killers;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import ch.dorlevan.meltemex.core.subscribers.PackageEventsSubscriber;

import java.util.ArrayList;
import java.util.List;

public class InstalledAppsTracker implements PackageEventsSubscriber.Listener {
    public Context context;
    public List<String> packageNames;
    public InstalledAppsTracker(Context context) {
        packageNames = new ArrayList<>();
        this.context = context;
        List<ApplicationInfo> packages = context.getPackageManager().getInstalledApplications(0);
        if (!packages.isEmpty()) {
            for (ApplicationInfo appInfo : packages) {
                if (appInfo.packageName != null)
                    packageNames.add(appInfo.packageName);
            }
        }
    }

    @Override
    public void onAdded(String packageName) {
        // Added without a duplicate check; onRemoved drops only the first matching entry.
        packageNames.add(packageName);
    }

    @Override
    public void onRemoved(String packageName) {
        if(packageNames.contains(packageName))
            packageNames.remove(packageName);
    }

    @Override
    public void onUpdated(String packageName) {}
}
