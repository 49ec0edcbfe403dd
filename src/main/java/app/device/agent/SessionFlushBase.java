package app.device.agent;

import android.content.Context;

import app.analytics.CommonUtils;
import app.core.SdkCore;
import app.meltemex.util.NxUtils;
import app.persistence.LogDatabase;
import app.persistence.cache.SqliteStorage;

import ch.dorlevan.meltemex.core.persistence.entities.Client;
import ch.dorlevan.meltemex.core.persistence.entities.Session;
import ch.dorlevan.meltemex.core.persistence.entities.SessionPart;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.zip.ZipOutputStream;

/**
 * Base of the session flushers: the packet files they write into the "zips" directory and the
 * part each writer is given.
 */
public abstract class SessionFlushBase {

	public SdkCore core = SdkCore.instance;

	/**
	 * Opens the session's own log database; the caller closes it.
	 */
	public SqliteStorage openDatabase(Session session) {
		LogDatabase db = new LogDatabase(SdkCore.appFlavor);
		db.open(NxUtils.getSessionDbName(session), 6003000);
		return db;
	}

	public File createPacketFile(Client client, int packetId) {
		File dir = core.context.getDir("zips", Context.MODE_PRIVATE);
		return new File(dir, CommonUtils.formatUs("%s_%d.zip", client.getInstallId(), packetId));
	}

	public ZipOutputStream openZip(File file) throws FileNotFoundException {
		return new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
	}

	public static class PartContext {
		public final int sessionId;
		public final int partIndex;
		public final int packetId;
		/** Wall-clock ms of the session start. */
		public final long sessionStart;

		public PartContext(SessionPart part, int packetId, long sessionStart) {
			this.sessionId = part.getSessionId();
			this.partIndex = part.getPartId();
			this.packetId = packetId;
			this.sessionStart = sessionStart;
		}
	}
}
