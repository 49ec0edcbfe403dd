package app.call;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import app.core.SdkCore;
import app.log.Logger;

import java.util.LinkedList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class RilLogConsumer implements LogSource {
	
	/**
	 * A null authority makes startPolling return without scheduling anything.
	 */
	public String authority = null;
	public LinkedList<LogLineListener> consumers = new LinkedList<LogLineListener>();
	public Logger logger = null;
	public ScheduledThreadPoolExecutor executor;
	public boolean running;
	public SdkCore hub;
	
	public RilLogConsumer(String authority) {
		this.authority = authority;
		
		executor = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				return new Thread(r);
			}
		});
		hub = SdkCore.instance;
		running = false;
	}
	
	@Override
	public void setLogSink(Logger logger) {
		// When a different logger replaces an existing one, a separator line is written to the old
		// logger first.
		synchronized (consumers) {
			if (logger != this.logger && this.logger != null)
				this.logger.log("------------------================== ==================------------------");
			this.logger = logger;
		}
	}
	
	@Override
	public void removeListener(LogLineListener listener) {
		synchronized (consumers) {
			consumers.remove(listener);
		}
	}
	
	/** Registers a listener for retrieved log lines. */
	@Override
	public void addListener(LogLineListener listener) {
		
		synchronized (consumers) {
			consumers.add(listener);
		}
	}
	
	// poll the provider and call listeners
	public void startPolling() {
		// The running flag keeps a second repeating task from being scheduled on the same
		// executor.
		if (running || authority == null)
			return;
		running = true;
		// The first poll runs immediately (delay 0) and then at a fixed rate of 1000 ms.
		executor.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				hub.profiler.beginEvent("RilProviderConsumer");
				synchronized (consumers) {
					
					Cursor cursor = null;
					try {
						Uri uri = Uri.parse("content://" + authority + "/logs");
						ContentResolver cr = hub.context.getContentResolver();
						cursor = cr.query(uri, null, null, null, null);
						
						// There are three outcomes: rows are delivered and the failure count is
						// reset; an empty cursor records nothing; a null cursor is logged and
						// counted as a failure.
						if (cursor != null && cursor.moveToFirst()) {
							do {
								String line = cursor.getString(0);
								for (LogLineListener listener : consumers)
									listener.onLogLine(line);
							}
							while (cursor.moveToNext());
							hub.deviceStore.resetFailures("logs");
						}
						else
							if (cursor == null) {
								hub.logManager.defaultTarget.log("Error when retrieving data from log provider");
								hub.deviceStore.recordFailure("logs");
							}
					}
					catch (Exception e) {
						hub.logManager.defaultTarget.logError(e);
						hub.deviceStore.recordFailure("logs");
					}
					finally {
						// Closing in finally releases the cursor even when a listener or the query
						// throws.
						if (cursor != null)
							cursor.close();
					}
				}
				
				hub.profiler.endEvent("RilProviderConsumer");
			}
		}, 0L, 1000L, TimeUnit.MILLISECONDS);
	}
	
	@Override
	public void stop() {
		
		// Listeners are cleared before the logger is dropped and the executor is shut down, so no
		// later delivery reaches an old listener.
		synchronized (this) {
			synchronized (consumers) {
				consumers.clear();
			}
		}
		setLogSink(null);
		executor.shutdown();
		running = false;
	}
	
}
