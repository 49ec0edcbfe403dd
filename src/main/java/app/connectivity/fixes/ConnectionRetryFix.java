package app.connectivity.fixes;

import android.os.Handler;

import app.core.Preferences;
import app.core.SdkCore;
import ch.dorlevan.meltemex.lib.connectivity.FixListener;
import ch.dorlevan.meltemex.lib.connectivity.impl.Fix;

public class ConnectionRetryFix extends Fix
{
	public ConnectionRetryFix(FixListener listener, Handler handler)
	{
		super(listener, handler);
	}


	@Override
	public boolean executeFix()
	{
		SdkCore sdk = SdkCore.instance;

		/*  If there's no instance yet, don't do anything.  */

		if (sdk == null)
		{
			// Reports true even with no instance, unlike the settings fixes, which return false
			// here.
			return true;
		}

		/*  Run the pending retry, if there is one: a log upload waiting out its back-off is sent
		    on the next tick.  */

		if (Preferences.getPassiveRetryIndex() > 0)
		{
			sdk.defaultService.gpsSink.lastLogSendTime = 0;
		}

		return true;
	}


	@Override
	public void cancel()
	{
		/* Nothing to cancel */
	}
}
