/*
 * Keeps a short history of report events for the current client. Each method holds the database
 * lock and does nothing, or returns null or an empty list, when no client is current. The three
 * add methods each build an unread ReportEvent from a different kind of reporter, stage it and
 * then call trimEvents, which keeps at most 30 events per user. markRead and deleteEvents build
 * the same AND selection of user id plus optional type and timestamp. The timestamp they match is
 * the millisecond string that the add methods store.
 */
package app.client.store;

import app.call.model.ReportEventType;
import app.core.SdkCore;
import app.events.CallEventReport;
import app.events.DataTechReporter;
import app.events.PdpEvent;
import app.events.ServiceEvent;
import app.events.ServiceStateReporter;
import app.persistence.Condition;
import app.persistence.Selection;

import ch.dorlevan.meltemex.core.persistence.entities.Client;
import ch.dorlevan.meltemex.core.persistence.entities.ReportEvent;

import java.util.LinkedList;
import java.util.List;

public class ReportEventStore {
	public SdkCore app = SdkCore.instance;

	public void markRead(ReportEventType type, String timestamp, boolean read) {
		synchronized (app.database) {
			Client client = app.repositories.clientService.getCurrentClient();
			if (client == null)
				return;

			Selection selection = new Selection();
			Condition<ReportEvent> query = app.database.reportEventRepository.query();
			Condition<ReportEvent> condition;

			// The user id clause is always added first, so the match never reaches another user's
			// events.
			condition = query.equalTo(ReportEvent.USER_ID, client.getUserId());
			selection.andClauses.add(condition);

			// A null type or timestamp adds no clause, which widens the match.
			if (type != null) {
				condition = query.equalTo(ReportEvent.TYPE, ReportEventType.toValue(type));
				selection.andClauses.add(condition);
			}

			if (timestamp != null) {
				condition = query.equalTo(ReportEvent.TIMESTAMP, timestamp);
				selection.andClauses.add(condition);
			}

			List<ReportEvent> events = app.database.reportEventRepository.select(selection);
			if (events != null && events.size() > 0) {
				// Only the first match is changed, even when the selection finds several.
				ReportEvent event = events.get(0);
				event.setRead(read);
				app.database.reportEventRepository.stage(event);
			}
		}
	}

	public void deleteEvents(ReportEventType type, String timestamp) {
		synchronized (app.database) {
			Client client = app.repositories.clientService.getCurrentClient();
			if (client == null)
				return;

			Selection selection = new Selection();
			Condition<ReportEvent> query = app.database.reportEventRepository.query();
			Condition<ReportEvent> condition;

			condition = query.equalTo(ReportEvent.USER_ID, client.getUserId());
			selection.andClauses.add(condition);

			if (type != null) {
				condition = query.equalTo(ReportEvent.TYPE, ReportEventType.toValue(type));
				selection.andClauses.add(condition);
			}

			if (timestamp != null) {
				condition = query.equalTo(ReportEvent.TIMESTAMP, timestamp);
				selection.andClauses.add(condition);
			}

			app.database.reportEventRepository.setOrdering(selection);
		}
	}

	public ReportEvent addBatteryEvent(CallEventReport event, ReportEventType type) {
		synchronized (app.database) {
			Client client = app.repositories.clientService.getCurrentClient();
			if (client == null) {
				return null;
			}
			ReportEvent reportEvent = app.database.reportEventRepository.newEntity();
			reportEvent.setRead(false);
			reportEvent.setUserId(client.getUserId());
			// The timestamp is stored as the decimal string of getTimestampMillis, so 1500 becomes
			// "1500", the form markRead and deleteEvents compare against.
			reportEvent.setTimestamp(Long.toString(event.event.getTimestampMillis()));
			reportEvent.setType(type);
			reportEvent.setBatteryLevel(event.batteryLevel);
			app.database.reportEventRepository.stage(reportEvent);

			// Every add ends with trimEvents, which caps how many events the user keeps.
			trimEvents();
			return reportEvent;
		}
	}

	public ReportEvent addDataEvent(ServiceStateReporter event, ReportEventType type) {
		synchronized (app.database) {
			Client client = app.repositories.clientService.getCurrentClient();
			if (client == null)
				return null;
			// The cast requires the reporter to carry a ServiceEvent; any other type throws
			// ClassCastException.
			ServiceEvent data = (ServiceEvent) event.event;
			ReportEvent reportEvent = app.database.reportEventRepository.newEntity();
			reportEvent.setRead(false);
			reportEvent.setUserId(client.getUserId());
			reportEvent.setTimestamp(Long.toString(data.getTimestampMillis()));
			reportEvent.setType(type);
			// The service event's startTime and endTime fill the dataConsumed and dataPlan fields.
			reportEvent.setDataConsumed(data.startTime);
			reportEvent.setDataPlan(data.endTime);
			app.database.reportEventRepository.stage(reportEvent);

			trimEvents();
			return reportEvent;
		}
	}

	public ReportEvent addConnectionEvent(DataTechReporter event, ReportEventType type) {
		synchronized (app.database) {
			Client client = app.repositories.clientService.getCurrentClient();
			if (client == null)
				return null;
			PdpEvent data = (PdpEvent) event.event;
			ReportEvent reportEvent = app.database.reportEventRepository.newEntity();

			reportEvent.setRead(false);
			reportEvent.setUserId(client.getUserId());
			reportEvent.setTimestamp(Long.toString(data.getTimestampMillis()));
			reportEvent.setType(type);
			reportEvent.setPdpCause(data.failCause);
			reportEvent.setAPN(data.apn);
			// The app label is looked up only when the reporter names an app; otherwise usedApp
			// stays unset.
			if (event.usedAppName != null) {
				reportEvent.setUsedApp(app.components.packageHelper.getLabel(event.usedAppName));
			}

			if(data.extras != null){
				try {
					// An extras entry "DATA_ENABLED=true" sets dataEnabled to true. Any exception
					// while parsing is swallowed and leaves dataEnabled unset.
					String param = findParamValue("DATA_ENABLED", data.extras);
					if (param != null)
						reportEvent.setDataEnabled(Boolean.parseBoolean(param));

				} catch (Exception e) {}
			}

			app.database.reportEventRepository.stage(reportEvent);

			trimEvents();
			return reportEvent;
		}
	}

	public final void trimEvents() {
		// Java monitors are reentrant, so the add methods can call this while they already hold
		// the same lock.
		synchronized (app.database) {
			Client client = app.repositories.clientService.getCurrentClient();
			if (client == null)
				return;

			Selection selection = new Selection();
			Condition<ReportEvent> query = app.database.reportEventRepository.query();
			selection.andClauses.add(query.equalTo(ReportEvent.USER_ID, client.getUserId()));

			selection.enabled = true;

			List<ReportEvent> events = app.database.reportEventRepository.select(selection);

			final int MAX_EVENTS = 30;

			// With 33 events, count is 3 and indices 0 to 2 in selection order are deleted. With
			// 30 or fewer, count is zero or negative and the loop does not run.
			int count = events.size() - MAX_EVENTS;
			for (int i=0; i<count; i++) {
				app.database.reportEventRepository.deleteById(events.get(i));
			}

		}
	}

	public List<ReportEvent> getEvents() {
		synchronized (app.database) {
			Client client = app.repositories.clientService.getCurrentClient();

			// The result is created before the client check, so callers get an empty list rather
			// than null when no client is current.
			LinkedList<ReportEvent> result = new LinkedList<>();

			if (client == null)
				return result;

			Selection selection = new Selection();
			Condition<ReportEvent> query = app.database.reportEventRepository.query();
			Condition<ReportEvent> condition;

			condition = query.equalTo(ReportEvent.USER_ID, client.getUserId());
			selection.andClauses.add(condition);
			selection.enabled = false;

			List<ReportEvent> events = app.database.reportEventRepository.select(selection);

			for (ReportEvent event : events) {
				result.add(app.database.reportEventRepository.copy(event));
			}

			return result;
		}
	}

	/**
	 * Returns the text after the first "=" of the first entry whose key equals param, or null when
	 * none matches. "DATA_ENABLED=true" gives "true", and "a=b=c" gives only "b". An entry with no
	 * value, such as "DATA_ENABLED" or "DATA_ENABLED=", splits into one part, so kv[1] throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public final String findParamValue(String param, List<String> list){
		for(String s: list){
			String[] kv = s.split("=");
			if(kv.length > 0){
				String key = kv[0];
				if(key != null && key.equals(param))
					return kv[1];
			}
		}

		return null;
	}
}
