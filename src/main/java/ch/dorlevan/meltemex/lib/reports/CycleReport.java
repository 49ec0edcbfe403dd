package ch.dorlevan.meltemex.lib.reports;

import android.os.Parcel;
import android.os.Parcelable;

import app.core.SdkCore;
import app.persistence.Condition;
import app.persistence.Selection;

import app.call.model.DataTechnology;
import app.call.model.JobStatus;

import ch.dorlevan.meltemex.core.persistence.entities.Client;
import ch.dorlevan.meltemex.core.persistence.entities.ReportSession;
import ch.dorlevan.meltemex.core.persistence.entities.ReportTask;
import ch.dorlevan.meltemex.lib.Location;
import ch.dorlevan.meltemex.lib.Types;
import ch.dorlevan.meltemex.lib.criteria.CycleReportCriteria;
import ch.dorlevan.meltemex.lib.util.TypesHelper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A CycleReport represents a single measurement session.
 */
public final class CycleReport implements Parcelable{

	public final Types.CycleStatus cycleStatus;

	/**
	 * The user unique device identifier
	 */
	public final String installId;

	/**
	 * The measurement task session identifier
	 */
	public final Integer sessionId;

	/**
	 * Timestamp of the measurement session execution start
	 */
	public final Long timestamp;

	/**
	 * The Job unique identifier
	 */
	public final String jobName;

	public final Double longitude;
	public final Double latitude;
	public final Double horizontalAccuracy;

	public final Integer dataTechnologies;

	/**
	 * Copies every column from the stored session. The timestamp column is held as text and is
	 * parsed into a Long here.
	 */
	public CycleReport(ReportSession session){

		this.installId = session.getInstallId();
		this.sessionId = session.getSessionId();

		this.jobName = session.getJobName();
		this.cycleStatus = TypesHelper.getCycleStatusFromCore(session.getStatus());

		this.latitude  = session.getLatitude();
		this.longitude = session.getLongitude();
		this.horizontalAccuracy = session.getHorizontalAccuracy();

		this.dataTechnologies = session.getDataTechnologies();

		// A missing timestamp stays null. A non-numeric one makes Long.parseLong throw
		// NumberFormatException.
		if (session.getTimestamp() == null) {
			this.timestamp = null;
		}
		else {
			this.timestamp = Long.parseLong(session.getTimestamp());
		}

	}

	/**
	 * @return the CycleReport measure status
	 */
	public Types.CycleStatus getCycleStatus() {
		return this.cycleStatus;
	}

	/**
	 * @return The list of data technologies supported by the measures task in the CycleReport
	 */
	public List<Types.DataTechnology> getDataTechnologyList() {

		// Returns an empty list when dataTechnologies is null. The list order follows the checks
		// below, not the bit positions, and any set bit outside these nine technologies is
		// ignored.
		List<Types.DataTechnology> technologies = new LinkedList<Types.DataTechnology>();

		if(this.dataTechnologies != null) {
			if ((this.dataTechnologies & DataTechnology.toBitmask(DataTechnology.Gprs)) != 0) {
				technologies.add(Types.DataTechnology.Gprs);
			}
			if ((this.dataTechnologies & DataTechnology.toBitmask(DataTechnology.Edge)) != 0) {
				technologies.add(Types.DataTechnology.Edge);
			}
			if ((this.dataTechnologies & DataTechnology.toBitmask(DataTechnology.UmtsR99)) != 0) {
				technologies.add(Types.DataTechnology.UmtsR99);
			}
			if ((this.dataTechnologies & DataTechnology.toBitmask(DataTechnology.Hsdpa)) != 0) {
				technologies.add(Types.DataTechnology.Hsdpa);
			}
			if ((this.dataTechnologies & DataTechnology.toBitmask(DataTechnology.Hsupa)) != 0) {
				technologies.add(Types.DataTechnology.Hsupa);
			}
			if ((this.dataTechnologies & DataTechnology.toBitmask(DataTechnology.HspaPlus)) != 0) {
				technologies.add(Types.DataTechnology.HspaPlus);
			}
			if ((this.dataTechnologies & DataTechnology.toBitmask(DataTechnology.Wifi)) != 0) {
				technologies.add(Types.DataTechnology.Wifi);
			}
			if ((this.dataTechnologies & DataTechnology.toBitmask(DataTechnology.HspaDC)) != 0) {
				technologies.add(Types.DataTechnology.HspaDC);
			}
			if ((this.dataTechnologies & DataTechnology.toBitmask(DataTechnology.Lte)) != 0) {
				technologies.add(Types.DataTechnology.Lte);
			}
		}

		return technologies;
	}

	/**
	 * @return the measures Job unique name
	 */
	public String getJobName() {
		return this.jobName;
	}

	/**
	 * @return the measures Job technical name
	 */
	public String getJobNickName() {
		// Removes every "_@" sequence, e.g. "speed_@test" gives "speedtest". Throws
		// NullPointerException if jobName is null.
		return this.jobName.replace("_@", "");
	}

	/**
	 * @return the measures geographical Location
	 */
	public Location getLocation() {
		return new Location(this.latitude, this.longitude, this.horizontalAccuracy);
	}

	/**
	 * Returns the list of TaskReports produced for the measure represented by this
	 * CycleReport.
	 * @return the list of TaskReports
	 */
	public List<TaskReport> getTaskReportList() {

		List<TaskReport> taskList = new ArrayList<TaskReport>();

		SdkCore melteMex = SdkCore.instance;


		// The task serves as a filter on install id and session id. Each task found goes back to
		// the pool once its TaskReport is built.
		ReportTask task = melteMex.database.reportTaskDao.newEntity();
		task.setInstallId(this.installId);
		task.setSessionId(this.sessionId);
		List<ReportTask> reportTasks = melteMex.database.reportTaskDao.findMatching(task);

		for(ReportTask reportTask: reportTasks) {
			taskList.add(new TaskReport(reportTask));
			melteMex.database.reportTaskDao.remove(reportTask);
		}

		return taskList;

	}

	/**
	 * Timestamp of the measurement session execution start
	 * @return the timestamp
	 */
	public Long getTimestamp() {
		return this.timestamp;
	}


	/* Models */

	//Parcel Integration
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here must match the read order in CycleReport(Parcel) exactly.
		// writeValue tags each value, so null fields survive the round trip. cycleStatus must not
		// be null, since ordinal() is called on it.
		dest.writeValue(this.installId);
		dest.writeValue(this.sessionId);
		dest.writeValue(this.timestamp);
		dest.writeValue(this.jobName);
		dest.writeValue(this.cycleStatus.ordinal());

		dest.writeValue(this.longitude);
		dest.writeValue(this.latitude);
		dest.writeValue(this.horizontalAccuracy);

		dest.writeValue(this.dataTechnologies);
	}

	CycleReport(Parcel in) {
		this.installId = (String) in.readValue(String.class.getClassLoader());
		this.sessionId = (Integer) in.readValue(Integer.class.getClassLoader());
		this.timestamp = (Long) in.readValue(Long.class.getClassLoader());
		this.jobName = (String) in.readValue(String.class.getClassLoader());
		// The status travels as its enum ordinal, so writer and reader must share the same
		// Types.CycleStatus constant order.
		this.cycleStatus = Types.CycleStatus.values()[(Integer) in.readValue(Integer.class.getClassLoader())];

		this.longitude = (Double) in.readValue(Double.class.getClassLoader());
		this.latitude = (Double) in.readValue(Double.class.getClassLoader());
		this.horizontalAccuracy = (Double) in.readValue(Double.class.getClassLoader());

		this.dataTechnologies = (Integer) in.readValue(Integer.class.getClassLoader());
	}

	public static final Parcelable.Creator<CycleReport> CREATOR = new Parcelable.Creator<CycleReport>() {
		@Override
		public CycleReport createFromParcel(Parcel source) {
			return new CycleReport(source);
		}

		@Override
		public CycleReport[] newArray(int size) {
			return new CycleReport[size];
		}
	};


	/* Find methods */

	/**
	 * Returns a list of all previously generated CycleReports.
	 */
	public static List<CycleReport> findAll() {
		// A null maxResults applies no limit. includeResponses true gives descending order.
		return find(null, true, null);
	}

	/**
	 * Returns a list of all previously generated CycleReports,
	 * limited to the given maxResults.
	 * @param maxResults the max number of CycleReports to retrieve
	 */
	public static List<CycleReport> findAll(int maxResults) {
		return find(maxResults, true, null);
	}

	/**
	 * Finds all CycleReports, limited to the given <code>maxResults</code>.
	 *
	 * @param maxResults the number of results to return
	 * @param includeResponses controls the sort order of the results
	 */
	public static List<CycleReport> findAll(int maxResults, boolean includeResponses) {
		return find(maxResults, includeResponses, null);
	}

	/**
	 * Returns only ended sessions of the current client, optionally narrowed by job name and
	 * status. The stored sessions stay, so every call hands out the same history.
	 */
	public static List<CycleReport> find(Integer maxResults, boolean includeResponses, CycleReportCriteria searchCriteria) {

		SdkCore melteMex = SdkCore.instance;

		Client currentClient = melteMex.repositories.clientService.getCurrentClient();

		// Without a current client an empty list is returned.
		if (currentClient == null) {
			return new LinkedList<CycleReport>();
		} else {

			Selection reportSessionQuery = new Selection();

			Condition<ReportSession> reportSessionExpr = melteMex.database.reportSessions.query();
			reportSessionQuery.andClauses.add(reportSessionExpr.equalTo(ReportSession.INSTALL_ID, currentClient.getInstallId()));
			reportSessionQuery.andClauses.add(reportSessionExpr.equalTo(ReportSession.REPORT_ENDED, true));

			if (searchCriteria != null) {
				if (searchCriteria.getJobName() != null) {
					reportSessionQuery.andClauses.add(reportSessionExpr.equalTo(ReportSession.JOB_NAME, searchCriteria.getJobName()));
				}

				if (searchCriteria.getCycleStatus() != null) {
					reportSessionQuery.andClauses.add(reportSessionExpr.equalTo(ReportSession.STATUS, JobStatus.toValue(TypesHelper.getCycleStatusFromSdk(searchCriteria.getCycleStatus()))));
				}
			}


			// The sort order flag is the inverse of includeResponses
			if (includeResponses) {
				reportSessionQuery.enabled = false;
			} else {
				reportSessionQuery.enabled = true;
			}

			if (maxResults != null) {
				// Applied only when given. A null maxResults returns every matching session.
				reportSessionQuery.setKey(maxResults);
			}

			List<CycleReport> cycleReports = new LinkedList<CycleReport>();

			List<ReportSession> reportSessionList = melteMex.database.reportSessions.select(reportSessionQuery);

			for (ReportSession reportSession : reportSessionList) {
				CycleReport cycleReport = new CycleReport(reportSession);

				cycleReports.add(cycleReport);

				// The session is converted before it goes back to the pool, so the report already
				// holds its values.
				melteMex.database.reportSessions.remove(reportSession);
			}

			return cycleReports;
		}
	}

}
