/*
 * Watches cache updates for a change of bearer type. While state is IDLE, each update stores its
 * connection type in networkCache. In any other state, each update compares its type with the
 * networkCache value. On a mismatch it dispatches a network-condition-changed message carrying the
 * new type and sets running. addTest collects tests into a list under the instance lock.
 */
package app.connectivity;

import sync.BlockingValue;
import app.core.SdkCore;
import app.call.model.BearerType;
import app.traffic.stats.TrafficTracker;

import ch.dorlevan.meltemex.core.subscribers.CacheSubscriber;
import ch.dorlevan.meltemex.core.subscribers.ConnectivityTestSubscriber;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ConnectivityTestMonitor implements CacheSubscriber.Listener
{
    public SdkCore config = SdkCore.instance;
    public List<ConnectivityTest> tests = new LinkedList<ConnectivityTest>();
    public BlockingValue<BearerType> networkCache = new BlockingValue<BearerType>();
    public MonitorState state = MonitorState.IDLE;
    public AtomicBoolean running = new AtomicBoolean(false);

    public synchronized void addTest(ConnectivityTest test)
    {
        tests.add(test);
    }

    @Override
    public void onCacheUpdated(TrafficTracker.Bucket newBucket)
    {
        BearerType bearerType = newBucket.stable.connectionType;

        if (state == MonitorState.IDLE)
        {
            networkCache.setValue(bearerType);
        }
        else
        {
            try
            {
                // Enum values compare by identity, so != is exact; if awaitValue throws
                // InterruptedException, the catch below logs it and nothing is dispatched.
                if (networkCache.awaitValue() != bearerType)
                {
                    config.subscribers.connectivitySubscriber.dispatchMessageWithCondition(ConnectivityTestSubscriber.Message.MSG_ON_NETWORK_CONDITION_STATUS_CHANGED, bearerType);

                    // running is only ever set to true here; nothing in this class clears it.
                    running.set(true);
                }
            }
            catch (InterruptedException e)
            {
                config.logManager.defaultTarget.log("Exception in onCachePublished of Connectivity Test class: " + e);
            }
        }
    }

    public enum MonitorState {
        IDLE,
        RUNNING
    }
}
