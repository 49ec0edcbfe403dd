/*
 * Builds a list with one row per package name from getAppKillers() that is installed on the
 * device. Each row shows the app's icon, its label, a system marker for system apps, and a
 * configure button that opens DorteTorDetailActivity with the package, label and version name as
 * extras. Packages the PackageManager can't resolve are skipped. If no row was added, the
 * uninstalled notice is shown instead.
 */
package app.dortetor.ui;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.resources.DrawableTextResolver;

import ch.dorlevan.meltemex.app.ui.taskKillers.DorteTorDetailActivity;
import ch.dorlevan.meltemex.lib.MelteMex;

import pe.com.claro.qoe.selfcare.R;

public class DorteTorListFragment extends Fragment{

    public static final int baseIndex = 0;
    /**
     * Set in onCreateView and read again later by each row's click listener to look up the label.
     */
    public PackageManager packageManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        View rootView = inflater.inflate(R.layout.task_killers_list_fragment, container, false);
        LinearLayout taskKillersListView = (LinearLayout) rootView.findViewById(R.id.task_killers_list);
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Becomes true once any row is added. It stays false when the package list is empty or
        // when every package is missing.
        boolean killerIsPresent = false;

        packageManager = getActivity().getApplicationContext().getPackageManager();
        final Resources res = this.getResources();

        for(final String appPackage : MelteMex.sharedInstance().getWallAPI().getAppKillers()) {
            try {
                // Throws NameNotFoundException when the package isn't installed, which jumps to
                // the catch and skips this row entirely.
                final ApplicationInfo appInfo = packageManager.getApplicationInfo(appPackage, 0);
                // Inflated without a parent, so the row gets its layout params only when addView
                // attaches it further down.
                View row = getActivity().getLayoutInflater().inflate(R.layout.task_killers_list_row, null);

                //Image
                ImageView icon = (ImageView) row.findViewById(R.id.killer_icon);
                icon.setImageDrawable(DrawableTextResolver.getAppIcon(packageManager, res, appInfo.packageName, metrics.densityDpi));

                TextView killerName = (TextView) row.findViewById(R.id.task_killer_name);
                // Falls back to the raw package name when the PackageManager returns no label.
                String appName = appInfo.packageName;
                CharSequence packageLabel = packageManager.getApplicationLabel(appInfo);
                if (packageLabel != null) {
                    appName = packageLabel.toString();
                }
                killerName.setText(appName);

                // A non-zero result of the bit test means the app is installed in the system
                // image, and only then is the system marker made visible.
                boolean isSystemApp = ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
                if (isSystemApp) {
                    TextView systemText = (TextView) row.findViewById(R.id.task_killer_system);
                    systemText.setVisibility(View.VISIBLE);
                }

                // Looked up before the row is added, so a failure here also drops the row. It is
                // captured final so the click listener can read versionName.
                final PackageInfo packageInfo = packageManager.getPackageInfo(appInfo.packageName, 0);

                Button button = (Button) row.findViewById(R.id.configure_button);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                       Intent detailIntent = new Intent(getContext(), DorteTorDetailActivity.class);
                       detailIntent.putExtra("package", appInfo.packageName);

                       // Repeats the label lookup at click time instead of reading the row's text
                       // view.
                       String appName = appInfo.packageName;
                       CharSequence packageLabel = packageManager.getApplicationLabel(appInfo);
                       if (packageLabel != null) {
                          appName = packageLabel.toString();
                       }
                       detailIntent.putExtra("appName", appName);
                       detailIntent.putExtra("version", packageInfo.versionName);

                       startActivity(detailIntent);
                    }
                });

                taskKillersListView.addView(row);
                killerIsPresent=true;
            } catch (PackageManager.NameNotFoundException e) {
                //No ha sido encontrado
            }
        }

        // True only when the loop added no row at all.
        if(!killerIsPresent){
            rootView.findViewById(R.id.task_killers_list_uninstalled).setVisibility(View.VISIBLE);
        }
        return rootView;
    }
}
