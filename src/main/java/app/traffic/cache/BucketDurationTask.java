package app.traffic.cache;

import android.app.usage.NetworkStats;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.RemoteException;

/**
 * Finds the platform's NetworkStats bucket length from the first bucket seen in the last 7 days.
 * The result is cached for 24 hours.
 */
public class BucketDurationTask implements Runnable {

	public final NetworkStatsCache cache;
	public final String packageName;

	public BucketDurationTask(NetworkStatsCache cache, String packageName){
		this.cache = cache;
		this.packageName = packageName;
	}

	@Override
	public void run() {
		// 7 days ago
		long start = System.currentTimeMillis() - (7 * 24 * 60 * 60 * 1000);
		// when last preference update occurred
		Long lastPrefsUpdateTime;
		// records from wifi and cellular buckets
		NetworkStats ws = null;
		// 7 days is 604,800,000 ms, which still fits in an int.
		NetworkStats cs = null;
		// first bucket found in the past 7 days
		NetworkStats.Bucket bucket;
		boolean success = false;
		bucket = new NetworkStats.Bucket();
		// init SharedPreferences
		this.cache.initPrefs();
		// retrieve last update of networkStats
		lastPrefsUpdateTime = NetworkStatsCache.sharedPrefs.getLong("lastFindBucketDurationTime", Long.MAX_VALUE);
		// if the stored duration is recent enough, avoid querying the buckets again
		if(System.currentTimeMillis() < (lastPrefsUpdateTime + (24 * 60 * 60 * 1000))){   // less than 24 hours from now
			// With no stored time, Long.MAX_VALUE plus one day wraps to a negative number. The
			// check then fails and the buckets are queried.
			synchronized (this.cache.bucketLock){
				this.cache.bucketHours = NetworkStatsCache.sharedPrefs.getInt("lastFindBucketDuration",
						this.cache.bucketHours);
			}
			return;
		}

		try{
			//retrive bucket data
			ws = this.cache.statsManager.queryDetails(ConnectivityManager.TYPE_WIFI, null, start, System.currentTimeMillis());
			if(ws != null && ws.hasNextBucket()){
				ws.getNextBucket(bucket);
				success = true;
			}
		}catch (RemoteException | SecurityException e){
			e.printStackTrace();
		}finally {
			if(ws != null) ws.close();
		}

		// analizzo i dati del bucket corrente cercando prima wifi e poi mobile
		if(!success){
			// Mobile is tried only when wifi gave no bucket.
			try{
				cs = this.cache.statsManager.queryDetails(ConnectivityManager.TYPE_MOBILE, packageName, start, System.currentTimeMillis());
				if(cs != null && cs.hasNextBucket()){
					cs.getNextBucket(bucket);
					success = true;
				}
			}catch (RemoteException | SecurityException e){
				e.printStackTrace();
			}finally {
				if(cs != null) cs.close();
			}
		}

		// store the duration of the bucket found
		if(success){
			SharedPreferences.Editor editor = NetworkStatsCache.sharedPrefs.edit();
			synchronized (this.cache.bucketLock){
				long millisInOneHour = 1000 * 60 * 60;
				long duration = bucket.getEndTimeStamp() - bucket.getStartTimeStamp();
				// The division truncates. For example, 7,200,000 ms gives 2, and 90 minutes gives
				// 1.
				this.cache.bucketHours = (int)(duration / millisInOneHour);
				editor.putInt("lastFindBucketDuration", this.cache.bucketHours);
				// The duration and the time it was found are written together, so the 24-hour
				// reuse check stays consistent.
				editor.putLong("lastFindBucketDurationTime", System.currentTimeMillis());
				// log unusual bucket durations
				if((this.cache.bucketHours > 1) && (24 % this.cache.bucketHours != 0))
					this.cache.core.logManager.defaultTarget.log(String.format("Duration of networkStats bucket is %dh. Having a duration not asserting \"24 %% bucket_duration\" could break traffic data integrity", this.cache.bucketHours));
				else if(this.cache.bucketHours != 2)
					this.cache.core.logManager.defaultTarget.log(String.format("Duration of networkStats bucket is %dh. This is not an issue, but it's fine to know that buckets different than 2h exists", this.cache.bucketHours));
			}
			// The write is synchronous. That is acceptable here because the task runs on the
			// executor thread.
			editor.commit();
		}
	}
}
