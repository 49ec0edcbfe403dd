/*
 * Turns logged sessions into packet files for a registered client. onFlushStart flushes each
 * complete session the session manager hands out, then flushes the parts of the current passive
 * session. onFlushEnd flushes sessions with the manager's flag set to true. It then closes the
 * current part of every passive session that is still logging and flushes those parts.
 * flushSessionParts writes each part into its own zip file through writePart and records one
 * LogPacket per part. It then marks the parts and packets flushed together and resets the flush
 * marker.
 */
package app.device.agent;

import android.os.SystemClock;

import app.call.model.LicenseType;
import app.call.model.SessionEvent;
import app.call.model.SessionTrigger;
import app.core.AppFlavor;
import app.core.BaseService;
import app.core.Preferences;
import app.core.SdkCore;
import app.analytics.CommonUtils;
import app.format.DateFormats;
import app.persistence.LogDatabase;
import app.persistence.cache.SqliteStorage;

import ch.dorlevan.meltemex.core.persistence.entities.Client;
import ch.dorlevan.meltemex.core.persistence.entities.LogPacket;
import ch.dorlevan.meltemex.core.persistence.entities.Session;
import ch.dorlevan.meltemex.core.persistence.entities.SessionPart;
import ch.dorlevan.meltemex.core.persistence.logentities.LogSession;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipOutputStream;

public abstract class PassiveLogWriter extends SessionFlusher
{
	/**
	 * Read when the instance is created; flushSessionParts calls ensureLoaded on it before logging
	 * OS info through its flushTarget.
	 */
	public BaseService settings = SdkCore.instance.defaultService;

	@Override
	public void onFlushStart()
	{
		Client client;
		Session session;
		
	    try 
	    {
			core.logManager.defaultTarget.log("Start passive logWriterAgent");
			
			client = core.repositories.clientService.getCurrentClient();
			// A null client or one still pending registration gets no flushing at all, only the
			// log line below.
			if (client != null && client.getStatus() != Client.Status.PendingRegister)
			{
				// The formatter's time zone is set to the server's offset before anything is
				// written, so flushed timestamps follow server time.
				core.environment.timestampFormat.setTimeZone(DateFormats.timeZoneById(client.getServerTimezoneOffset()));
				
				// The loop ends only when the manager returns null; each flushed session is staged
				// right after it is written.
				while ((session = core.repositories.sessionManager.getNextSessionToFlush(client, false)) != null)
				{
					flushSession(client, session);
					core.database.sessions.stage(session);
				}
				
				// The passive session is flushed part by part, apart from the complete sessions
				// handled above.
				session = core.repositories.sessionManager.findPassiveSession();
				if (session != null)
				{
					flushSessionParts(client, session);
					core.database.sessions.stage(session);
				}

				if (isSendDue())
					scheduleNextSend(client);
			}
			else
			{
				core.logManager.defaultTarget.log("Client not registered");
			}
	    } 
	    catch (Exception e)
	    {
	    	// The logger call has its own guard, so a failing logger cannot escape, and the stop
	    	// message below is still tried.
	    	try { core.logManager.defaultTarget.logError(e); } catch (Exception t) {}
		} 
	    
	    try { core.logManager.defaultTarget.log("Stop passive logWriterAgent"); } catch (Exception t) {}
	}
	
	@Override
	public void onFlushEnd()
	{
        // Taken before any flushing, so the rollover below is given the whole seconds spent since
        // this point.
        long currentElapsedRealtime = SystemClock.elapsedRealtime();
		Client client = core.repositories.clientService.getCurrentClient();
		if (client == null || client.getStatus() == Client.Status.PendingRegister)
		{
			core.logManager.defaultTarget.log("Client not registered");
			return;
		}
		core.environment.timestampFormat.setTimeZone(DateFormats.timeZoneById(client.getServerTimezoneOffset()));
		
		// The argument is true here, unlike the false passed in onFlushStart.
		Session session = core.repositories.sessionManager.getNextSessionToFlush(client, true);
		while (session != null)
		{
			flushSession(client, session);
			core.database.sessions.stage(session);
			session = core.repositories.sessionManager.getNextSessionToFlush(client, true);
		}
		
		// This entity is only a pattern for findMatching: it selects sessions in Logging status
		// with this install id, a QoE license, the Passive trigger and not invalidated.
		Session passiveSession = core.database.sessions.newEntity();
		passiveSession.setStatus(Session.SessionStatus.Logging);
		passiveSession.setInstallId(client.getInstallId());
		passiveSession.setLicense(LicenseType.QoE);
		passiveSession.setSessionTrigger(SessionTrigger.Passive);
		passiveSession.setInvalidated(false);
		List<Session> passiveSessions = core.database.sessions.findMatching(passiveSession);

		if (passiveSessions.size() > 1)
			core.logManager.defaultTarget.log("WARNING: " + passiveSessions.size() + " passive session logging at same time!");

		for (Session logging : passiveSessions) 
		{
			core.database.sessions.update(logging, logging);
			// The elapsed milliseconds are cut to whole seconds, so 2500 ms passes 2.
			core.repositories.sessionManager.rollOverPart(logging, (int)((SystemClock.elapsedRealtime() - currentElapsedRealtime) / 1000));
			flushSessionParts(client, logging);
			core.database.sessions.stage(logging);
		}
		
		if (isSendDue())
			scheduleNextSend(client);
		
		core.database.sessions.stage(passiveSession);
	}

	/**
	 * Clients that are not Registered leave the session alone, except Blacklisted ones. For those
	 * the session is marked flushed and packets from the expected packet id are marked for
	 * deletion, with no files written.
	 */
	public final void flushSessionParts(Client client, Session session)
	{
		SqliteStorage logs = null;
		try
		{
			if (client.getStatus() != Client.Status.Registered)
			{
				if (client.getStatus() == Client.Status.Blacklisted)
				{
					core.repositories.sessionManager.markSessionFlushed(session);
					core.logManager.defaultTarget.log("Client blacklisted, packets not flushed");
                    core.repositories.logPackets.markPacketsForDeletion(client, client.getExpectedPacketId());
				}
				return;
			}
			core.environment.timestampFormat.setTimeZone(DateFormats.timeZoneById(client.getServerTimezoneOffset()));
			
			// Opened once for all parts and closed in the finally block, also on each early return
			// and on exceptions.
			logs = openDatabase(session);
			
			settings.ensureLoaded();
			settings.flushTarget.logOsInfo(((LogDatabase)logs).operatingSystems, session);			
			LogSession sessionStart = core.repositories.logSessionManager.findEarliestSession(logs, session.getSessionId(), SessionEvent.SessionStart);
			// Without a SessionStart timestamp, part offsets cannot become absolute times. The
			// session is invalidated, and the catch below logs only the exception's message.
			if (sessionStart == null || sessionStart.getTimestamp() == null)
			{
				core.repositories.sessionManager.invalidateSession(session);
				throw new IllegalStateException("Aborting: SessionStart not logged");
			}
			
			// The timestamp is read as milliseconds, since part seconds are multiplied by 1000 and
			// added to it. A string that does not parse falls into the generic catch.
			long sessionStartTimestamp = Long.parseLong(sessionStart.getTimestamp());
			List<SessionPart> parts = core.repositories.sessionManager.getFlushedParts(session);
			// Nothing is marked flushed when there are no parts; the database is still closed.
			if (parts.size() <= 0)
			{
				core.logManager.defaultTarget.log("Current session still has not parts to flush");
				return;
			}
			
            core.logManager.defaultTarget.log("flushPassivePart");
	
			long startTime;
			long endTime;
	
			LinkedList<LogPacket> packets = new LinkedList<LogPacket>();
			
			// Packet ids run consecutively from the client's next id, one per part.
			int packetId = client.getNextPacketId();
			// Zip storage is trimmed for every app flavor except the one tested here.
			if (SdkCore.appFlavor != AppFlavor.MelteMexPlus)
				core.repositories.logPackets.trimZipStorage();
			
			for (SessionPart part : parts)
			{				
		    	// A part whose start is not before its end, such as 30 to 30 seconds, invalidates
		    	// the whole session. Packets already built earlier in this loop are still recorded
		    	// with all parts, and the flush marker is reset.
		    	if (part.getStartSec() >= part.getEndSec()) 
				{
					core.logManager.defaultTarget.log(
						CommonUtils.formatUs("Invalidate full session %d: part %d FROM %d - %d secs", 
							part.getSessionId(), part.getPartId(), part.getStartSec(), part.getEndSec()));
		    		
					core.repositories.sessionManager.invalidateSession(session);
					core.repositories.sessionManager.markFlushedWithPackets(client, session, parts, packets);
                    Preferences.setFlushMarker(0);
					return;
				}
				core.logManager.defaultTarget.log(CommonUtils.formatUs("PART %d FROM %d - %d secs", part.getPartId(), part.getStartSec(), part.getEndSec()));
	    		
	    		File partFile = createPacketFile(client, packetId);
	    		ZipOutputStream zipOutput = openZip(partFile);
	    		
	    		long partStart = System.nanoTime();

				PartContext pack = new PartContext(part, packetId, sessionStartTimestamp);
	    		try
	    		{
	    		// finish completes the zip entries, and the finally block closes the stream even
	    		// if writePart throws. Such an exception ends the loop in the generic catch,
	    		// without markFlushedWithPackets.
	    		writePart(logs, zipOutput, pack);		
	    		
	    			zipOutput.finish();
	    		}
	    		finally
	    		{
	    			zipOutput.close();
	    		}
	    		core.logManager.defaultTarget.log(CommonUtils.formatUs("PART generation: %d ms", (System.nanoTime() - partStart) / 1000 / 1000));
	    		
	    		// Example: a session start of 1,000,000 ms and a part from 10 to 70 seconds give
	    		// 1,010,000 to 1,070,000 ms. The long cast keeps seconds times 1000 from
	    		// overflowing int.
	    		startTime = sessionStartTimestamp + ((long)part.getStartSec() * 1000);
	    		endTime = sessionStartTimestamp + ((long)part.getEndSec() * 1000);
	    		LogPacket packetForPart = core.repositories.sessionManager.createLogPacket(session, packetId, partFile.getAbsolutePath(), startTime, endTime);
				packetForPart.setPartTrigger(part.getPartTrigger());
	    		
				packets.add(packetForPart);
				
				core.logManager.defaultTarget.log(CommonUtils.formatUs("Finished writing part to disk. Session: %d, part: %d", session.getSessionId(), part.getPartId()));
	    		
				packetId++;
			}
			
			// All parts and their packets are marked in one call after the loop.
			core.repositories.sessionManager.markFlushedWithPackets(client, session, parts, packets);
            Preferences.setFlushMarker(0);			
		}
		catch (IllegalStateException ex) 
		{
			// Only the message is logged here, while other exceptions go to logError.
			core.logManager.defaultTarget.log(ex.getMessage());
		}
		catch (Exception ex)
		{
			try { core.logManager.defaultTarget.logError(ex); } catch (Exception t) {}
		}
		finally
		{
			if (logs != null)
				logs.close();
		}
	}

}
