/*
 * Builds and migrates the SQLite-backed store for the SDK's log records, with one Repository per
 * log entity class, each constructed against this SqliteStorage subclass. The constructor must run
 * first: it fills the public repository fields, using EntityDao for some entities and
 * KeyedEntityCache for others, and fills seven of them only for one flavor. createSchema and
 * upgradeSchema receive the SQLiteDatabase and store it in the inherited database field before any
 * repository call. createSchema truncates every non-null repository. upgradeSchema applies
 * version-gated steps in ascending order and, if any step throws, falls back to resetting every
 * repository and running createSchema.
 */
package app.sdk.core.persistence;

import android.database.sqlite.SQLiteDatabase;

import app.persistence.EntityDefinition;
import app.persistence.Repository;
import app.persistence.cache.CachedRepository;
import app.persistence.cache.EntityDao;
import app.persistence.cache.KeyedEntityCache;
import app.persistence.cache.SqliteStorage;
import app.core.AppFlavor;
import app.core.SdkCore;
import app.call.model.SessionEvent;

import ch.dorlevan.meltemex.core.persistence.logentities.LogActiveCall;
import ch.dorlevan.meltemex.core.persistence.logentities.LogActivity;
import ch.dorlevan.meltemex.core.persistence.logentities.LogActivityPlus;
import ch.dorlevan.meltemex.core.persistence.logentities.LogDevice;
import ch.dorlevan.meltemex.core.persistence.logentities.LogEvents;
import ch.dorlevan.meltemex.core.persistence.logentities.LogFtp;
import ch.dorlevan.meltemex.core.persistence.logentities.LogHttp;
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
import ch.dorlevan.meltemex.core.persistence.logentities.LogPing;
import ch.dorlevan.meltemex.core.persistence.logentities.LogRadio;
import ch.dorlevan.meltemex.core.persistence.logentities.LogRadioExtended;
import ch.dorlevan.meltemex.core.persistence.logentities.LogRwinZero;
import ch.dorlevan.meltemex.core.persistence.logentities.LogSession;
import ch.dorlevan.meltemex.core.persistence.logentities.LogSmsA;
import ch.dorlevan.meltemex.core.persistence.logentities.LogSystem;
import ch.dorlevan.meltemex.core.persistence.logentities.LogTcpReport;
import ch.dorlevan.meltemex.core.persistence.logentities.LogUdp;
import ch.dorlevan.meltemex.core.persistence.logentities.LogVideoStreaming;
import ch.dorlevan.meltemex.core.persistence.logentities.LogWebBrowsing;

import java.util.List;

/**
 * Holds one repository per log entity. All of them are built against this helper and share its
 * database. Fields that are only set for the MelteMexPlus flavor stay null in every other flavor.
 */
public class DatabaseHelper extends SqliteStorage {
	/**
	 * Fields from here through eventsTable are assigned in the constructor. Of these,
	 * activityPlusTable through tcpReportTable are set only inside the flavor branch, while
	 * locatedEventsTable and eventsTable, though declared after them, are assigned for every
	 * flavor.
	 */
	public Repository<LogNxRay> nxRayTable = null;
	public Repository<LogActivity> activityTable = null;
	public Repository<LogOperator> operatorTable = null;
	public Repository<LogDevice> deviceTable = null;
	public Repository<LogOs> osTable = null;
	public Repository<LogSystem> systemTable = null;
	public Repository<LogMobile> mobileTable = null;
	public Repository<LogSession> sessionTable = null;
	public Repository<LogRadio> radioTable = null;
	public Repository<LogIp> ipTable = null;
	public Repository<LogLocation> locationTable = null;
	public Repository<LogLocationSummary> locationSummaryTable = null;
	public Repository<LogFtp> ftpTable = null;
	public Repository<LogPing> pingTable = null;
	public Repository<LogHttp> httpTable = null;
	public Repository<LogWebBrowsing> webBrowsingTable = null;
	public Repository<LogActiveCall> activeCallTable = null;
	public Repository<LogVideoStreaming> videoStreamingTable = null;
	public Repository<LogSmsA> smsTable = null;
	public Repository<LogUdp> udpTable = null;
	public Repository<LogActivityPlus> activityPlusTable = null;
	public Repository<LogIpPcap> ipPcapTable = null;
	public Repository<LogL3Info> l3InfoTable = null;
	public Repository<LogL3Pcap> l3PcapTable = null;
	public Repository<LogRwinZero> rwinZeroTable = null;
	public Repository<LogTcpReport> tcpReportTable = null;
	public Repository<LogLocatedEvents> locatedEventsTable = null;
	public Repository<LogEvents> eventsTable = null;
	
	/**
	 * Also flavor-only; it is null-checked in createSchema, in the 5000000 upgrade step and in the
	 * catch block of upgradeSchema.
	 */
	public Repository<LogRadioExtended> radioExtendedTable = null;
	
	/**
	 * Reads the context from SdkCore.instance, so that singleton must be set before a helper is
	 * built; a null instance here throws NullPointerException.
	 */
	public DatabaseHelper(AppFlavor flavor) {
		super(SdkCore.instance.context);
	        
		nxRayTable = new EntityDao<LogNxRay>(this, new EntityDefinition<LogNxRay>(LogNxRay.class));
		// The repository kind is chosen per entity. EntityDao is used for nxRay, device, os,
		// mobile, session and the per-test tables ftp through udp. KeyedEntityCache, with a
		// capacity argument, is used for activity, operator, system, radio, ip, location, location
		// summary, located events and events.
		activityTable = new KeyedEntityCache<LogActivity>(this, new EntityDefinition<LogActivity>(LogActivity.class), 100);
		operatorTable = new KeyedEntityCache<LogOperator>(this, new EntityDefinition<LogOperator>(LogOperator.class), 100);
		deviceTable = new EntityDao<LogDevice>(this, new EntityDefinition<LogDevice>(LogDevice.class));
		osTable = new EntityDao<LogOs>(this, new EntityDefinition<LogOs>(LogOs.class));
		systemTable = new KeyedEntityCache<LogSystem>(this, new EntityDefinition<LogSystem>(LogSystem.class), 100);
		mobileTable = new EntityDao<LogMobile>(this, new EntityDefinition<LogMobile>(LogMobile.class));
		sessionTable = new EntityDao<LogSession>(this, new EntityDefinition<LogSession>(LogSession.class));
		radioTable = new KeyedEntityCache<LogRadio>(this, new EntityDefinition<LogRadio>(LogRadio.class), 100);
		ipTable = new KeyedEntityCache<LogIp>(this, new EntityDefinition<LogIp>(LogIp.class), 100);
		locationTable = new KeyedEntityCache<LogLocation>(this, new EntityDefinition<LogLocation>(LogLocation.class), 100);
		locationSummaryTable = new KeyedEntityCache<LogLocationSummary>(this, new EntityDefinition<LogLocationSummary>(LogLocationSummary.class), 100);
		ftpTable = new EntityDao<LogFtp>(this, new EntityDefinition<LogFtp>(LogFtp.class));
		pingTable = new EntityDao<LogPing>(this, new EntityDefinition<LogPing>(LogPing.class));
		httpTable = new EntityDao<LogHttp>(this, new EntityDefinition<LogHttp>(LogHttp.class));
		webBrowsingTable = new EntityDao<LogWebBrowsing>(this, new EntityDefinition<LogWebBrowsing>(LogWebBrowsing.class));
		activeCallTable = new EntityDao<LogActiveCall>(this, new EntityDefinition<LogActiveCall>(LogActiveCall.class));
		videoStreamingTable = new EntityDao<LogVideoStreaming>(this, new EntityDefinition<LogVideoStreaming>(LogVideoStreaming.class));
		smsTable = new EntityDao<LogSmsA>(this, new EntityDefinition<LogSmsA>(LogSmsA.class));
		udpTable = new EntityDao<LogUdp>(this, new EntityDefinition<LogUdp>(LogUdp.class));
		locatedEventsTable = new KeyedEntityCache<LogLocatedEvents>(this, new EntityDefinition<LogLocatedEvents>(LogLocatedEvents.class), 100);
		eventsTable = new KeyedEntityCache<LogEvents>(this, new EntityDefinition<LogEvents>(LogEvents.class), 100);
		
		// Only this flavor gets the seven extra repositories; the last constructor argument is 100
		// for each of them except tcpReportTable, which passes 2.
		if(flavor == AppFlavor.MelteMexPlus) {
			activityPlusTable = new KeyedEntityCache<LogActivityPlus>(this, new EntityDefinition<LogActivityPlus>(LogActivityPlus.class), 100);
			ipPcapTable = new KeyedEntityCache<LogIpPcap>(this, new EntityDefinition<LogIpPcap>(LogIpPcap.class), 100);
			l3InfoTable = new KeyedEntityCache<LogL3Info>(this, new EntityDefinition<LogL3Info>(LogL3Info.class), 100);
			l3PcapTable = new KeyedEntityCache<LogL3Pcap>(this, new EntityDefinition<LogL3Pcap>(LogL3Pcap.class), 100);
			rwinZeroTable = new KeyedEntityCache<LogRwinZero>(this, new EntityDefinition<LogRwinZero>(LogRwinZero.class), 100);
			tcpReportTable = new KeyedEntityCache<LogTcpReport>(this, new EntityDefinition<LogTcpReport>(LogTcpReport.class), 2);
			
			radioExtendedTable = new KeyedEntityCache<LogRadioExtended>(this, new EntityDefinition<LogRadioExtended>(LogRadioExtended.class), 100);
		}
	}

	@Override
	public void createSchema(SQLiteDatabase database) {
	    // Stored before any repository call below, since every repository was built against this
	    // helper; the catch block of upgradeSchema also re-enters here with the same database.
	    this.database = database;
		// The 22 calls below are unguarded because the constructor assigns those fields in every
		// flavor; moving any of those assignments into the flavor branch would need a null check
		// here as well.
		nxRayTable.truncate();
		activityTable.truncate();
		operatorTable.truncate();
		deviceTable.truncate();
		osTable.truncate();
		systemTable.truncate();
		mobileTable.truncate();
		sessionTable.truncate();
		radioTable.truncate();
		ipTable.truncate();
		locationTable.truncate();
    	locationSummaryTable.truncate();
		ftpTable.truncate();
		pingTable.truncate();
		httpTable.truncate();
		webBrowsingTable.truncate();
		activeCallTable.truncate();
		videoStreamingTable.truncate();
		smsTable.truncate();
		udpTable.truncate();
		locatedEventsTable.truncate();
		eventsTable.truncate();
		
		// Flavor-only repositories are null outside that flavor, so each one is checked before
		// truncate.
		if(activityPlusTable != null) activityPlusTable.truncate();
		if(ipPcapTable != null) ipPcapTable.truncate();
		if(l3InfoTable != null) l3InfoTable.truncate();
		if(l3PcapTable != null) l3PcapTable.truncate();
		if(rwinZeroTable != null) rwinZeroTable.truncate();
		if(tcpReportTable != null) tcpReportTable.truncate();
		if(radioExtendedTable != null) radioExtendedTable.truncate();
	}

	@Override
	public void upgradeSchema(SQLiteDatabase database, String previousState, int oldVersion, int newVersion) {
	    SdkCore core = SdkCore.instance;
	    core.logManager.defaultTarget.log("Upgrading " + previousState + " database from version " + oldVersion + " to " + newVersion);
	    
	    // Set before the steps, because the repositories and the throwaway DAOs below are all
	    // built against this helper, whose database field now holds the handle being upgraded.
	    this.database = database;
	    
	    try {
            if (oldVersion < 3002000) {
                core.logManager.defaultTarget.log("Upgrading to 3002000");
                
                // A fresh EntityDao is built for this step instead of using operatorTable, which
                // holds a KeyedEntityCache.
                EntityDao<LogOperator> dao = new EntityDao<LogOperator>(this, new EntityDefinition<LogOperator>(LogOperator.class));
                dao.flush();
                
                EntityDao<LogActiveCall> callDao = new EntityDao<LogActiveCall>(this, new EntityDefinition<LogActiveCall>(LogActiveCall.class));
                // An IllegalStateException from createTable is swallowed so the step finishes; any
                // other exception escapes to the outer catch.
                try {
                    callDao.createTable();
                } catch (IllegalStateException ex) {			    
                    //ignore
                }
            }
            
            if (oldVersion < 3003000) {
                core.logManager.defaultTarget.log("Upgrading to 3003000");

                // These two fields are only assigned in the flavor branch of the constructor,
                // hence the null checks.
                if (rwinZeroTable != null) {
                    rwinZeroTable.truncate();
                }
                
                if (tcpReportTable != null) {
                    tcpReportTable.truncate();
                }
                
                new EntityDao<LogActiveCall>(this, new EntityDefinition<LogActiveCall>(LogActiveCall.class)).flush();
                EntityDao<LogHttp> httpDao = new EntityDao<LogHttp>(this, new EntityDefinition<LogHttp>(LogHttp.class));
                httpDao.flush();
                // Every http row read back after the flush gets isStreams set to false and is
                // staged on the same DAO.
                List<LogHttp> httpLogs = httpDao.selectAll();
                for (LogHttp httpRecord : httpLogs) {
                    httpRecord.setIsStreams(false);                 
                    httpDao.stage(httpRecord);
                }
                
                new EntityDao<LogLocationSummary>(this, new EntityDefinition<LogLocationSummary>(LogLocationSummary.class)).flush();
                new EntityDao<LogRadio>(this, new EntityDefinition<LogRadio>(LogRadio.class)).flush();
                new EntityDao<LogSystem>(this, new EntityDefinition<LogSystem>(LogSystem.class)).flush();
            }
            
            if(oldVersion < 4000000) {
                core.logManager.defaultTarget.log("Upgrading to 4000000");
                
                // reset runs before truncate here, the same order the catch block uses before it
                // calls createSchema.
                locationSummaryTable.reset();
                locationSummaryTable.truncate();
            }
            
			if (oldVersion < 4000051) {
			    core.logManager.defaultTarget.log("Upgrading to 4000051");   

	            // A blank session entity with only its status set to SessionEnd serves as the
	            // filter for findMatching.
	            LogSession sessionFilter = sessionTable.newEntity();
	            sessionFilter.setStatus(SessionEvent.SessionEnd);
	            List<LogSession> sessionEnds = sessionTable.findMatching(sessionFilter);
	            Integer lastSessionId = null;
	            // The first match's id is taken. An empty list, or a first match whose
	            // getSessionId returns null, leaves lastSessionId null and sends control to the
	            // else branch, which only flushes the pcap caches.
	            if (sessionEnds.size() > 0) {
	                LogSession last = sessionEnds.get(0);
	                lastSessionId = last.getSessionId();
	            }
	            if (lastSessionId != null) {
	                // copy the existing pcap rows over, tagged with the ended session's id
	                if (this.ipPcapTable != null) {
		                // All old rows are read into a list before flush is called on the new
		                // cache, which is built with capacity 200, so the copy loop works from
		                // that list. Each copy keeps only secsElapsed and offset and takes the
		                // ended session's id; the staged rows are written out through flushCache
		                // after the loop.
		                List<LogIpPcap> oldVersions = new EntityDao<LogIpPcap>(this, new EntityDefinition<LogIpPcap>(LogIpPcap.class)).readAll();
		                CachedRepository<LogIpPcap> newIpPcaps = new KeyedEntityCache<LogIpPcap>(this, new EntityDefinition<LogIpPcap>(LogIpPcap.class), 200);
		                newIpPcaps.flush();
		                for (LogIpPcap old : oldVersions) {
		                    LogIpPcap fill = newIpPcaps.newEntity();		                    
		                    fill.setSessionId(lastSessionId);		                    
		                    fill.setSecsElapsed(old.getSecsElapsed());
		                    fill.setOffset(old.getOffset());
		                    newIpPcaps.stage(fill);
		                }
		                newIpPcaps.flushCache();		                
	                }
	                if (l3PcapTable != null) {
	                    // Same copy as above, for L3 pcap rows; the local is named newIpPcaps here
	                    // too but holds LogL3Pcap entities.
	                    List<LogL3Pcap> oldVersions = new EntityDao<LogL3Pcap>(this, new EntityDefinition<LogL3Pcap>(LogL3Pcap.class)).readAll();
	                    CachedRepository<LogL3Pcap> newIpPcaps = new KeyedEntityCache<LogL3Pcap>(this, new EntityDefinition<LogL3Pcap>(LogL3Pcap.class), 200);
                        newIpPcaps.flush();
                        for (LogL3Pcap old : oldVersions) {
                            LogL3Pcap fill = newIpPcaps.newEntity();                            
                            fill.setSessionId(lastSessionId);
                            
                            fill.setSecsElapsed(old.getSecsElapsed());
                            fill.setOffset(old.getOffset());
                            newIpPcaps.stage(fill);
                        }                        
                        newIpPcaps.flushCache();                        
                    }
	                
	            } else {
	                // Without an ended-session id there is nothing to tag the rows with, so
	                // existing pcap rows are not copied and the caches are only flushed.
	                if (this.ipPcapTable != null) {
	                    new KeyedEntityCache<LogIpPcap>(this, new EntityDefinition<LogIpPcap>(LogIpPcap.class), 200).flush();
	                }
	                if (l3PcapTable != null) {
                        new KeyedEntityCache<LogL3Pcap>(this, new EntityDefinition<LogL3Pcap>(LogL3Pcap.class), 200).flush();
                    }
	            }
			}
			
			if(oldVersion < 4001000) {
				core.logManager.defaultTarget.log("Upgrading to 4001000");
				
				new EntityDao<LogActiveCall>(this, new EntityDefinition<LogActiveCall>(LogActiveCall.class)).flush();
				new EntityDao<LogOs>(this, new EntityDefinition<LogOs>(LogOs.class)).flush();
				new EntityDao<LogNxRay>(this, new EntityDefinition<LogNxRay>(LogNxRay.class)).flush();
			}
			
			if(oldVersion < 4001001) {
			    core.logManager.defaultTarget.log("Upgrading to 4001001");
			}
			
			if(oldVersion < 4001002) {
			    core.logManager.defaultTarget.log("Upgrading to 4001002");
			    
			    new EntityDao<LogNxRay>(this, new EntityDefinition<LogNxRay>(LogNxRay.class)).flush();
			}
			
			if(oldVersion < 4001003) {
			    core.logManager.defaultTarget.log("Upgrading to 4001013");
			    
                // radioTable is flushed in three separate steps (4001003, 4003001 and 5000002), so
                // a database older than 4001003 flushes it three times in one upgrade.
                radioTable.flush();
            }
			
			if(oldVersion < 4003001) {
			    core.logManager.defaultTarget.log("Upgrading to 4003001");
			    
                radioTable.flush();
            }
			
			if(oldVersion < 5000000) {
			    core.logManager.defaultTarget.log("Upgrading to 5000000");

			    new EntityDao<LogDevice>(this, new EntityDefinition<LogDevice>(LogDevice.class)).flush();
			    
			    // radioExtendedTable is flavor-only and is checked; videoStreamingTable is
			    // assigned in every flavor and is truncated without a check.
			    if(radioExtendedTable != null) radioExtendedTable.truncate();
			    videoStreamingTable.truncate();
			    
			    new EntityDao<LogEvents>(this, new EntityDefinition<LogEvents>(LogEvents.class)).flush();
                new EntityDao<LogLocatedEvents>(this, new EntityDefinition<LogLocatedEvents>(LogLocatedEvents.class)).flush();
            }
			
            if(oldVersion < 5000002) {
                core.logManager.defaultTarget.log("Upgrading to 5000002");
                
                radioTable.flush();
            }
            
            if(oldVersion < 5005000) {
                core.logManager.defaultTarget.log("Upgrading to 5005000");

                new EntityDao<LogSystem>(this, new EntityDefinition<LogSystem>(LogSystem.class)).flush();
            }
            
            if(oldVersion < 6000000) {
                core.logManager.defaultTarget.log("Upgrading to 6000000");
                
                smsTable.truncate();
            }
            
            if(oldVersion < 6001002) {
                core.logManager.defaultTarget.log("Upgrading to 6001002");
                
                // Uses the eventsTable field directly, unlike the 5000000 step, which built a new
                // EntityDao for LogEvents.
                eventsTable.flush();
            }
            
            if(oldVersion < 6002000) {
                core.logManager.defaultTarget.log("Upgrading to 6002000");
                
                udpTable.truncate();
            }

            if(oldVersion < 6003000) {
                core.logManager.defaultTarget.log("Upgrading to 6003000");
                
                // Flushes the eight per-test repositories, ftp through udp, in the order they are
                // declared.
                ftpTable.flush();
        		pingTable.flush();
        		httpTable.flush();
        		webBrowsingTable.flush();
        		activeCallTable.flush();
        		videoStreamingTable.flush();
        		smsTable.flush();
        		udpTable.flush();
            }
		} catch(Exception ex) {
		    core.logManager.defaultTarget.logError(ex);
		    
            nxRayTable.reset();
            activityTable.reset();
            operatorTable.reset();
            deviceTable.reset();
            osTable.reset();
            systemTable.reset();
            mobileTable.reset();
            sessionTable.reset();
            radioTable.reset();
            ipTable.reset();
            locationTable.reset();
            locationSummaryTable.reset();
            ftpTable.reset();
            pingTable.reset();
            httpTable.reset();
            webBrowsingTable.reset();
            activeCallTable.reset();
            videoStreamingTable.reset();
            smsTable.reset();
            udpTable.reset();
            locatedEventsTable.reset();
            eventsTable.reset();
            
            // Same null checks as in createSchema, for the flavor-only repositories.
            if(activityPlusTable != null) activityPlusTable.reset();
            if(ipPcapTable != null) ipPcapTable.reset();
            if(l3InfoTable != null) l3InfoTable.reset();
            if(l3PcapTable != null) l3PcapTable.reset();
            if(rwinZeroTable != null) rwinZeroTable.reset();
            if(tcpReportTable != null) tcpReportTable.reset();
            if(radioExtendedTable != null) radioExtendedTable.reset();
            
            // createSchema stores the database again and truncates every repository, so a failed
            // upgrade ends on the same path as a fresh schema.
            createSchema(database);
		}
	}
}
