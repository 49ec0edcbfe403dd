package ch.dorlevan.meltemex.lib.reports;

import android.os.Parcel;
import android.os.Parcelable;

import app.core.SdkCore;
import app.events.FeedbackType;
import app.events.UserFeedbackEvent;
import app.persistence.Condition;
import app.persistence.Selection;

import ch.dorlevan.meltemex.core.persistence.entities.Client;
import ch.dorlevan.meltemex.core.persistence.entities.FeedbackReport;
import ch.dorlevan.meltemex.lib.Location;
import ch.dorlevan.meltemex.lib.Types;
import ch.dorlevan.meltemex.lib.criteria.UserFeedbackReportCriteria;
import ch.dorlevan.meltemex.lib.util.TypesHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Use reports (UserFeedbackReport) to customise reports.
 * <br><br>
 * To get a report using all pending test results ({@link UserFeedbackReport#findAll}). 
 * Therefore use the method to search the right reports ({@link UserFeedbackReport#find}. 
 * To read reports just use the various UserFeedbackReport getters.
 *
 */
public final class UserFeedbackReport implements Parcelable
{
    /**
     * Read-only snapshot of one stored feedback row. The fields and getters expose the same
     * values.
     */
    public final Types.UserFeedbackType userFeedbackType;
    public final Types.UserFeedbackCategory userFeedbackCategory;
    public final Double latitude;
    public final Double longitude;
    public final Double horizontalAccuracy;
    public final Long timestamp;
    public final String description;

/**
 * Instantiates a new user feedback report
 * @param report raw object to construct a valid sdk report
 */
    public UserFeedbackReport(FeedbackReport report)
    {
        // The SDK type comes from the stored feedback event, and the category comes from the
        // stored feedback type.
        this.userFeedbackType = TypesHelper.getUserFeedbackTypeFromCore(report.getFeedbackEvent());
        this.userFeedbackCategory = TypesHelper.getUserFeedbackCategoryFromCore(report.getFeedbackType());
        this.latitude = report.getLatitude();
        this.longitude = report.getLongitude();
        this.horizontalAccuracy = report.getHorizontalAccuracy();
        // The timestamp is parsed without a null check. A null or non-numeric value throws
        // NumberFormatException, so the report is not built.
        this.timestamp = Long.parseLong(report.getTimestamp());
        this.description = report.getDescription();
    }

    /**
    *
    * Returns a list of all user reports match with the specified search criteria {@link UserFeedbackReportCriteria}.
    *
    * @param id the user contract id (or {@code null} when using default)
    * @param includeDisabled set false if only should check the enabled test contracts
    */
    public static List<UserFeedbackReport> find(Integer id, boolean includeDisabled, UserFeedbackReportCriteria criteria)
    {
        // Before the SDK core or the client exists, an empty list is returned.
        SdkCore instance = SdkCore.instance;
        if (instance == null)
            return new ArrayList<UserFeedbackReport>();
        Client client = instance.repositories.clientService.getCurrentClient();
        if (client == null) return new ArrayList<UserFeedbackReport>();

        List<UserFeedbackReport> results = new ArrayList<>();
        
        Selection selection = new Selection();
        // Feedback rows are reached through the job scheduler's database. Query and release below
        // use the same DAO.
        Condition<FeedbackReport> c = instance.defaultService.sequenceCounter.feedbackReports.query();
        // Only feedback of this install is ever returned.
        selection.andClauses.add(c.equalTo(FeedbackReport.INSTALL_ID, client.getInstallId()));
        if (criteria != null)
        {
            if (criteria.getType() != null)
            {
                FeedbackType type = TypesHelper.getUserFeedbackTypeFromSdk(criteria.getType());
                selection.andClauses.add(c.equalTo(FeedbackReport.FEEDBACK_EVENT, FeedbackType.toCode(type)));
            }
            if (criteria.getCategory() != null)
            {
                UserFeedbackEvent.CallType tempCallType = TypesHelper.getUserFeedbackCategoryFromSdk(criteria.getCategory());
                Object param = FeedbackReport.FEEDBACK_TYPE;
                int ordinal = tempCallType.ordinal();
                // Category ordinal 0 maps to stored value 1, ordinal 1 to 2, and every other
                // ordinal to 99. For example, ordinal 2 is matched against 99.
                Object value = ordinal != 0 ? ordinal != 1 ? 99 : 2 : 1;
                selection.andClauses.add(c.equalTo(param, value));
            }
        }
        // The enabled flag is always the negation of includeDisabled.
        if (includeDisabled) selection.enabled = false;
        else selection.enabled = true;
        // A null id leaves the key unset, so every contract's feedback that passes the clauses
        // above is read.
        if (id != null) selection.setKey(id);
        List<FeedbackReport> query = instance.defaultService.sequenceCounter.feedbackReports.select(selection);
        // Each row goes back to the pool right after conversion; the stored rows stay.
        for (FeedbackReport dbReport : query)
        {
            results.add(new UserFeedbackReport(dbReport));

            instance.defaultService.sequenceCounter.feedbackReports.remove(dbReport);
        }
        return results;
    }

    /**
    *
    * Equivalent to {@link #findAll(int)} with all reports (using default value).
    */
    public static List<UserFeedbackReport> findAll()
    {
        // Reads every contract, disabled ones included, with no criteria.
        return UserFeedbackReport.find(null, true, null);
    }

    /**
     * Creates a list of every user report for a specific test contracts (not given reports the method searches in test contracts disabled).
     *
     * @param id the contract id
     */
    public static List<UserFeedbackReport> findAll(int id)
    {
        // Disabled contracts are included, the same as in findAll().
        return UserFeedbackReport.find(id, true, null);
    }

    /**
    *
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
    public static List<UserFeedbackReport> findAll(int id, boolean includeDisabled)
    {
        return UserFeedbackReport.find(id, includeDisabled, null);
    }

    /**
     * Returns the description.
     * @return the description
     */
    public String getDescription()
    {
        return this.description;
    }

    /**
     * Returns the location object.
     * @return the location of the device
     */
    public Location getLocation()
    {
        // A new Location is built on each call from coordinates that may be null.
        return new Location(this.latitude, this.longitude, this.horizontalAccuracy);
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
     * Returns the User Feedback Category.
     * @return the Category of the feedback
     */
    public Types.UserFeedbackCategory getUserFeedbackCategory()
    {
        return this.userFeedbackCategory;
    }

    /**
     * Returns the User Feedback Type.
     * @return the Type of the feedback
     */
    public Types.UserFeedbackType getUserFeedbackType()
    {
        return this.userFeedbackType;
    }

    /**
     * Used for serializing {@code Reports}.
     * @param dest destination Parcel
     * @param flags flags description
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The order must match the Parcel constructor. Type and category are written as ordinals
        // and must be non-null. Description may be null, since writeValue accepts null.
        dest.writeValue(this.userFeedbackType.ordinal());
        dest.writeValue(this.userFeedbackCategory.ordinal());
        dest.writeValue(this.latitude);
        dest.writeValue(this.longitude);
        dest.writeValue(this.horizontalAccuracy);
        dest.writeValue(this.timestamp);
        dest.writeValue(this.description);
    }
/**
 * Instantiates a new user feedback report from a parcel
 * @param in the parcel to read from
 */
    private UserFeedbackReport(Parcel in)
    {
        // Reads in the order written. An ordinal outside values() throws
        // ArrayIndexOutOfBoundsException.
        this.userFeedbackType = Types.UserFeedbackType.values()[(Integer) in.readValue(Integer.class.getClassLoader())];
        this.userFeedbackCategory = Types.UserFeedbackCategory.values()[(Integer) in.readValue(Integer.class.getClassLoader())];
        this.latitude = (Double) in.readValue(Double.class.getClassLoader());
        this.longitude = (Double) in.readValue(Double.class.getClassLoader());
        this.horizontalAccuracy = (Double) in.readValue(Double.class.getClassLoader());
        this.timestamp = (Long) in.readValue(Long.class.getClassLoader());
        this.description = (String) in.readValue(String.class.getClassLoader());
    }

    /**
	 * describes contents
	 */
    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
	 * creates user feedback reports from parcels
	 */
    public static final Creator<UserFeedbackReport> CREATOR = new Creator<UserFeedbackReport>()
    {
        @Override
        public UserFeedbackReport createFromParcel(Parcel in)
        {
            return new UserFeedbackReport(in);
        }

        @Override
        public UserFeedbackReport[] newArray(int n)
        {
            return new UserFeedbackReport[n];
        }

    };
}
