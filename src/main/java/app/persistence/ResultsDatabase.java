/*
 * Sets up and migrates a storage with two EntityDao repositories, one for DayCallResults and one
 * for FeedbackReport. upgradeSchema runs steps gated by thresholds from encodeVersion. If a step
 * throws, it resets and truncates both repositories, as createSchema would.
 */
package app.persistence;

import android.database.sqlite.SQLiteDatabase;

import app.core.SdkCore;
import app.persistence.cache.CachedRepository;
import app.persistence.cache.EntityDao;
import app.persistence.cache.KeyedEntityCache;
import app.persistence.cache.SqliteStorage;

import ch.dorlevan.meltemex.core.persistence.entities.DayCallResults;
import ch.dorlevan.meltemex.core.persistence.entities.FeedbackReport;

import java.util.List;

/**
 * The Class ResultsDatabase.
 */
public class ResultsDatabase extends SqliteStorage {
	/** Tables */
	public Repository<DayCallResults> callResults = null;
	public Repository<FeedbackReport> feedbackReports = null;

	public ResultsDatabase() {
		super(SdkCore.instance.context);
		callResults = new EntityDao<>(this, new EntityDefinition<>(DayCallResults.class));
		feedbackReports = new EntityDao<>(this, new EntityDefinition<>(FeedbackReport.class));
	}

	@Override
	public void createSchema(SQLiteDatabase newDatabase) {
		this.database = newDatabase;

		callResults.truncate();
		feedbackReports.truncate();
	}

	@Override
	public void upgradeSchema(SQLiteDatabase newDatabase, String name, int oldVersion, int newVersion) {

		SdkCore.instance.logManager.defaultTarget.log("Upgrading " + name + " database from version " + oldVersion + " to " + newVersion);

		this.database = newDatabase;

		/* upgrade database */
		try {
			// The thresholds are independent if-blocks; encodeVersion(4, 0, 10) is 4000010, so an
			// install at 4000005 runs all three steps.
			if (oldVersion < encodeVersion(4, 0, 10)) {
				SdkCore.instance.logManager.defaultTarget.log("Upgrading to " + encodeVersion(4, 0, 10));

				CachedRepository<DayCallResults> dayCallResultsCache = new KeyedEntityCache<>(this, new EntityDefinition<>(DayCallResults.class), 100);
				dayCallResultsCache.flush();

				// The rows are read after flush, then each is staged again with its
				// retDurationForMyUsage value copied from retDuration.
				List<DayCallResults> results = dayCallResultsCache.selectAll();
				for (DayCallResults result : results) {
					result.setRetDurationForMyUsage(result.getRetDuration());
					dayCallResultsCache.stage(result);
				}

				dayCallResultsCache.flushCache();
				
			}
			
			if (oldVersion < encodeVersion(4, 0, 11)) {
				SdkCore.instance.logManager.defaultTarget.log("Upgrading to " + encodeVersion(4, 0, 11));
				
				new KeyedEntityCache<DayCallResults>(this, new EntityDefinition<>(DayCallResults.class), 100).flush();
				new KeyedEntityCache<FeedbackReport>(this, new EntityDefinition<>(FeedbackReport.class), 100).flush();
			}
			
			if (oldVersion < encodeVersion(6, 4, 0)) {
				SdkCore.instance.logManager.defaultTarget.log("Upgrading to " + encodeVersion(6, 4, 0));
				
				new KeyedEntityCache<FeedbackReport>(this, new EntityDefinition<>(FeedbackReport.class), 100).flush();
				
			}
			
		} catch (Exception e) {
			SdkCore.instance.logManager.defaultTarget.logError(e);

			// Both are reset first, then the handle is stored and both are truncated, which
			// repeats the steps of createSchema inline.
			callResults.reset(); feedbackReports.reset();

			this.database = newDatabase;
			callResults.truncate(); feedbackReports.truncate();
		}
	}
	
	/*
	 * transforms the given version into an integer value
	 */
	public final int encodeVersion(int major, int minor, int patch) {
		// For example, (6, 4, 0) gives 6004000. Minor and patch must stay below 1000 or they run
		// into the next field, and majors of 2148 and above overflow int.
		return major * 1000000 + minor * 1000 + patch * 1;
	}

}
