/*
 * Turns stored daily call result rows for the current client into Parcelable CallReport values,
 * with optional filtering. The find methods query SdkCore's callResults store, the constructor
 * converts each row's core enums to Types enums through TypesHelper, and a new list is returned.
 * The Parcelable part writes and reads the fields in one fixed order, so the writer and the reader
 * must be changed together.
 */
package ch.dorlevan.meltemex.lib.reports;

import android.os.Parcel;
import android.os.Parcelable;

import app.core.SdkCore;
import app.call.model.CallDirection;
import app.call.model.CallStatus;
import app.call.model.RetainabilityStatus;
import app.persistence.Selection;
import app.persistence.Condition;

import ch.dorlevan.meltemex.core.persistence.entities.Client;
import ch.dorlevan.meltemex.core.persistence.entities.DayCallResults;
import ch.dorlevan.meltemex.lib.Location;
import ch.dorlevan.meltemex.lib.Types;
import ch.dorlevan.meltemex.lib.criteria.CallReportCriteria;
import ch.dorlevan.meltemex.lib.util.TypesHelper;

import java.util.ArrayList;
import java.util.List;

public class CallReport implements Parcelable {

    public boolean roaming;
    public Long timestamp;
    public Types.CallDirection callDirection;
    public Types.CallAccessStatus accessStatus;
    public Types.RetainabilityStatus retainabilityStatus;

    /**
     * These boxed values may be null, and getLocation passes them to Location unchanged.
     */
    public Double latitude;
    public Double longitude;
    public Double horizontalAccuracy;
    public Integer accessTime;
    public Integer retainabilityDuration;

    /**
     * Copies one DayCallResults row and maps its direction, access and retainability values from
     * core enums to Types enums.
     */
    public CallReport(DayCallResults dayCallResults) {
        this.roaming = dayCallResults.getRoaming();
        this.timestamp = dayCallResults.getInitTimestamp();
        this.callDirection = TypesHelper.getCallDirectionFromCore(dayCallResults.getDirection());
        this.accessStatus = TypesHelper.getCallAccessStatusFromCore(dayCallResults.getAccessStatus());
        this.retainabilityStatus = TypesHelper.getCallRetainiabilityStatusFromCore(dayCallResults.getRetStatus());
        this.latitude = dayCallResults.getLatitude();
        this.longitude = dayCallResults.getLongitude();
        this.horizontalAccuracy = dayCallResults.getHorizontalAccuracy();
        this.accessTime = dayCallResults.getAccessTime();
        this.retainabilityDuration = dayCallResults.getRetDuration();
    }

    /**
     * These overloads fill in find's defaults of no limit, ascOrder true and no criteria; for
     * example findAll(10) runs find(10, true, null).
     */
    public static List<CallReport> findAll() {
        return find(null, true, null);
    }

    public static List<CallReport> findAll(int limit) {
        return find(limit, true, null);
    }

    public static List<CallReport> findAll(int limit, boolean ascOrder) {
        return find(limit, ascOrder, null);
    }

    /**
     * Builds a Selection for the current client's install id, adds query clauses for roaming and
     * direction, runs the select and then drops rows whose access or retainability status does not
     * match. Returns an empty list, never null, when SdkCore or the current client is missing.
     */
    public static List<CallReport> find(Integer limit, boolean ascOrder, CallReportCriteria criteria) {
        final SdkCore sdkCore = SdkCore.instance;
        if (sdkCore == null) {
            return new ArrayList<>();
        }

        Client client = sdkCore.repositories.clientService.getCurrentClient();
        if (client == null) {
            return new ArrayList<>();
        }

        Selection selection = new Selection();
        Condition<DayCallResults> conditionGroup = sdkCore.defaultService.sequenceCounter.callResults.query();
        // The install id clause is added unconditionally, so the query is limited to the current
        // client even when criteria is null.
        selection.andClauses.add(conditionGroup.equalTo(DayCallResults.INSTALL_ID, client.getInstallId()));
        // selection.enabled takes ascOrder's value, and setKey gets the limit only when one is
        // given, so a null limit leaves the Selection's own default in place.
        if (ascOrder) {
            selection.enabled = true;
        } else {
            selection.enabled = false;
        }

        if (limit != null) {
            selection.setKey(limit);
        }

        if (criteria != null) {

            if (criteria.isRoaming() != null) {
                selection.andClauses.add(conditionGroup.equalTo(DayCallResults.ROAMING, criteria.isRoaming()));
            }

            // The Types direction is first mapped to the core CallDirection and then to the stored
            // value through toValue before it is compared.
            if (criteria.getCallDirection() != null) {
                CallDirection callDirection = TypesHelper.getCallDirectionFromSdk(criteria.getCallDirection());
                selection.andClauses.add(conditionGroup.equalTo(DayCallResults.DIRECTION, CallDirection.toValue(callDirection)));
            }

        }

        List<DayCallResults> results = sdkCore.defaultService.sequenceCounter.callResults.select(selection);

        // Access and retainability status are filtered in memory after the query
        if (criteria != null) {

            // The loop walks from the end so that removals never shift items still to be visited;
            // for example, filtering [A ok, B fail, C ok] on ok checks C, removes B and keeps A,
            // which leaves [A, C]. Each dropped row is also passed to callResults.remove.
            if (criteria.getCallAccessStatus() != null) {
                CallStatus callStatus = TypesHelper.getCallAccessStatusFromSdk(criteria.getCallAccessStatus());
                for (int i = results.size() - 1; i >= 0; i--) {
                    DayCallResults c = results.get(i);
                    if (c.getAccessStatus() != callStatus) {
                        results.remove(c);
                        sdkCore.defaultService.sequenceCounter.callResults.remove(c);
                    }
                }
            }

            // The same backward walk runs on the rows the access filter kept, so a row stays only
            // if both statuses match.
            if (criteria.getRetainabilityStatus() != null) {
                RetainabilityStatus retainabilityStatus = TypesHelper.getCallRetainabilityStatusFromSdk(criteria.getRetainabilityStatus());
                for (int i = results.size() - 1; i >= 0; i--) {
                    DayCallResults c = results.get(i);
                    if (c.getRetStatus() != retainabilityStatus) {
                        results.remove(c);
                        sdkCore.defaultService.sequenceCounter.callResults.remove(c);
                    }
                }
            }
        }

        List<CallReport> callReports = new ArrayList<>();
        // Each remaining row is converted and then also passed to callResults.remove, so every row
        // that find read ends up going through that call.
        for (DayCallResults dayCallResults : results) {
            callReports.add(new CallReport(dayCallResults));
            sdkCore.defaultService.sequenceCounter.callResults.remove(dayCallResults);
        }
        return callReports;
    }

    public Types.CallAccessStatus getAccessStatus() {
        return accessStatus;
    }

    public Integer getAccessTime() {
        return accessTime;
    }

    public Types.CallDirection getCallDirection() {
        return callDirection;
    }

    public Location getLocation() {
        return new Location(latitude, longitude, horizontalAccuracy);
    }

    public Types.RetainabilityStatus getRetainabilityStatus() {
        return retainabilityStatus;
    }

    public Integer getRetainatibilityDuration() {
        return retainabilityDuration;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public boolean wasInRoaming() {
        return roaming;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue boxes the byte so that the reader can cast it back to Byte. The three enums
        // are written as Integer ordinals, so they must be non-null here and the enum order must
        // be the same for writer and reader.
        dest.writeValue((byte) (this.roaming ? 1 : 0));
        dest.writeValue(this.timestamp);
        dest.writeValue(this.callDirection.ordinal());
        dest.writeValue(this.accessStatus.ordinal());
        dest.writeValue(this.retainabilityStatus.ordinal());

        dest.writeValue(this.latitude);
        dest.writeValue(this.longitude);
        dest.writeValue(this.horizontalAccuracy);
        dest.writeValue(this.accessTime);
        dest.writeValue(this.retainabilityDuration);
    }

    /**
     * Reads the values in exactly the order writeToParcel wrote them; for example, an ordinal of 1
     * read for callDirection becomes Types.CallDirection.values()[1].
     */
    private CallReport(Parcel in) {
        this.roaming = (Byte) in.readValue(Byte.class.getClassLoader()) != 0;
        this.timestamp = (Long) in.readValue(Long.class.getClassLoader());
        this.callDirection = Types.CallDirection.values()[(Integer) in.readValue(Integer.class.getClassLoader())];
        this.accessStatus = Types.CallAccessStatus.values()[(Integer) in.readValue(Integer.class.getClassLoader())];
        this.retainabilityStatus = Types.RetainabilityStatus.values()[(Integer) in.readValue(Integer.class.getClassLoader())];
        this.latitude = (Double) in.readValue(Double.class.getClassLoader());
        this.longitude = (Double) in.readValue(Double.class.getClassLoader());
        this.horizontalAccuracy = (Double) in.readValue(Double.class.getClassLoader());
        this.accessTime = (Integer) in.readValue(Integer.class.getClassLoader());
        this.retainabilityDuration = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    public static final Parcelable.Creator<CallReport> CREATOR = new Parcelable.Creator<CallReport>() {
        @Override
        public CallReport createFromParcel(Parcel source) {
            return new CallReport(source);
        }

        @Override
        public CallReport[] newArray(int size) {
            return new CallReport[size];
        }
    };

}
