package ch.dorlevan.meltemex.lib.reports;

import android.os.Parcel;
import android.os.Parcelable;

import app.core.SdkCore;
import app.call.model.CallDirection;
import app.call.model.JobResult;
import app.call.model.NetDirection;
import app.call.model.ReportTaskType;
import app.persistence.Condition;
import app.persistence.Selection;

import ch.dorlevan.meltemex.core.persistence.entities.Client;
import ch.dorlevan.meltemex.core.persistence.entities.ReportTask;
import ch.dorlevan.meltemex.lib.Location;
import ch.dorlevan.meltemex.lib.Types;
import ch.dorlevan.meltemex.lib.criteria.TaskReportCriteria;
import ch.dorlevan.meltemex.lib.util.TypesHelper;

import java.util.LinkedList;
import java.util.List;

/**
 * Use reports (TaskReport) to customise reports.
 * <br><br>
 * To get a report using all pending test results ({@link TaskReport#findAll})
 * or a specified id ({@link TaskReport#findAll(int)}, {@link TaskReport#findAll(int, boolean)}) or 
 * specify search criteria({@link TaskReportCriteria}) you caan use {@link TaskReport#find(Integer, boolean, TaskReportCriteria)}.
 * To read reports just use the various TaskReport getters.
 *
 */
public final class TaskReport implements Parcelable
{
    /**
     * Read-only snapshot of one ended task row. The public final fields and the getters expose the
     * same values. Enum fields are held as SDK types converted from the stored core values.
     */
    public final Types.TaskType taskType;
    public final Long timestamp;
    public final Integer average;
    public final Integer maximum;
    public final Integer transferDuration;
    public final Types.NetDirection netDirection;
    public final Integer repetitions;
    public final Integer execRepetitions;
    public final Integer failedRepetitions;
    public final Double latitude;
    public final Double longitude;
    public final Double horizontalAccuracy;
    public final Integer transferSpeed;
    public final Types.ConnectivityType connectivityType;
    public final Integer failedAccessibility;
    public final Integer failedRetainability;
    public final Types.StatusTask connectionStatus;
    public final Types.StatusTask transferStatus;

    /**
     * Converts a stored ReportTask into the SDK view. It does not touch the database, so deleting
     * the row is left to find.
     */
    public TaskReport(ReportTask report)
    {
        this.taskType = TypesHelper.getTaskTypeFromCore(report.getType());
        this.average = report.getAverage();
        this.maximum = report.getMaximum();
        this.transferDuration = report.getTransferDuration();
        this.netDirection = TypesHelper.getNetDirectionFromCore(report.getDirection());
        this.repetitions = report.getRepetitions();
        this.execRepetitions = report.getExecRepetitions();
        this.failedRepetitions = report.getFailedRepetitions();
        this.latitude = report.getLatitude();
        this.longitude = report.getLongitude();
        this.horizontalAccuracy = report.getHorizontalAccuracy();
        this.transferSpeed = report.getTransferSpeed();
        this.connectivityType = TypesHelper.getConnectivityTypeFromCore(report.getConnectivityType());
        this.failedAccessibility = report.getFailedAccessibility();
        this.failedRetainability = report.getFailedRetainability();
        this.connectionStatus = Types.StatusTask.fromTaskStatus(report.getConnectionStatus());
        this.transferStatus = Types.StatusTask.fromTaskStatus(report.getTransferStatus());
        // The timestamp is stored as decimal text, for example "12345" becomes 12345L. A null
        // stays null, but non-numeric text throws NumberFormatException.
        if (report.getTimestamp() != null)
            this.timestamp = Long.parseLong(report.getTimestamp());
        else
            this.timestamp = null;
    }

    /**
     * Returns a list of duration all reports match with the specified search criteria {@link TaskReportCriteria}.
     *
     * @param id the contract id (or {@code null} when using default)
     * @param includeDisabled set false if only should check the enabled test contracts
     * @param criteria search criteria used to filter reports.
     * @return a list containings all reports matches criteria.
     */
    public static List<TaskReport> find(Integer id, boolean includeDisabled, TaskReportCriteria criteria)
    {
        SdkCore instance = SdkCore.instance;
        Client client = instance.repositories.clientService.getCurrentClient();
        // With no client there is no install id to filter on, so nothing is read.
        if (client == null)
            return new LinkedList<TaskReport>();
        
        Selection selection = new Selection();
        Condition<ReportTask> c = instance.database.reportTaskDao.query();
        // These two clauses are always present. Only rows of this install whose task has ended are
        // returned.
        selection.andClauses.add(c.equalTo(ReportTask.INSTALL_ID, client.getInstallId()));
        selection.andClauses.add(c.equalTo(ReportTask.TASK_ENDED, true));
        if (criteria != null) {
            if (criteria.getType() != null) {
                selection.andClauses.add(c.equalTo(ReportTask.TYPE, ReportTaskType.toValue(TypesHelper.getTaskTypeFromSdk(criteria.getType()))));
            }
            if (criteria.getConnectivityType() != null) {
                Object param = ReportTask.CONNECTIVITY_TYPE;
                int ordinal = TypesHelper.getConnectivityTypeFromSdk(criteria.getConnectivityType()).ordinal();
                // Connectivity ordinal 0 maps to stored value 0, ordinal 1 to 1, and every other
                // ordinal to 99. For example, ordinal 2 is matched against 99.
                Object value = ordinal != 0 ? ordinal != 1 ? 99 : 1 : 0;
                selection.andClauses.add(c.equalTo(param, value));
            }
            if (criteria.getNetDirection() != null) {
                selection.andClauses.add(c.equalTo(ReportTask.DIRECTION, NetDirection.toParcelValue(TypesHelper.getNetDirectionFromSdk(criteria.getNetDirection()))));
            }
            if (criteria.getCallDirection() != null) {
                selection.andClauses.add(c.equalTo(ReportTask.CALL_DIRECTION, CallDirection.toValue(TypesHelper.getCallDirectionFromSdk(criteria.getCallDirection()))));
            }
        }
        // selection.enabled is always assigned, as the negation of includeDisabled.
        if (includeDisabled) {
            selection.enabled = false;
        } else {
            selection.enabled = true;
        }
        // A null id leaves the key unset, so rows from every contract that passes the other
        // clauses are returned.
        if (id != null) {
            selection.setKey(id);
        }
        List<ReportTask> query = instance.database.reportTaskDao.select(selection);
        LinkedList<TaskReport> results = new LinkedList<TaskReport>();
        // Each row is converted before it goes back to the pool; the stored rows stay.
        for (ReportTask dbReport : query) {
            results.add(new TaskReport(dbReport));
            instance.database.reportTaskDao.remove(dbReport);
        }
        return results;
    }

    /**
     * Equivalent to {@link #findAll(int)} with all reports (using default value).
     */
    public static List<TaskReport> findAll()
    {
        // Covers all contracts, including disabled ones, with no criteria filtering.
        return TaskReport.find(null, true, null);

}

    /**
     * Creates a list of duration all reports for a specific test contracts (not given reports the method searches in test contracts disabled).
     *
     * @param id the contract id
     */
    public static List<TaskReport> findAll(int id)
    {
        // Disabled contracts are included, the same as in findAll().
        return TaskReport.find(id, true, null);
    }

    /**
     * Fetch the reports from database for a specific test contracts given a ID.
     * When {@code includeDisabled} is set true contains reports from test
     * contracts either enabled or disabled.
     *
     * @param id the contract id
     * @param includeDisabled set false if only should check the enabled test 
     * contracts
     * @return a list containings all reports
     *
     */
    public static List<TaskReport> findAll(int id, boolean includeDisabled)
    {
        return TaskReport.find(id, includeDisabled, null);
    }

    /**
     * Returns the average value.
     * @return the average
     */
    public Integer getAverage()
    {
        return this.average;
    }

    /**
     * Returns the connection status.
     * @return the connection status
     */
    public Types.StatusTask getConnectionStatus()
    {
        return this.connectionStatus;
    }

    /**
     * Returns the Connectivity Type.
     * @return the Connectivity Type
     */
    public Types.ConnectivityType getConnectivityType()
    {
        return this.connectivityType;
    }

    /**
     * Returns the executed repetitions.
     * @return the executed repetitions
     */
    public Integer getExecutedRepetitions()
    {
        return this.execRepetitions;
    }

    /**
     * Returns the failed accessibility.
     * @return the failed accessibility
     */
    public Integer getFailedAccessibility()
    {
        return this.failedAccessibility;
    }

    /**
     * Returns the failed repetitions.
     * @return the failed repetitions
     */
    public Integer getFailedRepetitions()
    {
        return this.failedRepetitions;
    }

    /**
     * Returns the failed retainability.
     * @return the failed retainability
     */
    public Integer getFailedRetainability()
    {
        return this.failedRetainability;
    }

    /**
     * Returns the location object.
     * @return the location of the device
     */
    public Location getLocation()
    {
        // A new Location is built on every call from the three stored coordinates, any of which
        // may be null.
        return new Location(this.latitude, this.longitude, this.horizontalAccuracy);
    }

    /**
     * Returns the maximum value.
     * @return the maximum
     */
    public Integer getMaximum()
    {
        return this.maximum;
    }

    /**
     * Returns the net direction.
     * @return the net direction
     */
    public Types.NetDirection getNetDirection()
    {
        return this.netDirection;
    }

    /**
     * Returns the number of repetitions.
     * @return the number of repetitions
     */
    public Integer getNumberOfRepetitions()
    {
        return this.repetitions;
    }

    /**
     * Returns the successful repetitions.
     * @return the successful repetitions
     */
    public Integer getSuccessfulRepetitions()
    {
        // Successful means executed minus failed, for example 10 executed and 3 failed gives 7.
        // Unboxing throws NullPointerException if either count is null.
        return this.execRepetitions - this.failedRepetitions;
    }

    /**
     * Returns the sustained throughput.
     * @return the sustained throughput
     */
    public Integer getSustainedThroughput()
    {
        return this.transferSpeed;
    }

    /**
     * Returns the timestamp of measurement.
     * @return the time of measurement
     */
    public Long getTimestamp()
    {
        return this.timestamp;
    }

    /**
     * Returns the transfer duration.
     * @return the transfer duration
     */
    public Integer getTransferDuration()
    {
        return this.transferDuration;
    }

    /**
     *
     * Returns the transfer status.
     * @return the transfer status
     */
    public Types.StatusTask getTransferStatus()
    {
        return this.transferStatus;
    }

    /**
     * Returns the TaskType.
     * @return the TaskType
     */
    public Types.TaskType getType()
    {
        return this.taskType;
    }

    /**
     * Used for serializing {@code Reports}.
     * @param dest destination Parcel
     * @param flags flags description
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The write order must match the Parcel constructor field for field. The three enum fields
        // are written as ordinals, so they must be non-null, and reordering their constants
        // changes the meaning of parcels in flight.
        dest.writeValue(this.timestamp);
        dest.writeValue(this.taskType.ordinal());
        dest.writeValue(this.average);
        dest.writeValue(this.maximum);
        dest.writeValue(this.transferDuration);
        dest.writeValue(this.netDirection.ordinal());
        dest.writeValue(this.repetitions);
        dest.writeValue(this.execRepetitions);
        dest.writeValue(this.failedRepetitions);
        dest.writeValue(this.latitude);
        dest.writeValue(this.longitude);
        dest.writeValue(this.horizontalAccuracy);
        dest.writeValue(this.transferSpeed);
        dest.writeValue(this.connectivityType.ordinal());
        dest.writeValue(this.failedAccessibility);
        dest.writeValue(this.failedRetainability);
        // These two statuses are written as objects through writeValue, not as ordinals like the
        // other enums.
        dest.writeValue(this.connectionStatus);
        dest.writeValue(this.transferStatus);
    }

    private TaskReport(Parcel in)
    {
        // Reads fields in exactly the order writeToParcel wrote them. An ordinal outside values()
        // throws ArrayIndexOutOfBoundsException.
        this.timestamp = (Long) in.readValue(Long.class.getClassLoader());
        this.taskType = Types.TaskType.values()[(Integer) in.readValue(Integer.class.getClassLoader())];
        this.average = (Integer) in.readValue(Integer.class.getClassLoader());
        this.maximum = (Integer) in.readValue(Integer.class.getClassLoader());
        this.transferDuration = (Integer) in.readValue(Integer.class.getClassLoader());
        this.netDirection = Types.NetDirection.values()[(Integer) in.readValue(Integer.class.getClassLoader())];
        this.repetitions = (Integer) in.readValue(Integer.class.getClassLoader());
        this.execRepetitions = (Integer) in.readValue(Integer.class.getClassLoader());
        this.failedRepetitions = (Integer) in.readValue(Integer.class.getClassLoader());
        this.latitude = (Double) in.readValue(Double.class.getClassLoader());
        this.longitude = (Double) in.readValue(Double.class.getClassLoader());
        this.horizontalAccuracy = (Double) in.readValue(Double.class.getClassLoader());
        this.transferSpeed = (Integer) in.readValue(Integer.class.getClassLoader());
        this.connectivityType = Types.ConnectivityType.values()[(Integer) in.readValue(Integer.class.getClassLoader())];
        this.failedAccessibility = (Integer) in.readValue(Integer.class.getClassLoader());
        this.failedRetainability = (Integer) in.readValue(Integer.class.getClassLoader());
        this.connectionStatus = (Types.StatusTask) in.readValue(JobResult.class.getClassLoader());
        this.transferStatus = (Types.StatusTask) in.readValue(JobResult.class.getClassLoader());
    }

    /**
     * @return 0 (content description)
     */
    @Override
    public int describeContents()
    {
        // No file descriptors are carried in the parcel.
        return 0;
    }

    /**
     * Parcelable requires a static CREATOR to rebuild instances and arrays on the receiving side.
     */
    public static final Creator<TaskReport> CREATOR = new Creator<TaskReport>()
    {
        @Override
        public TaskReport createFromParcel(Parcel in)
        {
            return new TaskReport(in);
        }

        @Override
        public TaskReport[] newArray(int n)
        {
            return new TaskReport[n];
        }

    };
}
