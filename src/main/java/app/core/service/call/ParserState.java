package app.core.service.call;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

import app.core.SdkCore;
import ch.dorlevan.meltemex.lib.service.SmsBroadcastReceiver;

/**
 * A broadcast receiver of the passive service's modules with the hub whose context holds it:
 * registered again when the service restarts with the modules it kept, unregistered when the
 * service releases them.
 */
public class ParserState {
    public final SdkCore sdk = SdkCore.instance;
    public BroadcastReceiver receiver = new SmsBroadcastReceiver();
    public IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");

    public void register() {
        if (receiver != null) {
            sdk.context.registerReceiver(receiver, filter);
        }
    }
}
