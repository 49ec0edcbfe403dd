package ch.dorlevan.meltemex.lib.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.device.WakeLocks;
import app.core.SdkCore;
import app.device.agent.SmsSessionAgent;
import app.device.agent.SmsReceiveTask;

/**
 * Hands incoming SMS to the SMS agent when the SDK is up; otherwise it only starts the service,
 * without passing the intent on.
 */
public class SmsBroadcastReceiver extends BroadcastReceiver {

    public final void startNxService(Context context) {
        Intent intent = new Intent();
        intent.setClassName(context, MelteMexService.class.getName());
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        StringBuilder sb = new StringBuilder();
        sb.append("Broadcast receiver + (");
        sb.append(action != null ? action : " nothing ");
        sb.append(")");
        // The wake lock is taken before dispatch; its tag names the action.
        WakeLocks.acquireCpuWakeLock(context, sb.toString());
        if (action == null) {
            startNxService(context);
        } else if ("android.provider.Telephony.SMS_RECEIVED".equals(action)) {
            try {
                SdkCore instance = SdkCore.instance;
                // Returning here keeps the service from being started a second time once the
                // message is queued.
                if (instance != null) {
                    SmsSessionAgent smsSessionAgent = instance.defaultService.pendingTask;
                    smsSessionAgent.executor.execute(new SmsReceiveTask(smsSessionAgent, intent));
                    return;
                }
                startNxService(context);
            } catch (Exception e) {
            }
        }
    }
}
