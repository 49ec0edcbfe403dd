/*
 * Opens the system location settings screen through the given fragment when a view is clicked. Any
 * exception from starting it, such as no activity handling the action, is swallowed, and the click
 * then has no effect.
 */
package feedback.list;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

public class LocationSettingsClickListener implements View.OnClickListener
{
    public final SendFormFragment fragment;

    public LocationSettingsClickListener(SendFormFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onClick(final View v)
    {
        try
        {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            fragment.startActivity(intent);
        }
        catch (Exception e)
        {
            //ignore
        }

    }
}
