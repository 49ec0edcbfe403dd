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
	public BaseService settings = SdkCore.AppServices.baseService;

	@Override
	public void onFlushStart()
	{
		Client client;
		Session session;
		
	    try 
	    {
			core.logging.logger.log("Start passive logWriterAgent");
			
			client = core.dataServices.clientService.getClient();
			if (client != null && client.getStatus() != Client.Status.PendingRegister)
			{
				dateFormat.setTimeZone(DateFormats.timeZoneById(client.getServerTimezoneOffset()));
				
				while ((session = core.dataServices.sessionService.nextPendingSession(client, false)) != null)
				{
					flushSession(client, session);
					core.repositories.sessionRepository.save(session);
				}
				
				session = core.dataServices.sessionService.findLoggingSession(client);
				if (session != null)
				{
					flushSessionParts(client, session);
					core.repositories.sessionRepository.save(session);
				}

				if (isSendDue())
					scheduleNextSend(client);
			}
			else
			{
				core.logging.logger.log("Client not registered");
			}
	    } 
	    catch (Exception e)
	    {
	    	try { core.logging.logger.error(e); } catch (Exception t) {}
		} 
	    
	    try { core.logging.logger.log("Stop passive logWriterAgent"); } catch (Exception t) {}
	}
	
	@Override
	public void onFlushEnd()
	{
        long currentElapsedRealtime = SystemClock.elapsedRealtime();
		Client client = core.dataServices.clientService.getClient();
		if (client == null || client.getStatus() == Client.Status.PendingRegister)
		{
			core.logging.logger.log("Client not registered");
			return;
		}
		dateFormat.setTimeZone(DateFormats.timeZoneById(client.getServerTimezoneOffset()));
		
		Session session = core.dataServices.sessionService.nextPendingSession(client, true);
		while (session != null)
		{
			flushSession(client, session);
			core.repositories.sessionRepository.save(session);
			session = core.dataServices.sessionService.nextPendingSession(client, true);
		}
		
		Session passiveSession = core.repositories.sessionRepository.create();
		passiveSession.setStatus(Session.SessionStatus.Logging);
		passiveSession.setInstallId(client.getInstallId());
		passiveSession.setLicense(LicenseType.QoE);
		passiveSession.setSessionTrigger(SessionTrigger.Passive);
		passiveSession.setInvalidated(false);
		List<Session> passiveSessions = core.repositories.sessionRepository.findMatching(passiveSession);

		if (passiveSessions.size() > 1)
			core.logging.logger.log("WARNING: " + passiveSessions.size() + " passive session logging at same time!");

		for (Session logging : passiveSessions) 
		{
			core.repositories.sessionRepository.refresh(logging, logging);
			core.dataServices.sessionService.setDuration(logging, (int)(core.timeServices.clock.elapsedMillisSince(currentElapsedRealtime) / 1000));
			flushSessionParts(client, logging);
			core.repositories.sessionRepository.save(logging);
		}
		
		if (isSendDue())
			scheduleNextSend(client);
		
		core.repositories.sessionRepository.save(passiveSession);
	}

	public final void flushSessionParts(Client client, Session session)
	{
		SqliteStorage logs = null;
		try
		{
			if (client.getStatus() != Client.Status.Registered)
			{
				if (client.getStatus() == Client.Status.Blacklisted)
				{
					core.dataServices.sessionService.markUnflushed(session);
					core.logging.logger.log("Client blacklisted, packets not flushed");
                    core.dataServices.packetService.resetExpectedPacket(client, client.getExpectedPacketId());
				}
				return;
			}
			dateFormat.setTimeZone(DateFormats.timeZoneById(client.getServerTimezoneOffset()));
			
			logs = openLogs(session);
			
			settings.ensureLoaded();
			settings.flushTarget.logOsInfo(((LogDatabase)logs).database, session);			
			LogSession sessionStart = core.dataServices.logSessionService.findEvent(logs, session.getSessionId(), SessionEvent.SessionStart);
			if (sessionStart == null || sessionStart.getTimestamp() == null)
			{
				core.dataServices.sessionService.invalidate(session);
				throw new IllegalStateException("Aborting: SessionStart not logged");
			}
			
			long sessionStartTimestamp = Long.parseLong(sessionStart.getTimestamp());
			List<SessionPart> parts = core.dataServices.sessionService.getParts(session);
			if (parts.size() <= 0)
			{
				core.logging.logger.log("Current session still has not parts to flush");
				return;
			}
			
            core.logging.logger.log("flushPassivePart");
	
			long startTime;
			long endTime;
	
			LinkedList<LogPacket> packets = new LinkedList<LogPacket>();
			
			int packetId = client.getNextPacketId();
			if (SdkCore.appFlavor != AppFlavor.MelteMexPlus)
				core.dataServices.packetService.purge();
			
			for (SessionPart part : parts)
			{				
		    	if (part.getStartSec() >= part.getEndSec()) 
				{
					core.logging.logger.log(
						CommonUtils.formatUs("Invalidate full session %d: part %d FROM %d - %d secs", 
							part.getSessionId(), part.getPartId(), part.getStartSec(), part.getEndSec()));
		    		
					core.dataServices.sessionService.invalidate(session);
					core.dataServices.sessionService.commitPackets(client, session, parts, packets);
                    Preferences.setFlushMarker(0);
					return;
				}
				core.logging.logger.log(CommonUtils.formatUs("PART %d FROM %d - %d secs", part.getPartId(), part.getStartSec(), part.getEndSec()));
	    		
	    		File partFile = createPacketFile(client, packetId);
	    		ZipOutputStream zipOutput = openZipStream(partFile);
	    		
	    		long partStart = System.nanoTime();

				LogWriter.PartContext pack = new LogWriter.PartContext(part, packetId, sessionStartTimestamp);
	    		writePart(logs, zipOutput, pack);		
	    		
	    		zipOutput.finish();
	    		zipOutput.close();
	    		core.logging.logger.log(CommonUtils.formatUs("PART generation: %d ms", (System.nanoTime() - partStart) / 1000 / 1000));
	    		
	    		startTime = sessionStartTimestamp + ((long)part.getStartSec() * 1000);
	    		endTime = sessionStartTimestamp + ((long)part.getEndSec() * 1000);
	    		LogPacket packetForPart = core.dataServices.sessionService.createPacket(session, packetId, partFile.getAbsolutePath(), startTime, endTime);
				packetForPart.setPartTrigger(part.getPartTrigger());
	    		
				packets.add(packetForPart);
				
				core.logging.logger.log(CommonUtils.formatUs("Finished writing part to disk. Session: %d, part: %d", session.getSessionId(), part.getPartId()));
	    		
				packetId++;
			}
			
			core.dataServices.sessionService.commitPackets(client, session, parts, packets);
            Preferences.setFlushMarker(0);			
		}
		catch (IllegalStateException ex) 
		{
			core.logging.logger.log(ex.getMessage());
		}
		catch (Exception ex)
		{
			try { core.logging.logger.error(ex); } catch (Exception t) {}
		}
		finally
		{
			if (logs != null)
				logs.close();
		}
	}

}
