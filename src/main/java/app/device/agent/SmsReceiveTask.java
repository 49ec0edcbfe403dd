/*
 * Processes one SMS broadcast Intent. Without SMS permission it only logs. Otherwise it holds the
 * agent's partial wake lock and checks the license. If the intent yields matching messages, it
 * opens a session when none is open and saves the messages into it. Exceptions are logged, and the
 * finally block releases the wake lock.
 */
package app.device.agent;

import android.content.Intent;
import android.telephony.SmsMessage;

import app.device.PermissionChecker;
import app.meltemex.util.NxUtils;

import java.util.ArrayList;

public class SmsReceiveTask implements Runnable
{
    public final SmsSessionAgent agent;
    public final Intent intent;

    public SmsReceiveTask(SmsSessionAgent agent, Intent intent)
    {
        this.agent = agent;
        this.intent = intent;
    }

    @Override
    public void run()
    {
        if (!PermissionChecker.hasSmsPermission(agent.nxState.context))
        {
            agent.logMessage("Sms received but SMS permission has not been granted to process it");
        }
        else
        {
            try
            {
                // Acquired inside the try so the finally below pairs it with one release;
                // closeSession acquires and releases the same lock.
                this.agent.wakeLock.acquire();
                agent.logMessage("Acquire CPU " + this.agent.wakeLock.toString());

                if (SmsSessionAgent.isLicensed(agent))
                {
                    ArrayList<SmsMessage> nxSmsMessages = NxUtils.extractNxSmsMessages(intent);

                    // An empty list from NxUtils means nothing is opened or saved for this intent.
                    if(!nxSmsMessages.isEmpty())
                    {
                        // Holding sessionLock makes the null check and openSession one step, so
                        // two receive tasks running at once cannot both open a session.
                        synchronized (agent.sessionLock)
                        {
                            // this does the session opening tasks
                            if (agent.session == null)
                            {
                                SmsSessionAgent.openSession(agent);
                            }
                        }
                        // Runs outside sessionLock and reads agent.session and agent.daos at this
                        // moment. If openSession failed, session is still null and saveIncomingSms
                        // catches and logs the resulting exception itself.
                        SmsSessionAgent.saveIncomingSms(agent, nxSmsMessages, agent.daos, agent.session); //saves sms
                    }
                }
            }
            catch(Exception ex)
            {
                agent.logError("Exception processing SmsB session.", ex);
            }
            finally
            {
                this.agent.wakeLock.release();
                agent.logMessage("Release CPU " + this.agent.wakeLock.toString());
            }
        }
    }
}
