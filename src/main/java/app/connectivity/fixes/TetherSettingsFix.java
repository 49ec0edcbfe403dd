package app.connectivity.fixes;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.provider.Settings;

import app.core.SdkCore;
import sync.BlockingValue;
import ch.dorlevan.meltemex.lib.connectivity.FixListener;
import ch.dorlevan.meltemex.lib.connectivity.impl.Fix;

public class TetherSettingsFix extends Fix
{

	public BlockingValue<Boolean> completion = new BlockingValue<Boolean>();


	public TetherSettingsFix(FixListener listener, Handler handler)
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

		// Both launch attempts run on the handler's thread while executeFix blocks on completion.
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				//TetherSettings is the android OS's default name
				//com.android.settings is the android OS's default name for the pkg settings
				try
				{
					// Targets the tether screen by explicit component; if no such activity exists,
					// startActivity throws and the wireless settings fallback runs instead.
					Intent intent = new Intent(Intent.ACTION_MAIN, null);
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
					ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.TetherSettings");
					intent.setComponent(cn);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					sdk.context.startActivity(intent);
				}
				catch (Exception e)
				{
					/*  If something fails, we can still open the wireless
					 *  settings panel and user do it manually.
					 */

					try
					{
						Intent intent = new Intent();
						intent.setAction(Settings.ACTION_WIRELESS_SETTINGS);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						sdk.context.startActivity(intent);
					}
					catch (Exception ee)
					{
						/* there's nothing we can do */
					}
				}

				// Reached whether the tether screen, the fallback or neither was started; the
				// value is always false.
				completion.setValue(false);
			}
		});

		try
		{
			return completion.awaitValue();
		}
		catch (InterruptedException e)
		{
			// Interrupted while waiting: report false.
			return false;
		}
	}


	@Override
	public void cancel()
	{

	}
}
