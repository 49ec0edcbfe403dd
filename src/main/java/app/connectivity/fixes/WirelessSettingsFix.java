/*
 * Opens the system wireless-and-networks settings screen. executeFix posts the launch to
 * mHandler's thread, then waits on completion. The runnable sets completion to false after the
 * attempt, whether or not the launch threw. A missing SdkCore instance, or an interrupt during the
 * wait, returns false instead.
 */
package app.connectivity.fixes;

import android.content.Intent;
import android.os.Handler;
import android.provider.Settings;

import app.core.SdkCore;
import sync.BlockingValue;
import ch.dorlevan.meltemex.lib.connectivity.FixListener;
import ch.dorlevan.meltemex.lib.connectivity.impl.Fix;

public class WirelessSettingsFix extends Fix
{

	public BlockingValue<Boolean> completion = new BlockingValue<Boolean>();


	public WirelessSettingsFix(FixListener listener, Handler handler)
	{
		super(listener, handler);
	}


	@Override
	public boolean executeFix()
	{
		final SdkCore sdk = SdkCore.instance;

		/*  If there's no instance yet, don't do anything.  */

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
					Intent intent = new Intent();
					// The new-task flag lets startActivity work from a context that is not an
					// Activity.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setAction(Settings.ACTION_WIRELESS_SETTINGS);
					sdk.context.startActivity(intent);
				}
				catch (Exception e)
				{
					/* there's nothing we can do */
				}

				completion.setValue(false);
			}
		});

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
