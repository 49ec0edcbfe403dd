/*
 * Moves log packets between upload states in the app database. confirmUpload moves WaitingUpload
 * packets to WaitingUploadConfirmation. Packets in either state move to WaitingZipDelete when
 * uploads are marked, when config forbids their session trigger, or when zip storage grows too
 * large. getPacketsPendingDelete then returns the rows that reached WaitingZipDelete. Each lookup
 * fills a probe entity from newEntity, passes it to findMatching and then hands it to remove.
 * markPacketsForDeletion, confirmUpload, markUploadedForDeletion and updatePacketStatus hold the
 * app.database monitor, while promoteLogPackets and trimZipStorage do not take it themselves.
 */
package app.client.store;

import app.core.AppFlavor;
import app.core.SdkCore;
import app.call.model.SessionTrigger;

import ch.dorlevan.meltemex.core.persistence.entities.Client;
import ch.dorlevan.meltemex.core.persistence.entities.Config;
import ch.dorlevan.meltemex.core.persistence.entities.LogPacket;
import ch.dorlevan.meltemex.core.persistence.entities.LogPacket.PacketStatus;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LogPacketManager {

	public SdkCore app = SdkCore.instance;

	/**
	 * Only this client's WaitingUpload packets are checked. A packet moves to WaitingZipDelete
	 * when config disallows its trigger, and Manual and Scheduled are both gated by the
	 * active-test flag. Packets with any other trigger, or an allowed one, are left as they are.
	 */
	public void promoteLogPackets(Client client) {
		Config config = app.repositories.configService.getOrCreateConfig(client.getInstallId());

		boolean passiveTestAllowed = config.getPassiveSessionsAllowed();
		boolean feedbackSessionAllowed = config.getFeedbackSessionsAllowed();
		boolean oneButtonTestAllowed = config.getOneButtonTestAllowed();
		boolean activeTestAllowed = config.getActiveTestAllowed();


		LogPacket logPacketExample = app.database.logPacketDao.newEntity();
		logPacketExample.setInstallId(client.getInstallId());
		logPacketExample.setStatus(PacketStatus.WaitingUpload);

		List<LogPacket> logPackets = app.database.logPacketDao.findMatching(logPacketExample);

		for (LogPacket logPacket : logPackets) {

			if (logPacket.getSessionTrigger() == SessionTrigger.Passive && !passiveTestAllowed) {
				logPacket.setStatus(PacketStatus.WaitingZipDelete);
				app.database.logPacketDao.stage(logPacket);
				app.logManager.defaultTarget.log("Promoted logPacket: " + logPacket.getPacketId() +
						" to waiting zip delete for client: " + client.getUserId());
			}
			else if (logPacket.getSessionTrigger() == SessionTrigger.Feedback && !feedbackSessionAllowed) {
				logPacket.setStatus(PacketStatus.WaitingZipDelete);
				app.database.logPacketDao.stage(logPacket);
				app.logManager.defaultTarget.log("Promoted logPacket: " + logPacket.getPacketId() +
						" to waiting zip delete for client: " + client.getUserId());
			}
			else if (logPacket.getSessionTrigger() == SessionTrigger.Onebutton && !oneButtonTestAllowed) {
				logPacket.setStatus(PacketStatus.WaitingZipDelete);
				app.database.logPacketDao.stage(logPacket);
				app.logManager.defaultTarget.log("Promoted logPacket: " + logPacket.getPacketId() +
						" to waiting zip delete for client: " + client.getUserId());
			}
			else if (logPacket.getSessionTrigger() == SessionTrigger.Manual && !activeTestAllowed) {
				logPacket.setStatus(PacketStatus.WaitingZipDelete);
				app.database.logPacketDao.stage(logPacket);
				app.logManager.defaultTarget.log("Promoted logPacket: " + logPacket.getPacketId() +
						" to waiting zip delete for client: " + client.getUserId());
			}
			else if (logPacket.getSessionTrigger() == SessionTrigger.Scheduled && !activeTestAllowed) {
				logPacket.setStatus(PacketStatus.WaitingZipDelete);
				app.database.logPacketDao.stage(logPacket);
				app.logManager.defaultTarget.log("Promoted logPacket: " + logPacket.getPacketId() +
						" to waiting zip delete for client: " + client.getUserId());
			}
		}

		app.database.logPacketDao.remove(logPacketExample);
	}

	/**
	 * No install id is set on the probe, so WaitingZipDelete packets of every client are returned.
	 */
	public List<LogPacket> getPacketsPendingDelete() {
		LogPacket packetExample = app.database.logPacketDao.newEntity();
		packetExample.setStatus(PacketStatus.WaitingZipDelete);

		List<LogPacket> logPackets = app.database.logPacketDao.findMatching(packetExample);

		app.database.logPacketDao.remove(packetExample);

		return logPackets;
	}

	/**
	 * Only the exact packet id is affected, searched first in WaitingUpload and then in
	 * WaitingUploadConfirmation. At most the first match of each search is moved to
	 * WaitingZipDelete.
	 */
	public void markPacketsForDeletion(Client client, int packetId)
	{
		synchronized (app.database) {

			LogPacket logPacketExample = app.database.logPacketDao.newEntity();
			logPacketExample.setStatus(PacketStatus.WaitingUpload);
			logPacketExample.setInstallId(client.getInstallId());
			logPacketExample.setPacketId(packetId);

			List<LogPacket> logPackets = app.database.logPacketDao.findMatching(logPacketExample);
			if (logPackets.size() > 0) {
				LogPacket packet = logPackets.get(0);
				app.logManager.defaultTarget.log("Marked for deletion: " + packet.getZipPath());
				packet.setStatus(PacketStatus.WaitingZipDelete);
				app.database.logPacketDao.stage(packet);
			}

			app.database.logPacketDao.remove(logPacketExample);

			// A fresh probe is built because the first one was already handed to remove.
			logPacketExample = app.database.logPacketDao.newEntity();
			logPacketExample.setStatus(PacketStatus.WaitingUploadConfirmation);
			logPacketExample.setInstallId(client.getInstallId());
			logPacketExample.setPacketId(packetId);

			logPackets = app.database.logPacketDao.findMatching(logPacketExample);
			if (logPackets.size() > 0) {
				LogPacket packet = logPackets.get(0);
				app.logManager.defaultTarget.log("Marked for deletion: " + packet.getZipPath());
				packet.setStatus(PacketStatus.WaitingZipDelete);
				app.database.logPacketDao.stage(packet);
			}
			app.database.logPacketDao.remove(logPacketExample);

		}
	}

	/**
	 * Returns at once for one app flavor. When the files in app_zips total 10 MiB or more, packets
	 * are sorted oldest first by end timestamp. A 10 MiB budget is then spent from the newest
	 * packet backwards, and older packets are marked for deletion.
	 */
	public void trimZipStorage() {
		if (SdkCore.appFlavor == AppFlavor.MelteMexPlus) {
			return;
		}

		File zipDir = new File(app.context.getApplicationInfo().dataDir + "/app_zips");
		if (zipDir.exists()) {

			File[] files = zipDir.listFiles();
			int size = 0;
			for (File file : files) {size += file.length();}

			// more then 10 mb?
			if (size >= 10 * 1024 * 1024) {

				List<LogPacket> packets = app.database.logPacketDao.selectAll();
				if (packets == null || packets.size() == 0) {
					return;
				}
				int index = 0;

				Collections.sort(packets,
						new Comparator() {
							public int compare(Object leftOne, Object rightOne) {
								// End timestamps are stored as strings and parsed as longs here,
								// so a non-numeric value throws NumberFormatException.
								return Long.compare(Long.parseLong(((LogPacket)leftOne).getEndtimestamp()), Long.parseLong(((LogPacket)rightOne).getEndtimestamp()));
							}
						});

				int maxZipStorageSize = 10 * 1024 * 1024;
				int index2 = packets.size() - 1;

				// Example: with four packets, index 0 oldest, and the two newest zips at 6 and 5
				// MiB, the budget is 4 MiB after index 3 and −1 MiB after index 2, leaving index2
				// at 1. Packets 0 and 1 are then marked, and packet 2, which crossed the budget,
				// is kept.
				while((maxZipStorageSize > 0) && index2>=0) {

					File zipFile = new File(packets.get(index2).getZipPath());

					maxZipStorageSize = (int) (maxZipStorageSize - zipFile.length());

					index2--;
				}

				// If only the oldest packet pushed the total over budget, the loop leaves index2
				// at −1, and resetting it to 0 marks that packet. A budget ending at exactly 0
				// with index2 at −1 marks nothing.
				if (index2 < 0 && maxZipStorageSize < 0) {
					index2 = 0;
				}

				// A budget still above zero means every zip fits, so nothing is marked.
				if ((maxZipStorageSize <= 0) && index2 >= 0 ){

					while (index <= index2) {

						LogPacket packet = packets.get(index);

						// Packets already waiting for, or done with, zip deletion are skipped.
						if (packet.getStatus() != PacketStatus.WaitingZipDelete &&
								packet.getStatus() != PacketStatus.ZipDeleted) {

							Client client = app.repositories.clientService.findClientByInstallId(packet.getInstallId());
							// markUploadedForDeletion moves every packet of that client with an id
							// up to this one, in WaitingUpload or WaitingUploadConfirmation, not
							// only this packet.
							markUploadedForDeletion(client, packet.getPacketId());
						}
						index++;

					}
				}
			}
		}
	}

	/**
	 * Example: with lastPacketId 7 and WaitingUpload packets 5, 7 and 9, packets 5 and 7 become
	 * WaitingUploadConfirmation and 9 stays. Each found packet goes to remove after any staging,
	 * whether or not it changed.
	 */
	public void confirmUpload(Client client, int lastPacketId)
	{
		synchronized (app.database) {
			//mark all packages until (including) packetId as waiting upload confirmation
			LogPacket logPacketExample = app.database.logPacketDao.newEntity();
			logPacketExample.setStatus(PacketStatus.WaitingUpload);
			logPacketExample.setInstallId(client.getInstallId());

			List<LogPacket> logPackets = app.database.logPacketDao.findMatching(logPacketExample);
			for (LogPacket logPacket : logPackets) {
				if (logPacket.getPacketId() <= lastPacketId) {
					logPacket.setStatus(PacketStatus.WaitingUploadConfirmation);
					app.database.logPacketDao.stage(logPacket);
				}
				app.database.logPacketDao.remove(logPacket);
			}

			app.database.logPacketDao.remove(logPacketExample);
		}
	}

	/**
	 * Uses the same id threshold as confirmUpload, but packets in WaitingUpload or
	 * WaitingUploadConfirmation end in WaitingZipDelete, and each change is logged with its zip
	 * path.
	 */
	public void markUploadedForDeletion(Client client, int lastPacketId)
	{
		synchronized (app.database) {
			//mark all packages until (including) packetId as waiting zip delete
			LogPacket logPacketExample = app.database.logPacketDao.newEntity();
			logPacketExample.setStatus(PacketStatus.WaitingUpload);
			logPacketExample.setInstallId(client.getInstallId());

			List<LogPacket> logPackets = app.database.logPacketDao.findMatching(logPacketExample);
			for (LogPacket logPacket : logPackets) {
				if (logPacket.getPacketId() <= lastPacketId) {
					app.logManager.defaultTarget.log("Marked for deletion: " + logPacket.getZipPath());
					logPacket.setStatus(PacketStatus.WaitingZipDelete);
					app.database.logPacketDao.stage(logPacket);
				}
				app.database.logPacketDao.remove(logPacket);
			}

			app.database.logPacketDao.remove(logPacketExample);

			logPacketExample = app.database.logPacketDao.newEntity();
			logPacketExample.setStatus(PacketStatus.WaitingUploadConfirmation);
			logPacketExample.setInstallId(client.getInstallId());

			logPackets = app.database.logPacketDao.findMatching(logPacketExample);
			for (LogPacket logPacket : logPackets) {
				if (logPacket.getPacketId() <= lastPacketId) {
					app.logManager.defaultTarget.log("Marked for deletion: " + logPacket.getZipPath());
					logPacket.setStatus(PacketStatus.WaitingZipDelete);
					app.database.logPacketDao.stage(logPacket);
				}
				app.database.logPacketDao.remove(logPacket);
			}

			app.database.logPacketDao.remove(logPacketExample);
		}
	}

	/**
	 * The row is fetched again by the given packet's id, and that fetched instance, not the
	 * argument, gets the new status and is returned.
	 */
	public LogPacket updatePacketStatus(LogPacket packet, PacketStatus status) {
		synchronized (app.database) {
			LogPacket logPacket = app.database.logPacketDao.findById(packet);
			logPacket.setStatus(status);
			app.database.logPacketDao.stage(logPacket);
			return logPacket;
		}
	}
}
