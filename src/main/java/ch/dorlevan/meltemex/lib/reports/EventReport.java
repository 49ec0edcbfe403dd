/*
 * Wraps a stored event row in a report holding its type, user id, timestamp text, read flag and a
 * map of optional parameters. Through the report event store of SdkCore.instance, callers can
 * list, delete and mark these events. The constructor adds a map entry only for each optional
 * field the row has non-null. The store calls in delete, findAll and updateReadStatus all
 * synchronize on EventReport.class, so they never overlap one another. The store identifies an
 * event only by its type and timestamp text. Parcels carry enum ordinals, so writer and reader
 * depend on the same EventType and EventParamType order.
 */
package ch.dorlevan.meltemex.lib.reports;

import android.os.Parcel;
import android.os.Parcelable;

import app.core.SdkCore;

import ch.dorlevan.meltemex.core.persistence.entities.ReportEvent;
import ch.dorlevan.meltemex.lib.Types;
import ch.dorlevan.meltemex.lib.util.TypesHelper;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * An EventReport represents a single event.
 */
public class EventReport implements Parcelable {

	public Types.EventType type;

	public String userId;

	public String timestamp;

	public Boolean read;

	public HashMap<Types.EventParamType, EventParam> params;

	/**
	 * Copies the scalar fields, then adds one EventParam for each optional field that is non-null.
	 * Numbers and flags are turned into text with toString.
	 */
	public EventReport(ReportEvent event){

		this.type = TypesHelper.getEventTypeFromCore(event.getType());
		this.userId = event.getUserId();
		this.timestamp = event.getTimestamp();
		this.read = event.isRead();

		this.params = new HashMap<Types.EventParamType, EventParam>();

		if(event.getBatteryLevel() != null) {
			this.params.put(Types.EventParamType.BatteryLevel,
					new EventParam(Types.EventParamType.BatteryLevel, event.getBatteryLevel().toString()));
		}

		if(event.getCpu() != null) {
			this.params.put(Types.EventParamType.Cpu,
					new EventParam(Types.EventParamType.Cpu, event.getCpu().toString()));
		}

		if(event.getDrainagePeriod() != null) {
			this.params.put(Types.EventParamType.DrainagePeriod,
					new EventParam(Types.EventParamType.DrainagePeriod, event.getDrainagePeriod().toString()));
		}

		if(event.getInitBattery() != null) {
			this.params.put(Types.EventParamType.InitBatteryLevel,
					new EventParam(Types.EventParamType.InitBatteryLevel, event.getInitBattery().toString()));
		}

		// The timestamp is kept twice: in the timestamp field and as a Timestamp parameter.
		if(event.getTimestamp() != null) {
			this.params.put(Types.EventParamType.Timestamp,
					new EventParam(Types.EventParamType.Timestamp, event.getTimestamp()));
		}

		if(event.getUsedApp() != null) {
			this.params.put(Types.EventParamType.UsedApp,
					new EventParam(Types.EventParamType.UsedApp, event.getUsedApp()));
		}

		if(event.getUptimeMillis() != null) {
			this.params.put(Types.EventParamType.UptimeMillis,
					new EventParam(Types.EventParamType.UptimeMillis, event.getUptimeMillis().toString()));
		}

		if(event.getDataEnabled() != null) {
			this.params.put(Types.EventParamType.DataEnabled,
					new EventParam(Types.EventParamType.DataEnabled, event.getDataEnabled().toString()));
		}

		// The PDP cause is exposed under the FailCause key.
		if(event.getPdpCause() != null) {
			this.params.put(Types.EventParamType.FailCause,
					new EventParam(Types.EventParamType.FailCause, event.getPdpCause()));
		}

		// Free and total storage are added only as a pair. If either one is null, neither key
		// appears.
		if (event.getFreeStorage() != null && event.getTotalStorage() != null) {
			this.params.put(Types.EventParamType.FreeStorage,
					new EventParam(Types.EventParamType.FreeStorage, event.getFreeStorage().toString()));
			this.params.put(Types.EventParamType.TotalStorage,
					new EventParam(Types.EventParamType.TotalStorage, event.getTotalStorage().toString()));
		}

		if(event.getDataConsumed() != null ){
			this.params.put(Types.EventParamType.DataPlanConsumed,
					new EventParam(Types.EventParamType.DataPlanConsumed, event.getDataConsumed().toString()));
		}

		if(event.getAPN() != null) {
			this.params.put(Types.EventParamType.Apn,
					new EventParam(Types.EventParamType.Apn, event.getAPN()));
		}

		if(event.getDataPlan() != null) {
			this.params.put(Types.EventParamType.DataPlan,
					new EventParam(Types.EventParamType.DataPlan, event.getDataPlan().toString()));
		}

	}

	/**
	 * Deletes the events matching the given <code>event</code> type and timestamp.
	 *
	 * @param event the event to delete
	 */
	public static void delete(EventReport event) {
		// The store is given only the type and the timestamp text, so the report's other fields
		// play no part in choosing what gets deleted.
		synchronized (EventReport.class) {
			SdkCore melteMex = SdkCore.instance;
			melteMex.repositories.reportEventStore.deleteEvents(TypesHelper.getEventTypeFromSdk(event.getType()), event.timestamp);
		}
	}

	/**
	 * Returns a list of all EventReports.
	 */
	public static List<EventReport> findAll() {

        synchronized (EventReport.class) {

            List<EventReport> eventReports = new LinkedList<EventReport>();

            SdkCore melteMex = SdkCore.instance;

			// Each stored event becomes a new report, in the order the store returns them.
			for(ReportEvent event: melteMex.repositories.reportEventStore.getEvents()) {
				EventReport eventReport = new EventReport(event);
				eventReports.add(eventReport);
			}

            return eventReports;
        }
	}

	/**
	 * Returns the EventReport type
	 * @return the type
	 */
	public Types.EventType getType() {
		return this.type;
	}

	/**
	 * @return if the current EventReport has been read by the user
	 * though the UI
	 */
	public boolean isRead() {
		// Unboxing throws a NullPointerException if the public read field has been set to null.
		return read.booleanValue();
	}

	public void updateReadStatus(boolean read) {

		synchronized (EventReport.class) {
			SdkCore melteMex = SdkCore.instance;

			// Only the store changes here. This report's own read field keeps its old value until
			// the events are read again.
			melteMex.repositories.reportEventStore.markRead(TypesHelper.getEventTypeFromSdk(getType()), timestamp, read);
		}

	}

	/**
	 * Returns additional parameters associated with EventReport
	 * @return type the EventParamReport collected
	 */
	public EventParam getParams(Types.EventParamType type) {
		// Returns null for a parameter type this event did not carry.
		return this.params.get(type);
	}

	// Parcel integration

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {

		// read is written as 1 or 0, and the Parcel constructor turns 1 back into true.
		out.writeInt(this.read ? 1 : 0);
		out.writeString(this.userId);
		out.writeString(this.timestamp);
		// The type is written as its ordinal, which the Parcel constructor turns back into an
		// EventType.
		out.writeInt(this.type.ordinal());

		// Map
		out.writeInt(this.params.size());
		// After the count, each entry is written as the parcelable value followed by its key
		// ordinal. The Parcel constructor reads each pair back in that same order.
		for(Types.EventParamType key : this.params.keySet()) {
			out.writeParcelable(this.params.get(key), flags);
			out.writeInt(key.ordinal());
		}

	}

	/**
	 * Recreate the EventReport from a Parcel source.
	 *
	 * @param in The Parcel used as source
	 */
	EventReport(Parcel in) {
		this.read = in.readInt() == 1 ? true : false;
		this.userId = in.readString();
		this.timestamp = in.readString();
		this.type = Types.EventType.values()[in.readInt()];

		// Map
		this.params = new HashMap<Types.EventParamType, EventParam>();
		// The count bounds the loop. Each pass reads one EventParam and then its key ordinal,
		// mirroring writeToParcel.
		int numParams = in.readInt();

		for(int i=0; i<numParams; i++) {
			EventParam param = in.readParcelable(EventParam.class.getClassLoader());
			int paramId = in.readInt();
			Types.EventParamType key = Types.EventParamType.values()[paramId];
			this.params.put(key, param);
		}

	}

	/**
	 * Android uses this creator to rebuild reports and arrays of reports from a Parcel.
	 */
	public static final Parcelable.Creator<EventReport> CREATOR = new Parcelable.Creator<EventReport>() {
		@Override
		public EventReport createFromParcel(Parcel source) {
			return new EventReport(source);
		}

		@Override
		public EventReport[] newArray(int size) {
			return new EventReport[size];
		}
	};


	/**
	 * A parameter type paired with its value as text. In the parent map, the map key and this
	 * object's type are parcelled separately, so after parceling they agree only because the outer
	 * constructor put them in with the same type.
	 */
	public static class EventParam implements Parcelable {

		public Types.EventParamType type;

		public String value;

		public EventParam(Types.EventParamType type, String value) {
			this.type = type;
			this.value = value;
		}

		public Types.EventParamType getType() {
			return this.type;
		}

		public String getValue() {
			return this.value;
		}

		// Parcel integration

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			// The Parcel constructor reads the ordinal before the value, so this order must stay.
			out.writeInt(this.type.ordinal());
			out.writeString(this.value);
		}

		/**
		 * Recreate the EventParam from a Parcel source.
		 *
		 * @param in The Parcel used as source
		 */
		EventParam(Parcel in) {
			this.type = Types.EventParamType.values()[in.readInt()];
			this.value = in.readString();
		}

		public static final Parcelable.Creator<EventParam> CREATOR = new Parcelable.Creator<EventParam>() {
			@Override
			public EventParam createFromParcel(Parcel source) {
				return new EventParam(source);
			}

			@Override
			public EventParam[] newArray(int size) {
				return new EventParam[size];
			}
		};

	}

}
