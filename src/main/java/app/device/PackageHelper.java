/*
 * Resolves Android uids and package names into display names, labels, icons, version strings and
 * package info by wrapping PackageManager. Each lookup first checks the static knownPackages table
 * of pseudo packages, so system uids and the negative tethering uids get fixed names and icons
 * without asking the platform. Calls that reach PackageManager catch RuntimeException, fetch a new
 * manager from the context for later calls, and return null or a fallback for the current call.
 * Packages that are not found are logged once each through missingPackages, which getIcon,
 * getNameForUid and getPackageInfo share.
 */
package app.device;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import app.analytics.CommonUtils;
import app.call.model.AppTraffic;
import app.core.SdkCore;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PackageHelper {

    public SdkCore app;
    /**
     * This field is not final because any method replaces it from app.context when a call on it
     * throws a RuntimeException; every method reads the current value.
     */
    public PackageManager packageManager;

    public PackageHelper(SdkCore app) {
        this.app = app;
        this.packageManager = app.context.getPackageManager();
    }

    // Packages already reported as missing, so each is logged only once
    public Set<String> missingPackages = new HashSet<>();


    /**
     * Returns true when any signature of this app equals, as a char string, any signature of the
     * "android" package. Any failure is logged and gives false.
     */
    public boolean isSignedByAndroid() {
        try {
            PackageManager pm = app.context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(app.context.getPackageName(), PackageManager.GET_SIGNATURES);
            PackageInfo androidPak = pm.getPackageInfo("android", PackageManager.GET_SIGNATURES);

            for (Signature appSignature : packageInfo.signatures) {
                for (Signature android : androidPak.signatures) {
                    if (appSignature.toCharsString().equals(android.toCharsString())) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            app.logManager.defaultTarget.logError(e);
        }
        return false;
    };


    public String[] getPackagesForUid(int uid) {
        String packages[] = null;
        // A known pseudo uid gives a one-element array holding its pseudo package name, for
        // example uid 1013 gives {"mediaserver"}, and PackageManager is not asked.
        AppTraffic p = knownPackages.get(uid);
        if (p != null) {
            packages = new String[1];
            packages[0] = p.packageName;
        }
        else {
            try {
                packages = packageManager.getPackagesForUid(uid);
            }
            catch (RuntimeException e) {
                // The array stays null here, and PackageManager itself can also return null, so
                // callers must handle a null result.
                packageManager = app.context.getPackageManager();
            }
        }
        return packages;
    }

    public String getVersionName(String packageName, int uid) {
        String version = null;
        if (packageName != null) {
            // Pseudo package names from knownPackages and uids of another Android user are skipped
            // and give null. Any exception from the lookup is swallowed and also leaves null.
            if (!packageName.equals("system") && !packageName.equals("mediaserver") && !packageName.equals("vpn") && isCurrentUser(uid)) {
                try {
                    PackageInfo pInfo = getPackageInfo(packageName);
                    if (pInfo != null) {
                        version = pInfo.versionName;
                    }
                }
                catch (Exception e) {
                }
            }
        }
        return version;
    }

    /**
     * Returns the default activity icon when the uid has no packages, maps to several packages, or
     * belongs to another user. Otherwise it returns the app's own icon, shrunk or drawn into a
     * bitmap below.
     */
    public Drawable getIcon(int uid, int dpi) {
        String packages[] = null;
        Drawable icon = null;
        try {
            packages = packageManager.getPackagesForUid(uid);
        }
        catch (RuntimeException e) {
            packageManager = app.context.getPackageManager();
        }
        if (packages != null && packages.length > 0) {
            if (packages.length > 1) {
                try {
                    icon = packageManager.getDefaultActivityIcon();
                }
                catch (RuntimeException e) {
                    packageManager = app.context.getPackageManager();
                }
            } else if (!isCurrentUser(uid)) {
                icon = packageManager.getDefaultActivityIcon();
            }
            else {
                String packageName = packages[0];
                boolean known = false;
                // Pseudo packages reuse the icon stored in their AppTraffic entry, matched by
                // package name rather than by uid.
                for (Map.Entry<Integer, AppTraffic> entry : knownPackages.entrySet()) {
                    Integer key = entry.getKey();
                    AppTraffic value = entry.getValue();
                    if (value.packageName.equals(packageName)) {
                        icon = value.icon;
                        known = true;
                        break;
                    }
                }
                if (!known) {
                    try {
                        icon = packageManager.getApplicationIcon(packageName);
                    } catch (RuntimeException e) {
                        packageManager = app.context.getPackageManager();
                    } catch (PackageManager.NameNotFoundException e) {
                        if(!missingPackages.contains(packageName)) {
                            app.logManager.defaultTarget.log("PackageHelper.getIconForPackage: NameNotFoundException: " + packageName);
                            missingPackages.add(packageName);
                        }
                    }
                }
                // A failed lookup leaves icon null, which falls through to the default activity
                // icon in the last branch.
                if (icon != null && icon instanceof BitmapDrawable)
                {
                    Bitmap bitmap = ((BitmapDrawable)icon).getBitmap();
                    int iconWidth = bitmap.getWidth();
                    int iconHeight = bitmap.getHeight();

                    // Scale oversized icons down to the launcher icon size of the given density
                    try
                    {
                        // Only the four listed densities scale. For example, dpi 240 with a
                        // 192x192 icon gives 72x72, a 64x64 icon is kept, and dpi 480 is never
                        // scaled. The target is always square, so a 200x100 icon at dpi 160
                        // becomes 48x48.
                        switch (dpi)
                        {
                            case 120:
                                if (iconWidth > 36 || iconHeight > 36) {
                                    bitmap = Bitmap.createScaledBitmap(bitmap, 36, 36, true);
                                    icon = new BitmapDrawable(bitmap);
                                }
                                break;
                            case 160:
                                if (iconWidth > 48 || iconHeight > 48) {
                                    bitmap = Bitmap.createScaledBitmap(bitmap, 48, 48, true);
                                    icon = new BitmapDrawable(bitmap);
                                }
                                break;
                            case 240:
                                if (iconWidth > 72 || iconHeight > 72) {
                                    bitmap = Bitmap.createScaledBitmap(bitmap, 72, 72, true);
                                    icon = new BitmapDrawable(bitmap);
                                }
                                break;
                            case 320:
                                if (iconWidth > 96 || iconHeight > 96) {
                                    bitmap = Bitmap.createScaledBitmap(bitmap, 96, 96, true);
                                    icon = new BitmapDrawable(bitmap);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    catch (IllegalArgumentException e) {
                        // When scaling fails, the unscaled icon is still returned; the log records
                        // its original size.
                        app.logManager.defaultTarget.log(CommonUtils.formatUs("Original bitmap was: %dx%d", iconWidth, iconHeight));
                        app.logManager.defaultTarget.logError(e);
                    }

                } else if (icon != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(),
                            icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    icon.draw(canvas);
                    icon = new BitmapDrawable(bitmap);
                } else {
                    try {
                        icon = packageManager.getDefaultActivityIcon();
                    }
                    catch (RuntimeException e) {
                        packageManager = app.context.getPackageManager();
                    }
                }
            }
        }
        else {
            icon = packageManager.getDefaultActivityIcon();
        }
        return icon;
    }

    /**
     * Uses flags 0, so no extra metadata is requested. Returns null if the manager throws.
     */
    public List<ApplicationInfo> getInstalledApplications() {
        List<ApplicationInfo> installedApplications = null;
        try {
            installedApplications = packageManager.getInstalledApplications(0);
        }
        catch (RuntimeException e) {
            packageManager = app.context.getPackageManager();
        }
        return installedApplications;
    }

    /**
     * Resolution order: the pseudo name from knownPackages, then the label loaded from
     * ApplicationInfo. A null label gives an empty string, and a failed lookup gives the package
     * name itself.
     */
    public String getLabel(String packageName) {
        for (Map.Entry<Integer, AppTraffic> entry : knownPackages.entrySet()) {
            Integer key = entry.getKey();
            AppTraffic value = entry.getValue();
            if (value.packageName.equals(packageName)) {
                return value.appName;
            }
        }
        String label = packageName;
        try {
            ApplicationInfo ai = packageManager.getApplicationInfo(packageName, 0);
            CharSequence cs = ai.loadLabel(packageManager);
            if (cs != null) {
                label = cs.toString();
            }
            else {
                label = "";
            }
        }
        catch (RuntimeException e) {
            packageManager = app.context.getPackageManager();
        }
        catch (Exception e) {
            // unknown package: fall back to the package name
        }
        return label;
    }

    /**
     * Known uids return their fixed name, and a null package list gives null. A single package
     * gives its label. For several packages sharing the uid, the first shared-user label found
     * wins, else the last package in array order with a non-zero icon id, else "Shared UID " plus
     * the uid, for example "Shared UID 10057".
     */
    public String getNameForUid(int uid) {
        AppTraffic at = knownPackages.get(uid);
        if (at != null) {
            return at.appName;
        }

        String[] packages = getPackagesForUid(uid);
        if (packages == null) {
            return null;
        }
        int numPackages = packages.length;
        String[] labels = new String[numPackages];
        for (int i = 0; i < numPackages; i++) {
            labels[i] = getLabel(packages[i]);
        }
        if (numPackages == 1) {
            return labels[0];
        }
        String sharedUserName = null;
        for (String packageName : packages) {
            PackageInfo packageInfo = getPackageInfo(packageName);
            if (packageInfo != null) {
                // A sharedUserLabel of 0 means the package declares no shared-user label resource,
                // so no text is looked up.
                int nameId = packageInfo.sharedUserLabel;
                if (nameId != 0) {
                    try {
                        CharSequence text = packageManager.getText(packageName, nameId, packageInfo.applicationInfo);
                        if (text != null && sharedUserName == null) {
                            sharedUserName = text.toString();
                            if (sharedUserName != null)
                                break;
                        }
                    }
                    catch (RuntimeException e) {
                        packageManager = app.context.getPackageManager();
                    }
                }
            }
        }
        if (sharedUserName == null) {
            // The loop does not break, so when several packages have icons the last one's name
            // wins.
            for (String packageName : packages) {
                try {
                    // a package without its own icon has icon id 0 and is shown with the default one
                    if (packageManager.getApplicationInfo(packageName, 0).icon != 0) {
                        sharedUserName = packageName;
                    }
                }
                catch (RuntimeException e) {
                    packageManager = app.context.getPackageManager();
                }
                catch (PackageManager.NameNotFoundException e) {
                    if(!missingPackages.contains(packageName)) {
                        app.logManager.defaultTarget.log("PackageHelper.getNameForUid: NameNotFoundException: " + packageName);
                        missingPackages.add(packageName);
                    }
                }
            }
            if (sharedUserName == null) {
                sharedUserName = "Shared UID " + Integer.toString(uid);
            }
        }
        return sharedUserName;
    }

    /**
     * Like getPackagesForUid, but returns only the first name, or null when the uid resolves to
     * none or the manager throws.
     */
    public String getPackageNameForUid(int uid) {
        String packageNames[] = null;
        AppTraffic p = knownPackages.get(uid);
        if (p != null) {
            return p.packageName;
        }
        else {
            try {
                packageNames = packageManager.getPackagesForUid(uid);
            }
            catch (RuntimeException e) {
                packageManager = app.context.getPackageManager();
            }
            if (packageNames != null && packageNames.length > 0) {
                return packageNames[0];
            }
            else {
                return null;
            }
        }
    }

    public PackageInfo getPackageInfo(String packageName) {
        // packageName must not be null. An all-digit name such as "1013" returns null without any
        // lookup.
        if(packageName.matches("\\d+")) {
            return null;
        }
        else {
            PackageInfo packageInfo = null;
            for (Map.Entry<Integer, AppTraffic> entry : knownPackages.entrySet()) {
                Integer key = entry.getKey();
                AppTraffic value = entry.getValue();
                if (value.packageName.equals(packageName)) {
                    // A known pseudo package gets a built PackageInfo carrying only its name and
                    // version name; versionCode and both install times are 0.
                    packageInfo = new PackageInfo();
                    packageInfo.packageName = value.packageName;
                    packageInfo.versionCode = 0;
                    packageInfo.versionName = value.versionName;
                    packageInfo.firstInstallTime = 0;
                    packageInfo.lastUpdateTime = 0;
                    break;
                }
            }
            if (packageInfo == null) {
                try {
                    // GET_GIDS asks the platform to include the package's group ids.
                    packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_GIDS);
                } catch (RuntimeException e) {
                    packageManager = app.context.getPackageManager();
                } catch (PackageManager.NameNotFoundException e) {
                    // A missing "mediaserver" package is never logged.
                    if (!packageName.equals("mediaserver")) {
                        if(!missingPackages.contains(packageName)) {
                            app.logManager.defaultTarget.log("PackageHelper.getPackageInfo: NameNotFoundException: " + packageName);
                            missingPackages.add(packageName);
                        }
                    }
                }
            }
            return packageInfo;
        }
    }

    public AppTraffic getKnownPackage(int uid) {
        return knownPackages.get(uid);
    }

    /**
     * Returns the uid of a known pseudo package first, else the uid from ApplicationInfo, or -1
     * when the package is not found or the manager throws.
     */
    public int getUidForPackage(String packageName) {
        for (Map.Entry<Integer, AppTraffic> entry : knownPackages.entrySet()) {
            Integer key = entry.getKey();
            AppTraffic value = entry.getValue();
            if (value.packageName.equals(packageName)) {
                return key;
            }
        }
        int uid;
        try {
            ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
            uid = info.uid;
        }
        catch (RuntimeException | PackageManager.NameNotFoundException e) {
            uid = -1;
        }
        return uid;
    }

    // uid / 100000 is the Android user id the uid belongs to
    public final boolean isCurrentUser(int uid) {
        return (uid / 100000) == android.os.Process.myUserHandle().hashCode();
    }

    /**
     * True only for -5, -6 and -7, the tethering entries of knownPackages. The int argument is
     * boxed, so List.contains matches the boxed values.
     */
    public boolean isTetheringUid(int uid) {
        List list = new LinkedList(Arrays.asList(-5, -6, -7));
        return list.contains(uid);
    }

    // Pseudo packages for system uids and the negative tethering uids
    public static HashMap<Integer, AppTraffic> knownPackages = new HashMap<Integer, AppTraffic>() {{
        // The table is static and mutable and shared by every PackageHelper. Its package names are
        // what getLabel, getIcon, getPackageInfo and getUidForPackage match against.
        put(0, new AppTraffic(0, "System", "system"));
        put(1000, new AppTraffic(1000, "Android OS", "android"));
        put(1013, new AppTraffic(1013, "Media server", "mediaserver"));
        put(1016, new AppTraffic(1016, "VPN services", "vpn"));
        put(-5, new AppTraffic(-5, "Wifi Tethering & portable hotspot", "tethering.wifi"));
        put(-6, new AppTraffic(-6, "Bluetooth Tethering & portable hotspot", "tethering.bt"));
        put(-7, new AppTraffic(-7, "USB Tethering & portable hotspot", "tethering.usb"));
    }};

}
