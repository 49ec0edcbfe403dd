package app.traffic.cache;

import android.annotation.TargetApi;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Pair;

import app.call.model.AppTraffic;
import app.call.model.DataTechnology;
import app.call.usage.TrafficHost;
import app.call.usage.cache.TrafficCacheApi;
import app.core.SdkCore;
import app.format.NtpTimeSync;
import app.persistence.cache.CachedRepository;

import ch.dorlevan.meltemex.core.persistence.entities.Client;
import ch.dorlevan.meltemex.core.persistence.entities.KernelProcessTraffic;
import ch.dorlevan.meltemex.core.persistence.entities.ProcessBucketTraffic;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Per-uid traffic cache built from NetworkStatsManager summaries. Each call turns the bucket
 * counters into deltas and adds them to AppTraffic entries in the caller's snapshot map, together
 * with the foreground seconds of the current app.
 */
public class NetworkStatsCache implements TrafficCacheApi {

	public final TrafficHost host;

	public final SdkCore core;
	public final NtpTimeSync clock;

	/**
	 * Holds everything from the last saved bucket end up to now. It is swapped in whole on each
	 * successful cacheTraffic call.
	 */
	public HashMap<Integer, UidTrafficStats> currentCounters; // index is a positive number
	/**
	 * Holds only the bucket that is currently open. accumulate stores it as the baseline for the
	 * next delta.
	 */
	public HashMap<Integer, UidTrafficStats> previousCounters;  // index is a positive number
	/**
	 * A negative value means the end is unknown, so resolveLastBucketEnd reloads it from
	 * SharedPreferences.
	 */
	public Long lastBucketEnd;

	// values below are used to compute if an app is active in foreground or not
	public long lastUpdateTime = 0;   // last time the foreground time of the current app was updated
	/**
	 * -1 means there is no foreground app and no foreground seconds are counted.
	 */
	public int currentUid = -1; // uid of the app that is currently in foreground

	// traffic entries waiting to be stored
	public PendingTraffic pending = new PendingTraffic();
	/**
	 * Stays at 2 until BucketDurationTask reports the real duration. Any read or write must hold
	 * bucketLock, because the task sets this from the executor thread.
	 */
	public int bucketHours = 2;
	/**
	 * A single thread, so BucketDurationTask runs queue up and run one at a time, off the main
	 * thread.
	 */
	public Executor executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override public Thread newThread(Runnable r) { return new Thread(r); }
	});
	public final Object bucketLock = new Object();

	/**
	 * Static and created lazily under prefsLock, so every instance shares one SharedPreferences
	 * object.
	 */
	public static SharedPreferences sharedPrefs;
	public static final Object prefsLock = new Object();
	/**
	 * Set by computeBucketStart on the main thread or by a failed query. cacheTraffic then drops
	 * the whole result.
	 */
	public boolean invalidRequest = false;

	public NetworkStatsManager statsManager;

	// constructor

	@TargetApi(23)
	public NetworkStatsCache(TrafficHost parent) {
		// set variables
		this.core = SdkCore.instance;
		this.clock = NtpTimeSync.getInstance();
		this.host = parent;
		// Foreground time is counted from construction for the app that the ticker holds as
		// foreground.
		this.currentUid = this.core.components.packageHelper.getUidForPackage(core.ticker.current.foregroundProcess);
		this.lastUpdateTime = SystemClock.elapsedRealtime();

		this.statsManager = (NetworkStatsManager)core.context.getSystemService(Context.NETWORK_STATS_SERVICE);

		// enqueue bucketDuration determination task
		String currentPackageName = core.locationProvider.getImsi();
		if(this.executor != null)
			this.executor.execute(new BucketDurationTask(this, currentPackageName));
	}

	// public methods

	@Override
	public void reset() {
		// -1 makes the next resolveLastBucketEnd read SharedPreferences again instead of using the
		// value in memory.
		this.lastBucketEnd = -1L;
	}

	@Override
	public void release() {
		if(this.executor instanceof ExecutorService) ((ExecutorService) this.executor).shutdown();
		this.executor = null;
	}

	@Override
	public void clear() {
		// restart foreground tracking from the ticker's foreground app
		this.currentUid = this.core.components.packageHelper.getUidForPackage(core.ticker.current.foregroundProcess);
		this.lastUpdateTime = SystemClock.elapsedRealtime();
	}

	@Override
	synchronized public void cacheTraffic(DataTechnology.TechnologyGeneration newTechnologyGeneration, String currentForegroundAppId, HashMap<Integer, AppTraffic> currentSnapshot, String currentPackageName) {
		// check for client
		if(core.repositories.clientService.getCurrentClient() == null){
			core.logManager.defaultTarget.log("CacheTraffic: client not ready");
			return;
		}

		// profiling code
		core.profiler.beginEvent("NetworkUsage.CacheTraffic");

		// enqueue bucketDuration determination task
		if(this.executor != null) this.executor.execute(new BucketDurationTask(this, currentPackageName));

		// reset value
		this.invalidRequest = false;
		// build current and past buckets
		Pair<HashMap<Integer, UidTrafficStats>, HashMap<Integer, UidTrafficStats>> stats = this.buildBuckets(currentPackageName);
		// The existing counters are kept on an invalid request, so one failed query does not
		// replace them with partial maps.
		if(this.invalidRequest){
			core.logManager.defaultTarget.log("CacheTraffic invalid request");
			core.profiler.endEvent("NetworkUsage.CacheTraffic");
			return;
		}
		this.currentCounters = stats.first;
		this.previousCounters = stats.second;

		ArrayList<Integer> activeUids = new ArrayList<>();
		// do this to avoid NPE
		if(this.currentCounters != null) for(Integer i : this.currentCounters.keySet()) activeUids.add(i);

		// add currentUid to list of active uids as this one is computed by foreground activity
		if(this.currentUid != -1 && !activeUids.contains(this.currentUid)){
			// The foreground app can have no bucket traffic yet. It is still processed so that its
			// foreground seconds keep growing.
			activeUids.add(this.currentUid);
		}

		for(Integer uid :  activeUids){
			String appName = this.core.components.packageHelper.getNameForUid(uid);
			String packageName = this.host.getPackageName(uid);
			// fall back to the uid
			if(packageName == null) packageName = Integer.toString(uid);
			if(appName == null && packageName != null){
				appName = this.host.lookupName(packageName, uid); // search app name
				if(appName == null || appName.isEmpty()) appName = packageName;   // default to package name if no app name can be found
			}
			// accumulate value
			this.accumulate(uid, packageName, appName, newTechnologyGeneration, currentSnapshot);
		}

		int foregroundUid = -1;
		if(currentForegroundAppId != null) foregroundUid = this.core.components.packageHelper.getUidForPackage(currentForegroundAppId);
		// accumulate has already charged the time to the old app. Restarting the clock here means
		// the new app, or no app, starts counting from now. With no foreground app, the clock
		// restarts on every call.
		if(foregroundUid == -1 || this.currentUid != foregroundUid){
			this.currentUid = foregroundUid;
			this.lastUpdateTime = SystemClock.elapsedRealtime();
		}

		// profiling code
		core.profiler.endEvent("NetworkUsage.CacheTraffic");
	}

	/**
	 * The lookup goes in this order: value in memory, then the entry stored for this client's user
	 * id, then the start of the current aligned bucket. Stored entries have the form
	 * "userId:millis".
	 */
	public final long resolveLastBucketEnd(String pkg){
		// return in-memory persisted value
		if(this.lastBucketEnd != null && this.lastBucketEnd >= 0) return this.lastBucketEnd;
		Client cl = core.repositories.clientService.resolveClient(pkg);
		if(cl == null) return (this.lastBucketEnd != null)? this.lastBucketEnd : -1L;
		String address = cl.getUserId();
		// init SharedPreferences
		this.initPrefs();
		// init value to a default value
		this.lastBucketEnd = -1L;
		Set<String> values = NetworkStatsCache.sharedPrefs.getStringSet("lastBucketEndTimeMap", new HashSet<>());
		for(String value : values){
			String[] tokens = value.split(":");
			// not our block :(
			if(!tokens[0].equals(address)) continue;
			// save value in cache
			try{
				this.lastBucketEnd = Long.parseLong(tokens[1]);
			}catch (NumberFormatException ignored){}
			// stop searching into SharedPreferences
			break;
		}
		// A missing entry or an unparsable number leaves -1, so the current bucket start is used.
		if(this.lastBucketEnd < 0){
			Long bucketEnd = this.computeBucketStart();
			if(bucketEnd != null) this.lastBucketEnd = bucketEnd;
		}
		return this.lastBucketEnd;
	}

	@Override
	public void flushUser(String pkg) {
		Client cl = core.repositories.clientService.resolveClient(pkg);
		if(cl != null){
			String address = cl.getUserId();
			// init prefs
			this.initPrefs();
			// The set from getStringSet must not be modified, so it is copied before the old entry
			// is removed.
			SharedPreferences.Editor prefsEditor = NetworkStatsCache.sharedPrefs.edit();

			// retrieve value from SharedPreferences, if not present use a new HashSet<>()
			Set<String> values = new HashSet<>(NetworkStatsCache.sharedPrefs.getStringSet("lastBucketEndTimeMap", new HashSet<>()));
			boolean modify = true;
			// find old value in SharedPreferences
			for(Iterator<String> iterator = values.iterator(); iterator.hasNext();){
				String v = iterator.next();
				String[] tokens = v.split(":");
				// it's our block
				if(tokens[0].equals(address)){
					Long value = null;
					try{
						// value is unboxed when compared with the long result, so the check is
						// numeric. An equal stored value means nothing is written.
						value = Long.parseLong(tokens[1]);
					}catch (NumberFormatException ignored){}
					// value is already in SharedPreferences
					if((value != null) && (value == this.resolveLastBucketEnd(pkg))) modify = false;
					else iterator.remove();   // remove old value since a new one must be set
					break;   // stop loop
				}
			}
			// this happens:
			// - when old value is not present in SharedPreferences
			// - when the stored value differs from the current one
			if(modify){
				// add new value
				values.add(String.format("%s:%d", address, this.resolveLastBucketEnd(pkg)));
				prefsEditor.putStringSet("lastBucketEndTimeMap", values);
				prefsEditor.apply();
			}
		}

		// write traffics into DB
		boolean isEmpty;   // capsule boolean into variable, this way synchronized is fast & clean
		synchronized (this.pending){ isEmpty = this.pending.entries.isEmpty(); }
		if(!isEmpty){
			synchronized (this.pending) {
				for(PendingTraffic.TrafficEntry entry : this.pending.entries.values()){
					ProcessBucketTraffic p = this.pending.core.defaultService.eventStore.bucketTraffic.newEntity();
					Client currentClient = this.pending.core.repositories.clientService.getCurrentClient();
					if(currentClient == null) return;
					p.setKey(currentClient.getInstallId() + "/0/0");
					p.setUid(0);
					p.setPackageName(this.pending.core.components.packageHelper.getPackageNameForUid(0));
					p.setTimestamp(0L);
					p.setBucketStart(0L);
					throw null;
				}   // for
				// flush cache
				((CachedRepository) this.pending.core.defaultService.eventStore.bucketTraffic).flushCache();
				// clear entries
				this.pending.entries.clear();
			}   // synchronized
		}
	}

	// helpers

	public final void accumulate(int uid, String packageName, String appName, DataTechnology.TechnologyGeneration generation, HashMap<Integer, AppTraffic> snapshot){
		// When the uid has no counters or no traffic, nothing is accumulated, except for the
		// current foreground app.
		AppTraffic storage;
		UidTrafficStats counters = (this.currentCounters != null)? this.currentCounters.get(uid) : null;
		boolean accumulate = !(counters == null || !counters.hasTraffic());

		// For short running foreground apps, there's no bucket stats
		// yet because the bucket only refreshes every 2 hours.
		// So use a zero counter until a new snapshot is available.
		if(!accumulate && this.currentUid == uid){
			// A zero counter adds no bytes but still lets the foreground seconds be updated.
			accumulate = true;
			counters = new UidTrafficStats(uid);
		}

		if(accumulate){
			// the snapshot may store the app under its negated uid
			int key = uid * -1;
			// find matching snapshot
			storage = snapshot.get(key);
			// The negated uid is tried first. If neither key is found, key ends up as the positive
			// uid.
			if(storage == null){
				key = key * -1;
				storage = snapshot.get(key);
			}
			// contatori del bucket precedente
			UidTrafficStats snapshotCounters = this.previousCounters.get(key);
			if(snapshotCounters == null) snapshotCounters = new UidTrafficStats();
			// se storage è null lo creo con i dati del kernel
			if(storage == null){
				storage = new AppTraffic();
				storage.uid = key;
				storage.nameResolver = snapshotCounters;
				// A new entry's baseline is the previous bucket's counters. When a kernel row
				// exists for this install and key, that row replaces it.
				snapshot.put(uid, storage);
				// recupera i dati storici del kernel
				Client currentClient = core.repositories.clientService.getCurrentClient();
				if(currentClient != null) {
					KernelProcessTraffic kPt = core.defaultService.eventStore.kernelTraffic.newEntity();
					kPt.setKey(currentClient.getInstallId() + "/" + key);
					// recupero le info dal DB
					KernelProcessTraffic kPtOld = core.defaultService.eventStore.kernelTraffic.findById(kPt);
					if(kPtOld != null){
						storage.nameResolver = new UidTrafficStats(key);
						// The A fields hold cellular counters and the B fields hold wifi counters.
						// This matches the getters used here.
						storage.nameResolver.rxBytesBgA = kPtOld.getKernelBytesDownBackgroundCellular();
						storage.nameResolver.rxBytesFgA = kPtOld.getKernelBytesDownForegroundCellular();
						storage.nameResolver.txBytesBgA = kPtOld.getKernelBytesUpBackgroundCellular();
						storage.nameResolver.txBytesFgA = kPtOld.getKernelBytesUpForegroundCellular();
						storage.nameResolver.rxBytesBgB = kPtOld.getKernelBytesDownBackgroundWifi();
						storage.nameResolver.rxBytesFgB = kPtOld.getKernelBytesDownForegroundWifi();
						storage.nameResolver.txBytesBgB = kPtOld.getKernelBytesUpBackgroundWifi();
						storage.nameResolver.txBytesFgB = kPtOld.getKernelBytesUpForegroundWifi();
					}
				}
			}
			//------ ACCUMULO STORICO -------//
			storage.appName = appName;
			storage.packageName = packageName;

			// contatori cellulari del bucket precedente
			storage.backgroundCpuMillis = snapshotCounters.txBytesFgA;
			// The open bucket's raw counters are copied unchanged into these fields.
			storage.peakRamUsage = snapshotCounters.txBytesBgA;
			storage.foregroundCpuMillis = snapshotCounters.rxBytesFgA;
			storage.ramUsageMillis = snapshotCounters.rxBytesBgA;
			// contatori wifi del bucket precedente
			storage.wifiSecondsBackground = snapshotCounters.txBytesFgB;
			storage.wifiTrafficSnapshot = snapshotCounters.txBytesBgB;
			storage.cellSecondsBackground = snapshotCounters.rxBytesFgB;
			storage.wifiDownloadSnapshot = snapshotCounters.rxBytesBgB;

			// versione applicazione
			String appVersion = this.core.components.packageHelper.getVersionName(packageName, uid);
			if(appVersion != null) storage.versionName = appVersion;

			//------ ACCUMULO DIFFERENZE -------//
			long updateLTxFG = counters.txBytesFgA;
			// The delta is the counters since the last saved end minus the baseline. Example: tx
			// fg cellular 5,000 with a baseline of 3,000 adds 2,000. A baseline of 6,000 adds 0
			// because of the clamp below.
			long updateLTxBG = counters.txBytesBgA;
			long updateLRxFG = counters.rxBytesFgA;
			long updateLRxBG = counters.rxBytesBgA;
			long updateWTxFG = counters.txBytesFgB;
			long updateWTxBG = counters.txBytesBgB;
			long updateWRxFG = counters.rxBytesFgB;
			long updateWRxBG = counters.rxBytesBgB;

			// verifico che lo storico non sia null
			if(storage.nameResolver != null){
				// eseguo operazioni di differenza
				updateLTxFG = updateLTxFG - storage.nameResolver.txBytesFgA;
				updateLTxBG = updateLTxBG - storage.nameResolver.txBytesBgA;
				updateLRxFG = updateLRxFG - storage.nameResolver.rxBytesFgA;
				updateLRxBG = updateLRxBG - storage.nameResolver.rxBytesBgA;
				updateWTxFG = updateWTxFG - storage.nameResolver.txBytesFgB;
				updateWTxBG = updateWTxBG - storage.nameResolver.txBytesBgB;
				updateWRxFG = updateWRxFG - storage.nameResolver.rxBytesFgB;
				updateWRxBG = updateWRxBG - storage.nameResolver.rxBytesBgB;
			}
			// i valori negativi non hanno senso
			updateLTxFG = Math.max(updateLTxFG, 0);
			updateLTxBG = Math.max(updateLTxBG, 0);
			updateLRxFG = Math.max(updateLRxFG, 0);
			updateLRxBG = Math.max(updateLRxBG, 0);
			updateWTxFG = Math.max(updateWTxFG, 0);
			updateWTxBG = Math.max(updateWTxBG, 0);
			updateWRxFG = Math.max(updateWRxFG, 0);
			updateWRxBG = Math.max(updateWRxBG, 0);

			// generazione contatori complessivi
			long updateLTx = updateLTxFG + updateLTxBG;
			long updateLRx = updateLRxFG + updateLRxBG;
			// aggiornamento contatori wifi (4x4)
			storage.bytesDownForegroundWifi += updateWRxFG;
			storage.bytesUpForegroundWifi += updateWTxFG;
			storage.bytesDownBackgroundWifi += updateWRxBG;
			storage.bytesUpBackgroundWifi += updateWTxBG;
			// aggiornamento contatori wifi (2x1)
			storage.bytesUpWifi += updateWTxFG + updateWTxBG;
			storage.bytesDownWifi += updateWRxFG + updateWRxBG;
			// aggiornamento contatori cellulari
			storage.bytesDownForegroundCellular += updateLRxFG;
			storage.bytesUpForegroundCellular += updateLTxFG;
			storage.bytesDownBackgroundCellular += updateLRxBG;
			storage.bytesUpBackgroundCellular += updateLTxBG;
			// aggiornamento contatori per mobile technology
			switch(generation){
				// Cellular totals go to the matching generation. Every other generation, including
				// Wifi and None, adds to the Unknown counters.
				case _2g:
					storage.bytesUp2g += updateLTx;
					storage.bytesDown2g += updateLRx;
					break;

				case _3g:
					storage.bytesUp3g += updateLTx;
					storage.bytesDown3g += updateLRx;
					break;

				case _4g:
					storage.bytesUp4g += updateLTx;
					storage.bytesDown4g += updateLRx;
					break;

				default:
					storage.bytesUpUnknown += updateLTx;
					storage.bytesDownUnknown += updateLRx;
					break;
			}

			// se sono la current app, conteggio anche metriche singole, quali secondi
			if(this.currentUid != -1 && this.currentUid == storage.uid){
				// recupero current time e aggiorno tempi
				long now = SystemClock.elapsedRealtime();
				if(generation == DataTechnology.TechnologyGeneration.Wifi){
					// Elapsed milliseconds are converted to seconds and the sum is truncated. For
					// example, 10 s plus 2,500 ms gives 12, and the half second is lost.
					storage.secondsForegroundWifi = (int)(storage.secondsForegroundWifi + ((now - this.lastUpdateTime) / 1000.0));
				}else if(generation != DataTechnology.TechnologyGeneration.None){
					storage.secondsForegroundCellular = (int)(storage.secondsForegroundCellular + ((now - this.lastUpdateTime) / 1000.0));
				}
				// The clock restarts even when the generation is None, so that time is not counted
				// later.
				this.lastUpdateTime = now;
			}
			// aggiorno lo stato dell'app
			storage.nameResolver = snapshotCounters;
		}
	}

	/**
	 * Returns the start of the current bucket in GMT from the synced network time. It returns null
	 * when the time is not synced or the call is on the main thread.
	 */
	public final Long computeBucketStart(){
		Long value = null;
		// estraggo startTimeStamp
		if(Thread.currentThread().getName().equals("main")){
			// Time sync must not run on the main thread, so the request is marked invalid and no
			// time is taken.
			this.invalidRequest = true;
		}else{
			try {
				this.clock.syncTimeWithTimeout(core.logManager.defaultTarget, 12 * 60 * 60 * 1000);
			} catch (Exception e) {
				core.logManager.defaultTarget.logError(e);
			}
			if(this.clock.synced)
				value = this.clock.now();
		}
		// ricavo l'ora
		if(value != null){
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(value);
			// Setting the zone after the instant makes HOUR_OF_DAY read as the GMT hour.
			c.setTimeZone(new SimpleTimeZone(0, "GMT"));
			// allineo all'inizio del bucket
			int hours = c.get(Calendar.HOUR_OF_DAY);
			synchronized (this.bucketLock){
				// Aligns the time down to a multiple of bucketHours. With 2 h buckets, 13:47 GMT
				// becomes 12:00:00.000, because 13 % 2 = 1.
				c.add(Calendar.HOUR_OF_DAY, -(hours % this.bucketHours));
			}
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			value = c.getTimeInMillis();
		}
		return value;
	}

	/**
	 * Adds one network type's summary buckets into target, summing the buckets that share a uid.
	 * Mobile and wifi calls can share the same map.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public final void queryBuckets(HashMap<Integer, UidTrafficStats> target, int type, String mobileSubscriberId, long lastBucketEnd, long upperBound){
		NetworkStats.Bucket bucket;
		NetworkStats bucketList = null;
		// inizializzo il bucket da usare
		bucket = new NetworkStats.Bucket();
		try{
			// recupero i dati
			bucketList = this.statsManager.querySummary(type, mobileSubscriberId, lastBucketEnd, upperBound);
			//retrive bucket data
			if(bucketList != null){
				while(bucketList.hasNextBucket()){
					bucketList.getNextBucket(bucket);
					// Negative uids are skipped, such as the removed-app and tethering entries.
					if(bucket.getUid() > -1){
						UidTrafficStats d = new UidTrafficStats(bucket, type);
						if(d.hasTraffic()){
							if(!target.containsKey(bucket.getUid())){
								target.put(bucket.getUid(), d);
							}else{
								Integer uid = bucket.getUid();
								UidTrafficStats old = target.get(bucket.getUid());
								old.add(d);
								target.put(uid, old);
							}
						}
					}
				}
			}
		}catch (Exception e){
			e.printStackTrace();
			// Any failure makes the whole cacheTraffic call invalid, not just this query.
			this.invalidRequest = true;
		}finally {
			// The NetworkStats object is closed on every path to release its resources.
			if(bucketList != null) bucketList.close();
		}
	}

	public final void initPrefs() {
		synchronized (NetworkStatsCache.prefsLock){
			if(NetworkStatsCache.sharedPrefs == null)
				NetworkStatsCache.sharedPrefs = this.core.context.getSharedPreferences("CacheTraffic", Context.MODE_PRIVATE);
		}   // synchronized
	}

	/**
	 * Returns two maps: traffic since the last saved bucket end, and traffic since the start of
	 * the open bucket.
	 */
	public final Pair<HashMap<Integer, UidTrafficStats>, HashMap<Integer, UidTrafficStats>> buildBuckets(String user){
		HashMap<Integer, UidTrafficStats> mStatsToDate = new HashMap<>();
		HashMap<Integer, UidTrafficStats> mStatsSnapshot = new HashMap<>();
		long last = this.resolveLastBucketEnd(user);
		// get bucket end
		Long end = this.computeBucketStart();
		// no time available: return empty maps
		if(end == null) return new Pair<>(mStatsToDate, mStatsSnapshot);
		// prendo tutti i dati dall'ultimo bucket salvato
		this.queryBuckets(mStatsToDate, ConnectivityManager.TYPE_MOBILE, user, last, Long.MAX_VALUE);
		// Wifi is queried without a subscriber id. Only the mobile query uses user.
		this.queryBuckets(mStatsToDate, ConnectivityManager.TYPE_WIFI, null, last, Long.MAX_VALUE);
		// prendo tutti i dati dell'ultimo bucket
		if(end > last) {
			// These queries run only when a new bucket has started since the last end.
			this.queryBuckets(mStatsSnapshot, ConnectivityManager.TYPE_MOBILE, user, end, Long.MAX_VALUE);
			this.queryBuckets(mStatsSnapshot, ConnectivityManager.TYPE_WIFI, null, end, Long.MAX_VALUE);
		}else{
			// With no new bucket, both maps are the same object, so the baseline equals the
			// to-date counters.
			mStatsSnapshot = mStatsToDate;
		}
		// set end as last bucket retrieved
		if(!this.invalidRequest) this.lastBucketEnd = end;
		// return a pair with both data
		return new Pair<>(mStatsToDate, mStatsSnapshot);
	}

}
