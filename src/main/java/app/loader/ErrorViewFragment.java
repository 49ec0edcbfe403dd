/*
 * Inflates an error view and fills its text with a string resource that names this app, taking the
 * label from the package manager and falling back to "Unknown" when the lookup throws.
 */
package app.loader;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import pe.com.claro.qoe.selfcare.R;

public class ErrorViewFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		
		super.onCreateView(inflater, container, savedInstanceState);
		
		View layout = inflater.inflate(R.layout.map_error_view, container, false);
        TextView t = (TextView) layout.findViewById(R.id.Text);
        Context c = getContext();
        PackageManager p = c.getPackageManager();
        ApplicationInfo a = null;
        try {
            a = p.getApplicationInfo(c.getApplicationInfo().packageName, 0);
        } catch (Exception npe) {
        }
        // A null ApplicationInfo here means the lookup in the try block threw, so the fallback
        // label is used instead.
        String s = (String) (a != null ? p.getApplicationLabel(a) : "Unknown");
        t.setText(getString(R.string.common_google_play_services_update_text, s));
		
		return layout;
	}	
}
