/*
 * Runnable that openSession posts to the main looper when an SMS session opens; running it only
 * takes a labelled CPU wake lock through WakeLocks.
 */
package app.device.agent;

import app.device.WakeLocks;

public class SessionCreateTask implements Runnable
{

    public final SmsSessionAgent agent;

    public SessionCreateTask(SmsSessionAgent agent)
    {
        this.agent = agent;
    }

    @Override
    public void run()
    {
        WakeLocks.acquireCpuWakeLock(agent.nxState.context, "Create sms session");
    }
}
