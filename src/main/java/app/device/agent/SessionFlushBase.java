package app.device.agent;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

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
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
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
		/** Session seconds the part covers, both ends included. */
		public final int startSec;
		public final int endSec;

		public PartContext(SessionPart part, int packetId, long sessionStart) {
			this.sessionId = part.getSessionId();
			this.partIndex = part.getPartId();
			this.packetId = packetId;
			this.sessionStart = sessionStart;
			this.startSec = part.getStartSec();
			this.endSec = part.getEndSec();
		}
	}

	//
	// Sections of a part: each one is a zip entry "<session>.<part>/<table>.csv" with a header line
	// of column names and the table's rows of the part's session and seconds. Tables that do not
	// exist are skipped.
	//

	public void writeDeviceInfo(SqliteStorage db, ZipOutputStream zip, PartContext part) throws IOException {
		writeTables(db, zip, part, "LogDevice");
	}

	public void writeSystemInfo(SqliteStorage db, ZipOutputStream zip, PartContext part) throws IOException {
		writeTables(db, zip, part, "LogOs", "LogSystem");
	}

	public void writeConfigInfo(SqliteStorage db, ZipOutputStream zip, PartContext part) throws IOException {
		writeTables(db, zip, part, "LogOs", "LogNxRay");
	}

	public void writeNetworkInfo(SqliteStorage db, ZipOutputStream zip, PartContext part) throws IOException {
		writeTables(db, zip, part, "LogSession");
	}

	public void writeOperatorInfo(SqliteStorage db, ZipOutputStream zip, PartContext part) throws IOException {
		writeTables(db, zip, part, "LogOperator");
	}

	public void writeRadioInfo(SqliteStorage db, ZipOutputStream zip, PartContext part) throws IOException {
		writeTables(db, zip, part, "LogRadio");
	}

	public void writeRadioExtendedInfo(SqliteStorage db, ZipOutputStream zip, PartContext part) throws IOException {
		writeTables(db, zip, part, "LogRadioExtended");
	}

	public void writeLocationInfo(SqliteStorage db, ZipOutputStream zip, PartContext part) throws IOException {
		writeTables(db, zip, part, "LogLocation", "LogLocationSummary");
	}

	public void writeLocatedInfo(SqliteStorage db, ZipOutputStream zip, PartContext part) throws IOException {
		writeTables(db, zip, part, "LogLocatedEvents");
	}

	public void writeMobileInfo(SqliteStorage db, ZipOutputStream zip, PartContext part) throws IOException {
		writeTables(db, zip, part, "LogMobile");
	}

	public void writeActivityInfo(SqliteStorage db, ZipOutputStream zip, PartContext part) throws IOException {
		writeTables(db, zip, part, "LogActivity", "LogActivityPlus");
	}

	public void writeCallInfo(SqliteStorage db, ZipOutputStream zip, PartContext part) throws IOException {
		writeTables(db, zip, part, "LogCall");
	}

	public void writeSmsInfo(SqliteStorage db, ZipOutputStream zip, PartContext part) throws IOException {
		writeTables(db, zip, part, "LogSmsB");
	}

	public void writeServiceInfo(SqliteStorage db, ZipOutputStream zip, PartContext part) throws IOException {
		writeTables(db, zip, part, "LogEvents");
	}

	public void writeEventInfo(SqliteStorage db, ZipOutputStream zip, PartContext part) throws IOException {
		writeTables(db, zip, part, "LogEvents");
	}

	public void writeProcessInfo(SqliteStorage db, ZipOutputStream zip, PartContext part) throws IOException {
		writeTables(db, zip, part, "LogProcessTraffic");
	}

	public void writeIpInfo(SqliteStorage db, ZipOutputStream zip, PartContext part) throws IOException {
		writeTables(db, zip, part, "LogIp", "LogIpPcap");
	}

	public void writeL3Info(SqliteStorage db, ZipOutputStream zip, PartContext part) throws IOException {
		writeTables(db, zip, part, "LogL3Info", "LogL3Pcap");
	}

	public void writeTrafficInfo(SqliteStorage db, ZipOutputStream zip, PartContext part) throws IOException {
		writeTables(db, zip, part, "LogTcpReport", "LogRwinZero");
	}

	// The session's log database holds no table for the sections below, so they write no entry.

	public void writeBatteryInfo(SqliteStorage db, ZipOutputStream zip, PartContext part) throws IOException {
	}

	public void writeSensorInfo(SqliteStorage db, ZipOutputStream zip, PartContext part) throws IOException {
	}

	public void writeOperatorDetailInfo(SqliteStorage db, ZipOutputStream zip, PartContext part) throws IOException {
	}

	public void writeDataInfo(SqliteStorage db, ZipOutputStream zip, PartContext part) throws IOException {
	}

	public void writeAppInfo(SqliteStorage db, ZipOutputStream zip, PartContext part) throws IOException {
	}

	public void writeUserInfo(SqliteStorage db, ZipOutputStream zip, PartContext part) throws IOException {
	}

	public void writeHandoverInfo(SqliteStorage db, ZipOutputStream zip, PartContext part) throws IOException {
	}

	public void writeCellInfo(SqliteStorage db, ZipOutputStream zip, PartContext part) throws IOException {
	}

	public void writeMiscInfo(SqliteStorage db, ZipOutputStream zip, PartContext part) throws IOException {
	}

	public void writeSignalInfo(SqliteStorage db, ZipOutputStream zip, PartContext part) throws IOException {
	}

	public void writeTelephonyInfo(SqliteStorage db, ZipOutputStream zip, PartContext part) throws IOException {
	}

	public void writeRadioDetailInfo(SqliteStorage db, ZipOutputStream zip, PartContext part) throws IOException {
	}

	public void writeNeighbourInfo(SqliteStorage db, ZipOutputStream zip, PartContext part) throws IOException {
	}

	/**
	 * The part's identity: packet, session, part, session start and the seconds it covers.
	 */
	public void writeFileHeader(ZipOutputStream zip, PartContext part) throws IOException {
		writeText(zip, part, "header.txt", CommonUtils.formatUs("packet_id=%d\nsession_id=%d\npart=%d\nsession_start=%d\nstart_sec=%d\nend_sec=%d\n",
				part.packetId, part.sessionId, part.partIndex, part.sessionStart, part.startSec, part.endSec));
	}

	/**
	 * The SDK version and platform that wrote the part.
	 */
	public void writeSessionManifest(ZipOutputStream zip, PartContext part) throws IOException {
		writeText(zip, part, "manifest.txt", CommonUtils.formatUs("version=%s\nplatform=%s\n",
				SdkCore.getServerVersion(), SdkCore.appFlavor.getPlatformName()));
	}

	/**
	 * The session's row of the main database.
	 */
	public void writeSessionSummary(ZipOutputStream zip, PartContext part) throws IOException {
		writeTables(core.database, zip, part, "Session");
	}

	public void writeDebugInfo(ZipOutputStream zip, PartContext part) throws IOException {
		if (core.logManager.logFile != null)
			writeFile(zip, part, "debug.log", core.logManager.logFile.getFile());
	}

	public void writePcapInfo(ZipOutputStream zip, PartContext part) throws IOException {
		if (core.logManager.pcapLog != null)
			writeFile(zip, part, "pcap.log", core.logManager.pcapLog.getFile());
	}

	public void writeTables(SqliteStorage db, ZipOutputStream zip, PartContext part, String... tables) throws IOException {
		for (String table : tables) {
			if (db == null || db.database == null || !db.tableExists(table))
				continue;
			Cursor cursor = db.database.query(table, null, null, null, null, null, null, "0");
			List<String> where = new LinkedList<String>();
			List<String> args = new LinkedList<String>();
			try {
				if (cursor.getColumnIndex("session_id") >= 0) {
					where.add("session_id = ?");
					args.add(String.valueOf(part.sessionId));
				}
				if (cursor.getColumnIndex("secs_elapsed") >= 0) {
					where.add("secs_elapsed BETWEEN ? AND ?");
					args.add(String.valueOf(part.startSec));
					args.add(String.valueOf(part.endSec));
				} else if (cursor.getColumnIndex("milisecs_elapsed") >= 0) {
					where.add("milisecs_elapsed BETWEEN ? AND ?");
					args.add(String.valueOf(part.startSec * 1000L));
					args.add(String.valueOf(part.endSec * 1000L + 999));
				}
			} finally {
				cursor.close();
			}
			cursor = db.database.query(table, null, where.isEmpty() ? null : TextUtils.join(" AND ", where),
					args.toArray(new String[0]), null, null, null);
			try {
				zip.putNextEntry(new ZipEntry(entryName(part, table + ".csv")));
				Writer out = new OutputStreamWriter(zip, "UTF-8");
				out.write(TextUtils.join(",", cursor.getColumnNames()));
				out.write("\n");
				while (cursor.moveToNext()) {
					for (int i = 0; i < cursor.getColumnCount(); i++) {
						if (i > 0) out.write(",");
						String value = cursor.getString(i);
						if (value != null) out.write(value.indexOf(',') < 0 && value.indexOf('"') < 0 && value.indexOf('\n') < 0
								? value : "\"" + value.replace("\"", "\"\"") + "\"");
					}
					out.write("\n");
				}
				out.flush();
				zip.closeEntry();
			} finally {
				cursor.close();
			}
		}
	}

	/**
	 * Entries of a part sit in the folder "<session>.<part>/", as the part writers name theirs.
	 */
	public String entryName(PartContext part, String name) {
		return CommonUtils.formatUs("%d.%d/%s", part.sessionId, part.partIndex, name);
	}

	public void writeText(ZipOutputStream zip, PartContext part, String name, String text) throws IOException {
		zip.putNextEntry(new ZipEntry(entryName(part, name)));
		zip.write(text.getBytes("UTF-8"));
		zip.closeEntry();
	}

	public void writeFile(ZipOutputStream zip, PartContext part, String name, File file) throws IOException {
		if (file == null || !file.exists())
			return;
		zip.putNextEntry(new ZipEntry(entryName(part, name)));
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) > 0)
				zip.write(buffer, 0, read);
		} finally {
			in.close();
		}
		zip.closeEntry();
	}
}
