/*
 * Opens the system airplane-mode settings screen for the user, and opens the general settings
 * screen instead if that first launch throws. executeFix posts the launch to mHandler's thread,
 * then blocks on completion until the runnable stores false, and returns that result. With no
 * SdkCore instance it returns false at once.
 */
package app.connectivity.fixes;

import android.content.Intent;
import android.os.Handler;
import android.provider.Settings;

import app.core.SdkCore;
import sync.BlockingValue;
import ch.dorlevan.meltemex.lib.connectivity.FixListener;
import ch.dorlevan.meltemex.lib.connectivity.impl.Fix;

public class AirplaneModeFix extends Fix
{
	public BlockingValue<Boolean> completion = new BlockingValue<Boolean>();


	public AirplaneModeFix(FixListener listener, Handler handler)
	{
		super(listener, handler);
	}


	@Override
	public boolean executeFix()
	{
		/*  If there's no instance yet, don't do anything.  */

		final SdkCore sdk = SdkCore.instance;
		if (sdk == null)
		{
			return false;
		}

		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
					// The new-task flag lets startActivity work from a context that is not an
					// Activity.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					sdk.context.startActivity(intent);
				}
				catch (Exception e)
				{
					Intent intent = new Intent("android.settings.SETTINGS");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					sdk.context.startActivity(intent);
				}

				completion.setValue(false);
			}
		});

		/*  Wait until the settings screen has been started on the handler thread.  */

		try
		{
			return completion.awaitValue();
		}
		catch (InterruptedException e)
		{
			return false;
		}
	}



	@Override
	public void cancel()
	{

	}
}
