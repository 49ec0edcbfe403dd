/*
 * Manages the repositories for one SQLite storage of log entities and drives its schema creation
 * and migration. The constructor builds 17 repositories for every flavor, each either a
 * KeyedEntityCache with its own size argument or a plain EntityDao. It adds seven more cached
 * repositories only for the MelteMexPlus flavor. createSchema and upgradeSchema both store the
 * given SQLiteDatabase handle in the inherited database field before calling any repository.
 * upgradeSchema runs version-gated steps in ascending order. If any step throws, it resets every
 * repository and falls back to createSchema.
 */
package app.persistence;

import android.database.sqlite.SQLiteDatabase;

import app.core.AppFlavor;
import app.core.SdkCore;
import app.persistence.cache.CachedRepository;
import app.persistence.cache.EntityDao;
import app.persistence.cache.KeyedEntityCache;
import app.persistence.cache.SqliteStorage;

import ch.dorlevan.meltemex.core.persistence.logentities.LogActivity;
import ch.dorlevan.meltemex.core.persistence.logentities.LogActivityPlus;
import ch.dorlevan.meltemex.core.persistence.logentities.LogCall;
import ch.dorlevan.meltemex.core.persistence.logentities.LogDevice;
import ch.dorlevan.meltemex.core.persistence.logentities.LogEvents;
import ch.dorlevan.meltemex.core.persistence.logentities.LogIp;
import ch.dorlevan.meltemex.core.persistence.logentities.LogIpPcap;
import ch.dorlevan.meltemex.core.persistence.logentities.LogL3Info;
import ch.dorlevan.meltemex.core.persistence.logentities.LogL3Pcap;
import ch.dorlevan.meltemex.core.persistence.logentities.LogLocatedEvents;
import ch.dorlevan.meltemex.core.persistence.logentities.LogLocation;
import ch.dorlevan.meltemex.core.persistence.logentities.LogLocationSummary;
import ch.dorlevan.meltemex.core.persistence.logentities.LogMobile;
import ch.dorlevan.meltemex.core.persistence.logentities.LogNxRay;
import ch.dorlevan.meltemex.core.persistence.logentities.LogOperator;
import ch.dorlevan.meltemex.core.persistence.logentities.LogOs;
import ch.dorlevan.meltemex.core.persistence.logentities.LogProcessTraffic;
import ch.dorlevan.meltemex.core.persistence.logentities.LogRadio;
import ch.dorlevan.meltemex.core.persistence.logentities.LogRadioExtended;
import ch.dorlevan.meltemex.core.persistence.logentities.LogRwinZero;
import ch.dorlevan.meltemex.core.persistence.logentities.LogSession;
import ch.dorlevan.meltemex.core.persistence.logentities.LogSmsB;
import ch.dorlevan.meltemex.core.persistence.logentities.LogSystem;
import ch.dorlevan.meltemex.core.persistence.logentities.LogTcpReport;

import java.util.List;

/**
 * The Class LogDatabase.
 */
public class LogDatabase extends SqliteStorage {
	
	/**
	 * Callers see only the Repository type; the constructor decides per field whether it is backed
	 * by a KeyedEntityCache or an EntityDao.
	 */
	public Repository<LogNxRay> nxRays = null;
	public Repository<LogActivity> activities = null;
	public Repository<LogOperator> operators = null;
	public Repository<LogDevice> devices = null;
	public Repository<LogOs> operatingSystems = null;
	public Repository<LogSystem> systems = null;
	public Repository<LogMobile> mobiles = null;
	public Repository<LogSession> sessions = null;
	public Repository<LogRadio> radios = null;
	public Repository<LogIp> ips = null;
	public Repository<LogLocation> locations = null;
	
	public Repository<LogLocationSummary> locationSummaries = null;
	public Repository<LogLocatedEvents> locatedEvents = null;
	public Repository<LogEvents> events = null;
	public Repository<LogCall> calls = null;
	public Repository<LogProcessTraffic> processTraffic = null;

	public Repository<LogActivityPlus> activityPlus = null;
	public Repository<LogIpPcap> ipPcaps = null;
	public Repository<LogL3Info> l3Infos = null;
	public Repository<LogL3Pcap> l3Pcaps = null;
	public Repository<LogRwinZero> rwinZeros = null;
	public Repository<LogTcpReport> tcpReports = null;
	public Repository<LogRadioExtended> radioExtended = null;
	/**
	 * smsBs is declared among the Plus-only fields but is assigned for every flavor, so
	 * createSchema, upgradeSchema and the failure path use it without a null check.
	 */
	public Repository<LogSmsB> smsBs = null;
	
	/**
	 * appFlavor only decides whether the seven extra repositories exist; a null appFlavor compares
	 * unequal to MelteMexPlus and leaves them null.
	 */
	public LogDatabase(AppFlavor appFlavor) {
		// SdkCore.instance is dereferenced here, so SdkCore must be set up before any LogDatabase
		// is constructed.
		super(SdkCore.instance.context);
		
		// create the cached repositories to be used
		activities = new KeyedEntityCache<>(this, new EntityDefinition<>(LogActivity.class), 20);
		operators = new KeyedEntityCache<>(this, new EntityDefinition<>(LogOperator.class), 20);
		// The third argument differs per table, from 10 for locations to 300 here, and is passed
		// to KeyedEntityCache unchanged.
		systems = new KeyedEntityCache<>(this, new EntityDefinition<>(LogSystem.class), 300);
		
		radios = new KeyedEntityCache<>(this, new EntityDefinition<>(LogRadio.class), 300);
		ips = new KeyedEntityCache<>(this, new EntityDefinition<>(LogIp.class), 300);
		locations = new KeyedEntityCache<>(this, new EntityDefinition<>(LogLocation.class), 10);
		
		locationSummaries = new KeyedEntityCache<>(this, new EntityDefinition<>(LogLocationSummary.class), 300);
		locatedEvents = new KeyedEntityCache<>(this, new EntityDefinition<>(LogLocatedEvents.class), 20);
		events = new KeyedEntityCache<>(this, new EntityDefinition<>(LogEvents.class), 20);
		processTraffic = new KeyedEntityCache<>(this, new EntityDefinition<>(LogProcessTraffic.class), 100);
		
		// create the dao repositories to be used
		nxRays = new EntityDao<>(this, new EntityDefinition<>(LogNxRay.class));
		// These take no size argument, unlike the KeyedEntityCache repositories above.
		devices = new EntityDao<>(this, new EntityDefinition<>(LogDevice.class));
		operatingSystems = new EntityDao<>(this, new EntityDefinition<>(LogOs.class));
		mobiles = new EntityDao<>(this, new EntityDefinition<>(LogMobile.class));
		sessions = new EntityDao<>(this, new EntityDefinition<>(LogSession.class));
		calls = new EntityDao<>(this, new EntityDefinition<>(LogCall.class));
		smsBs = new EntityDao<>(this, new EntityDefinition<>(LogSmsB.class));
		
		// Only the MelteMexPlus flavor gets these tables. Elsewhere createSchema, upgradeSchema and
		// the failure path skip them through their null checks.
		if (appFlavor == AppFlavor.MelteMexPlus) {
			activityPlus = new KeyedEntityCache<>(this, new EntityDefinition<>(LogActivityPlus.class), 20);
			ipPcaps = new KeyedEntityCache<>(this, new EntityDefinition<>(LogIpPcap.class), 100);
			l3Infos = new KeyedEntityCache<>(this, new EntityDefinition<>(LogL3Info.class), 100);
			l3Pcaps = new KeyedEntityCache<>(this, new EntityDefinition<>(LogL3Pcap.class), 100);
			rwinZeros = new KeyedEntityCache<>(this, new EntityDefinition<>(LogRwinZero.class), 100);
			tcpReports = new KeyedEntityCache<>(this, new EntityDefinition<>(LogTcpReport.class), 2);
			// radioExtended gets the largest size argument in this constructor (600) and
			// tcpReports the smallest (2).
			radioExtended = new KeyedEntityCache<>(this, new EntityDefinition<>(LogRadioExtended.class), 600);
		}
	}
	
	/**
	 * On create.
	 *
	 * @param newDatabase the new database
	 */
	@Override
	public void createSchema(SQLiteDatabase newDatabase) {
		// The handle is stored before any repository is called, and all of them were built with
		// this storage object.
		this.database = newDatabase;
		
		// Every repository is truncated here. The Plus-only ones are guarded because they are null
		// outside MelteMexPlus.
		nxRays.truncate();
		activities.truncate();
		operators.truncate();
		devices.truncate();
		operatingSystems.truncate();
		systems.truncate();
		mobiles.truncate();
		sessions.truncate();
		radios.truncate();
		ips.truncate();
		locations.truncate();
		locationSummaries.truncate();
		smsBs.truncate();
		locatedEvents.truncate();
		events.truncate();
		calls.truncate();
		processTraffic.truncate();
		if(activityPlus!=null)  activityPlus.truncate();
		if(ipPcaps!=null)  ipPcaps.truncate();
		if(l3Infos!=null)  l3Infos.truncate();
		if(l3Pcaps!=null)  l3Pcaps.truncate();
		if(rwinZeros!=null)  rwinZeros.truncate();
		if(tcpReports!=null)  tcpReports.truncate();
		if(radioExtended!=null)  radioExtended.truncate();
	}
	
	/**
	 * On upgrade.
	 *
	 * @param newDatabase the new database
	 * @param name the name
	 * @param oldVersion the old version
	 * @param newVersion the new version
	 */
	@Override
	public void upgradeSchema(
			SQLiteDatabase newDatabase,
			String name,
			int oldVersion,
			int newVersion) {
		// The log names the table set and both version numbers, so a failed migration can be
		// matched to its starting version in the log.
		SdkCore.instance.logManager.defaultTarget.log("Upgrading " + name + " database from version " + oldVersion + " to " + newVersion);
		
		// Stored before the steps below, for the same reason as in createSchema.
		this.database = newDatabase;
		
		/* upgrade log */
		try {
			// The steps are independent if-blocks, not else-ifs, so an old install runs every
			// later step in ascending order. Each literal equals ResultsDatabase.encodeVersion
			// arithmetic; for example, 4001003 is encodeVersion(4, 1, 3). With oldVersion 4001000,
			// the test < 4001000 is false and the test < 4001001 is true, so that install runs
			// steps from 4001001 upward.
			if (oldVersion < 3002000) {
				SdkCore.instance.logManager.defaultTarget.log("Upgrading to 3002000");
				// flush is called on a fresh EntityDao for LogOperator rather than on the
				// operators field, which is a KeyedEntityCache. Several later steps follow the
				// same pattern.
				new EntityDao<LogOperator>(this, new EntityDefinition<LogOperator>(LogOperator.class)).flush();
			}

			if (oldVersion < 3003000) {
				SdkCore.instance.logManager.defaultTarget.log("Upgrading to 3003000");
				// These two are Plus-only and stay null for other flavors, hence the guards.
				if(rwinZeros!=null)  rwinZeros.truncate();
				if(tcpReports!=null)  tcpReports.truncate();
				new EntityDao<LogLocationSummary>(this, new EntityDefinition<LogLocationSummary>(LogLocationSummary.class)).flush();
				new EntityDao<LogRadio>(this, new EntityDefinition<LogRadio>(LogRadio.class)).flush();
				new EntityDao<LogSystem>(this, new EntityDefinition<LogSystem>(LogSystem.class)).flush();
			}
			if (oldVersion < 4000000) {
				SdkCore.instance.logManager.defaultTarget.log("Upgrading to 4000000");
				// The field is reset before it is truncated. The failure path below uses the same
				// order when it resets everything and then calls createSchema.
				locationSummaries.reset();	locationSummaries.truncate();
				new EntityDao<LogProcessTraffic>(this, new EntityDefinition<LogProcessTraffic>(LogProcessTraffic.class)).flush();
			}

			if (oldVersion < 4000035) {
				SdkCore.instance.logManager.defaultTarget.log("Upgrading to 4000035");
				// All rows are read into memory through a separate EntityDao before flush is
				// called on the new cache. The loop therefore works from this list, not from the
				// table.
				List<LogProcessTraffic> oldTraffics = new EntityDao<LogProcessTraffic>(this, new EntityDefinition<LogProcessTraffic>(LogProcessTraffic.class)).selectAll();
				CachedRepository<LogProcessTraffic> oldTrafficCache =  new KeyedEntityCache<>(this, new EntityDefinition<>(LogProcessTraffic.class), 100); 
				oldTrafficCache.flush();
				// Widened to long so the ternaries below yield a long. Each byte counter maps null
				// to 0 and any negative value to 2147483647, and keeps other values. For example,
				// -5 becomes 2147483647, null becomes 0, and 1200 stays 1200.
				long max32 = (long) Integer.MAX_VALUE;
				for(LogProcessTraffic old: oldTraffics){
					// Each old row is copied field by field into an entity created by the cache.
					LogProcessTraffic lpt = oldTrafficCache.newEntity();
					lpt.setSecsElapsed(old.getSecsElapsed());
					lpt.setSessionId(old.getSessionId());
					lpt.setUid(old.getUid());
					lpt.setPackageName(old.getPackageName());
					
					// The Long getter is compared against the int 0, so unboxing and widening to
					// long apply. A null getter result is replaced before that comparison.
					lpt.setWifiUp((old.getWifiUp()!=null?old.getWifiUp():0) < 0 ? max32: (old.getWifiUp()!=null?old.getWifiUp():0));
					lpt.setWifiDown((old.getWifiDown()!=null?old.getWifiDown():0) < 0 ? max32: (old.getWifiDown()!=null?old.getWifiDown():0));
					
					lpt.set3gUp((old.get3gUp()!=null?old.get3gUp():0) < 0 ? max32: (old.get3gUp()!=null?old.get3gUp():0));
					lpt.set3gDown((old.get3gDown()!=null?old.get3gDown():0) < 0 ? max32: (old.get3gDown()!=null?old.get3gDown():0));
					
					lpt.set2gUp((old.get2gUp()!=null?old.get2gUp():0) < 0 ? max32: (old.get2gUp()!=null?old.get2gUp():0));
					lpt.set2gDown((old.get2gDown()!=null?old.get2gDown():0) < 0 ? max32: (old.get2gDown()!=null?old.get2gDown():0));
					
					lpt.set4gUp((old.get4gUp()!=null?old.get4gUp():0) < 0 ? max32: (old.get4gUp()!=null?old.get4gUp():0));
					lpt.set4gDown((old.get4gDown()!=null?old.get4gDown():0) < 0 ? max32: (old.get4gDown()!=null?old.get4gDown():0));
					
					// Second counts are copied unchanged, including null; only byte counters are
					// clamped.
					lpt.setSecsForegroundWifi(old.getSecsForegroundWifi());
					lpt.setBytesDownForegroundWifi((old.getBytesDownForegroundWifi()!=null?old.getBytesDownForegroundWifi():0) < 0 ? max32: (old.getBytesDownForegroundWifi()!=null?old.getBytesDownForegroundWifi():0));
					lpt.setBytesUpForegroundWifi((old.getBytesUpForegroundWifi()!=null?old.getBytesUpForegroundWifi():0) < 0 ? max32: (old.getBytesUpForegroundWifi()!=null?old.getBytesUpForegroundWifi():0));
					lpt.setBytesDownBackgroundWifi((old.getBytesDownBackgroundWifi()!=null?old.getBytesDownBackgroundWifi():0) < 0 ? max32: (old.getBytesDownBackgroundWifi()!=null?old.getBytesDownBackgroundWifi():0));
					lpt.setBytesUpBackgroundWifi((old.getBytesUpBackgroundWifi()!=null?old.getBytesUpBackgroundWifi():0) < 0 ? max32: (old.getBytesUpBackgroundWifi()!=null?old.getBytesUpBackgroundWifi():0));
					
					lpt.setSecsForegroundCellular(old.getSecsForegroundCellular());
					lpt.setBytesDownForegroundCellular((old.getBytesDownForegroundCellular()!=null?old.getBytesDownForegroundCellular():0) < 0 ? max32: (old.getBytesDownForegroundCellular()!=null?old.getBytesDownForegroundCellular():0));
					lpt.setBytesUpForegroundCellular((old.getBytesUpForegroundCellular()!=null?old.getBytesUpForegroundCellular():0) < 0 ? max32: (old.getBytesUpForegroundCellular()!=null?old.getBytesUpForegroundCellular():0));
					lpt.setBytesDownBackgroundCellular((old.getBytesDownBackgroundCellular()!=null?old.getBytesDownBackgroundCellular():0) < 0 ? max32: (old.getBytesDownBackgroundCellular()!=null?old.getBytesDownBackgroundCellular():0));
					lpt.setBytesUpBackgroundCellular((old.getBytesUpBackgroundCellular()!=null?old.getBytesUpBackgroundCellular():0) < 0 ? max32: (old.getBytesUpBackgroundCellular()!=null?old.getBytesUpBackgroundCellular():0));
					
					oldTrafficCache.stage(lpt);
				}
				// flushCache runs once, after every copied row has been staged.
				oldTrafficCache.flushCache();
			}
			
			// Both flushes in this step go through fresh EntityDao instances, not through the
			// operatingSystems and nxRays fields.
			if (oldVersion < 4001000) {
				SdkCore.instance.logManager.defaultTarget.log("Upgrading to 4001000");
				new EntityDao<LogOs>(this, new EntityDefinition<>(LogOs.class)).flush();
				
				SdkCore.instance.logManager.defaultTarget.log("Upgrading to 4001000");
				new EntityDao<LogNxRay>(this, new EntityDefinition<>(LogNxRay.class)).flush();
				
			}
			
			if (oldVersion < 4001001) {
				SdkCore.instance.logManager.defaultTarget.log("Upgrading to 4001001");
				new EntityDao<LogProcessTraffic>(this, new EntityDefinition<>(LogProcessTraffic.class)).flush();
			}
			
			if (oldVersion < 4001002) {
				SdkCore.instance.logManager.defaultTarget.log("Upgrading to 4001002");
				new EntityDao<LogNxRay>(this, new EntityDefinition<>(LogNxRay.class)).flush();
			}
			
			if (oldVersion < 4001003) {
				SdkCore.instance.logManager.defaultTarget.log("Upgrading to 4001013");
				// radios.flush is called on the field itself. The 4003001 and 5000002 steps repeat
				// the same call.
				radios.flush();
			}
			
			if (oldVersion < 4002000) {
				SdkCore.instance.logManager.defaultTarget.log("Upgrading to 4002000");
				new EntityDao<LogCall>(this, new EntityDefinition<>(LogCall.class)).flush();
			}
			
			if (oldVersion < 4003001) {
				SdkCore.instance.logManager.defaultTarget.log("Upgrading to 4003001");
				radios.flush();
			}
			
			if (oldVersion < 5000000) {
				SdkCore.instance.logManager.defaultTarget.log("Upgrading to 5000000");
				new EntityDao<LogProcessTraffic>(this, new EntityDefinition<>(LogProcessTraffic.class)).flush();
				new EntityDao<LogDevice>(this, new EntityDefinition<>(LogDevice.class)).flush();
				new EntityDao<LogEvents>(this, new EntityDefinition<>(LogEvents.class)).flush();
				new EntityDao<LogLocatedEvents>(this, new EntityDefinition<>(LogLocatedEvents.class)).flush();
				// radioExtended is null outside MelteMexPlus, so only that flavor is affected.
				if(radioExtended!=null) radioExtended.truncate();
			}
			
			if (oldVersion < 5000002) {
				SdkCore.instance.logManager.defaultTarget.log("Upgrading to 5000002");
				radios.flush();
			}
			
			if (oldVersion < 5002000) {
				SdkCore.instance.logManager.defaultTarget.log("Upgrading to 5002000");
				// All rows are read before the new cache is discarded and truncated, so the
				// rekeying loop works only from this in-memory list.
				List<LogProcessTraffic> allStates = new EntityDao<LogProcessTraffic>(this, new EntityDefinition<LogProcessTraffic>(LogProcessTraffic.class)).readAll();
				
				CachedRepository<LogProcessTraffic> processTrafficCache = new KeyedEntityCache<>(this, new EntityDefinition<LogProcessTraffic>(LogProcessTraffic.class), 100);
				processTrafficCache.discard();
				processTrafficCache.truncate();
				
				for (LogProcessTraffic state : allStates) {
					// The key is rebuilt from secsElapsed, sessionId and uid of the same row
					// before the row is staged again.
					state.setKey(state.getSecsElapsed(), state.getSessionId(), state.getUid());
					processTrafficCache.stage(state);
				}
				
				processTrafficCache.flushCache();
			}
			
			if (oldVersion < 5002001) {
				SdkCore.instance.logManager.defaultTarget.log("Upgrading to 5002001");
				// calls is an EntityDao field and processTraffic a KeyedEntityCache field, so the
				// two flushes go through different repository types.
				calls.flush();
				processTraffic.flush();
			}
			
			if (oldVersion < 5005000) {
				SdkCore.instance.logManager.defaultTarget.log("Upgrading to 5005000");
				new EntityDao<>(this, new EntityDefinition<>(LogSystem.class)).flush();
			}
			
			
			if (oldVersion < 6000000) {
				SdkCore.instance.logManager.defaultTarget.log("Upgrading to 6000000");
				// No null check is needed, because smsBs is assigned for every flavor.
				smsBs.truncate();
			}
			
			if (oldVersion < 6001002) {
				SdkCore.instance.logManager.defaultTarget.log("Upgrading to 6001002");
				events.flush();
				
				CachedRepository<LogProcessTraffic> processTrafficCache = new KeyedEntityCache<>(this, new EntityDefinition<LogProcessTraffic>(LogProcessTraffic.class), 100);
				// Here flush runs before selectAll on the same cache, which is the reverse of the
				// 4000035 step, where rows are read first.
				processTrafficCache.flush();
				
				List<LogProcessTraffic> allStates = processTrafficCache.selectAll();
				for (LogProcessTraffic state : allStates) {
					// Every existing row gets both unknown counters set to 0 and is staged again.
					// flushCache after the loop passes them on in one call.
					state.setUnknownDown(0L);
					state.setUnknownUp(0L);
					processTrafficCache.stage(state);
				}
				processTrafficCache.flushCache();				
			}
			
			if (oldVersion < 6003000) {
				SdkCore.instance.logManager.defaultTarget.log("Upgrading to 6003000");
				events.flush();
				locatedEvents.flush();
			}
			
		} catch (Exception e) {
			// Any exception in any step skips all later steps. The steps that already ran are not
			// undone here; the whole storage is instead rebuilt below.
			SdkCore.instance.logManager.defaultTarget.logError(e);
			
			nxRays.reset();
			
			activities.reset();
			
			operators.reset();
			
			devices.reset();
			
			operatingSystems.reset();
			
			systems.reset();
			
			mobiles.reset();
			
			sessions.reset();
			
			radios.reset();
			
			ips.reset();
			
			locations.reset();
			
			locationSummaries.reset();
			locatedEvents.reset();
			events.reset();
			calls.reset();
			processTraffic.reset();
			smsBs.reset();
			
			// The Plus-only repositories are null for other flavors and are skipped.
			if(activityPlus!=null)  activityPlus.reset();
			if(ipPcaps!=null)  ipPcaps.reset();
			if(l3Infos!=null)  l3Infos.reset();
			if(l3Pcaps!=null)  l3Pcaps.reset();
			if(rwinZeros!=null)  rwinZeros.reset();
			if(tcpReports!=null)  tcpReports.reset();
			if(radioExtended!=null)  radioExtended.reset();
			
			// createSchema stores newDatabase again and truncates every repository, reset ones
			// included.
			createSchema(newDatabase);
		}
	}
}
