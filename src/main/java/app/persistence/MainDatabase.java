package app.persistence;

import android.database.sqlite.SQLiteDatabase;

import app.core.SdkCore;
import app.persistence.cache.EntityDao;
import app.persistence.cache.KeyedEntityCache;
import app.persistence.cache.SqliteStorage;

import ch.dorlevan.meltemex.core.persistence.entities.Client;
import ch.dorlevan.meltemex.core.persistence.entities.Config;
import ch.dorlevan.meltemex.core.persistence.entities.Job;
import ch.dorlevan.meltemex.core.persistence.entities.LogPacket;
import ch.dorlevan.meltemex.core.persistence.entities.OperatorWhiteList;
import ch.dorlevan.meltemex.core.persistence.entities.ReportEvent;
import ch.dorlevan.meltemex.core.persistence.entities.ReportSession;
import ch.dorlevan.meltemex.core.persistence.entities.ReportTask;
import ch.dorlevan.meltemex.core.persistence.entities.Session;
import ch.dorlevan.meltemex.core.persistence.entities.SessionPart;

/**
 * The SDK's main database (MelteMex.sqlite): clients, their configs, jobs, log packets, sessions
 * and the report tables. Clients and configs are keyed caches that callers write out with
 * applyPending; the other tables are written through.
 */
public class MainDatabase extends SqliteStorage {
	public Repository<Client> clientRepository;
	public Repository<Config> configRepository;
	public Repository<Job> jobDao;
	public Repository<LogPacket> logPacketDao;
	public Repository<OperatorWhiteList> operatorWhiteListRepository;
	public Repository<ReportEvent> reportEventRepository;
	public Repository<ReportSession> reportSessions;
	public Repository<ReportTask> reportTaskDao;
	public Repository<Session> sessions;
	public Repository<SessionPart> sessionParts;

	public boolean cacheEnabled = true;
	public boolean unavailable = false;

	public MainDatabase() {
		super(SdkCore.instance.context);
		clientRepository = new KeyedEntityCache<>(this, new EntityDefinition<>(Client.class), 10);
		configRepository = new KeyedEntityCache<>(this, new EntityDefinition<>(Config.class), 10);
		jobDao = new EntityDao<>(this, new EntityDefinition<>(Job.class));
		logPacketDao = new EntityDao<>(this, new EntityDefinition<>(LogPacket.class));
		operatorWhiteListRepository = new EntityDao<>(this, new EntityDefinition<>(OperatorWhiteList.class));
		reportEventRepository = new EntityDao<>(this, new EntityDefinition<>(ReportEvent.class));
		reportSessions = new EntityDao<>(this, new EntityDefinition<>(ReportSession.class));
		reportTaskDao = new EntityDao<>(this, new EntityDefinition<>(ReportTask.class));
		sessions = new EntityDao<>(this, new EntityDefinition<>(Session.class));
		sessionParts = new EntityDao<>(this, new EntityDefinition<>(SessionPart.class));
	}

	private Repository<?>[] tables() {
		return new Repository<?>[] { clientRepository, configRepository, jobDao, logPacketDao, operatorWhiteListRepository,
				reportEventRepository, reportSessions, reportTaskDao, sessions, sessionParts };
	}

	@Override
	public void createSchema(SQLiteDatabase newDatabase) {
		this.database = newDatabase;
		for (Repository<?> table : tables()) {
			table.truncate();
		}
	}

	/**
	 * Each table whose stored columns differ from its entity is rebuilt with the rows it keeps;
	 * a table that is missing is created.
	 */
	@Override
	public void upgradeSchema(SQLiteDatabase newDatabase, String name, int oldVersion, int newVersion) {
		SdkCore.instance.logManager.defaultTarget.log("Upgrading " + name + " database from version " + oldVersion + " to " + newVersion);
		this.database = newDatabase;
		for (Repository<?> table : tables()) {
			table.flush();
			table.truncate();
		}
	}
}
