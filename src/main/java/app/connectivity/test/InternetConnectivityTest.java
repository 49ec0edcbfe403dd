/*
 * Checks internet reachability and cellular state for a data-transfer task. start registers a
 * cache listener that copies the first three cache buckets into pending and then sets ready. run
 * announces the task and fetches a public page over HTTPS. It then awaits ready and inspects those
 * three buckets for data technology and PDP drop or fail events, and looks up an IP address for
 * the configured bearer. Errors collect in a set, so repeats collapse, and the results plus the IP
 * address go out in one task-end message.
 */
package app.connectivity.test;

import android.os.Bundle;

import sync.BlockingValue;
import app.analytics.CommonUtils;
import app.core.SdkCore;
import app.connectivity.ConnectivityError;
import app.connectivity.ConnectivityTest;
import app.connectivity.ConnectivityWarning;
import app.connectivity.TestKind;
import app.events.PdpEvent;
import app.events.PdpEventType;
import app.call.model.BearerType;
import app.call.model.DataTechnology;
import app.traffic.stats.TrafficTracker;

import ch.dorlevan.meltemex.core.subscribers.CacheSubscriber;
import ch.dorlevan.meltemex.core.subscribers.ConnectivityTestSubscriber;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public class InternetConnectivityTest implements ConnectivityTest
{
    public SdkCore config = SdkCore.instance;
    public InternetCacheListener publishListener = new InternetCacheListener();
    /**
     * Set to true by the listener once pending holds three buckets; run reads pending only after
     * awaiting it.
     */
    public BlockingValue<Boolean> ready = new BlockingValue<Boolean>();
    /**
     * Guarded by this instance's lock and never holds more than three entries, all added by
     * InternetCacheListener.
     */
    public LinkedList<TrafficTracker.Bucket> pending = new LinkedList<TrafficTracker.Bucket>();
      
    public HashSet<ConnectivityWarning> warnings = new HashSet<ConnectivityWarning>();
    public HashSet<ConnectivityError> errors = new HashSet<ConnectivityError>();
    /**
     * Last IP address read in run; it stays null until a Mobile or Wifi lookup runs and is sent
     * under IP_KEY.
     */
    public String ipAddress = null;
    /**
     * Selects which IP lookup run performs; any value other than Mobile or Wifi, including null,
     * yields ErrorNoConnectivity.
     */
    public BearerType networkType;
    
    @Override
    public List<ConnectivityError> getErrors()
    {
        // Returns a new list built from the set, so callers cannot change the test's errors.
        return new LinkedList<ConnectivityError>(errors);
    }

    @Override
    public void start()
    {
        config.subscribers.cacheSubscriber.addListener(publishListener);
    }
    
    @Override
    public void setNetworkType(BearerType networkType) {
        this.networkType = networkType;
    }

    @Override
    public void stop()
    {
        config.subscribers.cacheSubscriber.removeListener(publishListener);
    }

    @Override
    public void run() throws InterruptedException
    {
    	ConnectivityError NoIpAllocated = ConnectivityError.ErrorNoIpAllocated;
        TestKind type = TestKind.DataTransfer;
        // Sent before any network work, so the start is announced even when the fetch fails.
        config.subscribers.connectivitySubscriber.dispatchMessageWithTask(ConnectivityTestSubscriber.Message.MSG_TASK_START, type);
       
        try
        {
            // A failure building the URL or opening the connection reaches the outer catch and
            // adds no error; only failures from here on add ErrorDataTransfer.
            URL url = new URL("https://www.google.com");
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            try
            {
            	// Timeouts are set before getInputStream, which is where HttpURLConnection
            	// actually connects.
            	urlConnection.setConnectTimeout(20000); //20sec timeout
            	urlConnection.setReadTimeout(20000); //20sec timeout
            	InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
            	
            	// read the whole response
            	CommonUtils.readStream(inputStream);
            	inputStream.close();
            }
            catch (Exception e)
            {
            	e.printStackTrace();
            	errors.add(ConnectivityError.ErrorDataTransfer);	
            }
            finally
            {
				// disconnect runs whether or not reading succeeded, and any exception it throws is
				// ignored.
				try {
					urlConnection.disconnect(); //releases local resources
				} catch(Exception e) {
				}
            }
        }
        catch (Exception e)
        {
        }

        // After this, pending is expected to hold three buckets, so the get(0..2) calls below stay
        // in range.
        ready.awaitValue();
        Bundle bundle = new Bundle(); 
        
        boolean isCellularInformationbAvailable = false;

        // One bucket whose accuracy or traffic class is not None is enough; for example, class
        // pairs (None, None), (None, X), (None, None) give true.
        for (int i = 0; i < 3; i++)
        {
            TrafficTracker.Bucket b;

            // Locks the same object the listener synchronizes on.
            synchronized (this)
            {
                b = pending.get(i);
            }

            isCellularInformationbAvailable =
                    isCellularInformationbAvailable || (
                            b.stable.accuracyClass != DataTechnology.None ||
                            b.stable.trafficClass != DataTechnology.None
                            );
        }

        if(isCellularInformationbAvailable == false) {
        	ConnectivityError NoDataTechnologyDetected =ConnectivityError.ErrorNoDataTechnologyDetected;
        	errors.add(NoDataTechnologyDetected);
        }
        
        // Second pass over the same three buckets. The IP check below runs once per bucket, but it
        // adds at most one entry because errors is a set.
        for (int i = 0; i < 3; i++)
        {
            TrafficTracker.Bucket b;

            synchronized (this)
            {
                b = pending.get(i);
            }

            if (b.statusEvents != null)
            {
                for (int e = 0; e < b.statusEvents.size(); e++)
                {
            	 // Every status event is cast to PdpEvent; event types other than Drop and Fail
            	 // add nothing.
            	 PdpEvent pdpEvent = (PdpEvent) b.statusEvents.get(e).event;
            			        	 
                	PdpEventType eventType = pdpEvent.type;
                    if (eventType == PdpEventType.Drop)
                    {
                        ConnectivityError PdpDrop = ConnectivityError.ErrorPdpDrop;
                        errors.add(PdpDrop);
                    }
                    else if (eventType == PdpEventType.Fail)
                    {
                        ConnectivityError PdpFail = ConnectivityError.ErrorPdpFail;
                        errors.add(PdpFail);
                    }
                }
            }

            if (this.networkType == BearerType.Mobile)
            {
                // The address comes from the connectivity monitor, not the bucket; a null or empty
                // string counts as not allocated.
                ipAddress = config.environment.connectivityMonitor.ipAddress;

                if (ipAddress == null || ipAddress.equals(""))
                {
                    errors.add(NoIpAllocated);
                }
            }
            else if (networkType == BearerType.Wifi)
            {
                ipAddress = config.environment.connectivityMonitor.getWifiIpAddress();

                if (ipAddress == null || ipAddress.equals(""))
                {
                    errors.add(NoIpAllocated);
                }
            }
            else
            {
                ConnectivityError ErrorNoConnectivity = ConnectivityError.ErrorNoConnectivity;
                errors.add(ErrorNoConnectivity);
            }
        }

        // Only the address from the last iteration is sent, and it is null for bearers other than
        // Mobile and Wifi.
        bundle.putString("IP_KEY", ipAddress);
        
        // Both lists are fresh copies of the sets.
        config.subscribers.connectivitySubscriber.dispatchMessageWithResults(
                ConnectivityTestSubscriber.Message.MSG_TASK_END,
                type,
                new LinkedList<ConnectivityWarning>(warnings),
                new LinkedList<ConnectivityError>(errors), bundle);

    }

    /**
     * Adds a new Bucket built from each update until three are held, then ignores all later
     * updates.
     */
    public class InternetCacheListener implements CacheSubscriber.Listener
    {
        @Override
        public void onCacheUpdated(TrafficTracker.Bucket newBucket)
        {
            synchronized (InternetConnectivityTest.this)
            {
                if (pending.size() < 3)
                {
                    pending.add(new TrafficTracker.Bucket(newBucket));

                    // Sets ready exactly when the third bucket is added; the size < 3 guard stops
                    // any further adds or signals.
                    if (pending.size() >= 3)
                    {
                        ready.setValue(true);
                    }
                }
            }
        }
    }
}
