/*
 * Opens the main system settings screen directly on the calling thread. It returns true once
 * startActivity has been called and false when no SdkCore instance exists. Unlike the
 * handler-based settings fixes, it waits on no completion value.
 */
package app.connectivity.fixes;

import android.content.Intent;
import android.os.Handler;
import android.provider.Settings;

import app.core.SdkCore;
import ch.dorlevan.meltemex.lib.connectivity.FixListener;
import ch.dorlevan.meltemex.lib.connectivity.impl.Fix;

public class GeneralSettingsFix extends Fix
{
	public GeneralSettingsFix(FixListener listener, Handler handler)
	{
		super(listener, handler);
	}


	@Override
	public boolean executeFix()
	{
		SdkCore sdk = SdkCore.instance;
		if (sdk == null)
		{
			return false;
		}

		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_SETTINGS);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		sdk.context.startActivity(intent);
		return true;
	}


	@Override
	public void cancel()
	{

	}
}
