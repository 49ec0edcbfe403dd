/*
 * Relays connectivity-test progress from the core subscriber to ConnectivityTestListener
 * instances. Each subscriber callback builds an EventData tagged with a ConnectivityMessage,
 * converts any core value into its library form (ConnectivityType, ConnectivityTaskType or
 * ConnectivityTaskReport), stores it in the payload, and queues a DispatchTask on the inherited
 * executor. dispatch later casts each listener and maps the message type back to the matching
 * listener method, reading the payload with the same private key the sender used. The typical
 * sequence is test start, then task start/end pairs, then test end, with network-status changes
 * possible in between.
 */
package app.events.dispatch;

import android.os.Bundle;

import app.call.model.BearerType;
import app.connectivity.ConnectivityError;
import app.connectivity.ConnectivityWarning;
import app.connectivity.TestKind;
import app.events.DispatchTask;
import app.events.EventData;
import app.events.EventDispatcher;

import ch.dorlevan.meltemex.core.subscribers.ConnectivityTestSubscriber;
import ch.dorlevan.meltemex.lib.Types;
import ch.dorlevan.meltemex.lib.events.Listener;
import ch.dorlevan.meltemex.lib.events.listener.ConnectivityTestListener;
import ch.dorlevan.meltemex.lib.reports.ConnectivityTaskReport;
import ch.dorlevan.meltemex.lib.util.TypesHelper;

import java.util.List;

public class ConnectivityEventDispatcher extends EventDispatcher implements ConnectivityTestSubscriber.Listener {

	public ConnectivityEventDispatcher() { }

	//////////////////////////////////////////////////////////////////////
	//region: CONNECTIVITY TEST SUBSCRIBER [PUBLIC] //
	//////////////////////////////////////////////////////////////////////

	@Override
	public void onStart(BearerType bearerType) {

		EventData message = new EventData(ConnectivityMessage.TEST_STARTED);
		// The core BearerType is converted before queueing, so listeners only ever receive the
		// library ConnectivityType.
		final Types.ConnectivityType type = TypesHelper.getConnectivityTypeFromCore(bearerType);
		message.payload.put(TEST_STARTED_KEY, type);
		// Listeners are not called inside this callback; the DispatchTask runs on the executor and
		// calls dispatch for them.
		this.executor.execute(new DispatchTask(this, message));
	}

	@Override
	public void onEnd() {
		// Test end carries no payload; dispatch calls onEnd with no arguments.
		EventData message = new EventData(ConnectivityMessage.TEST_ENDED);
		this.executor.execute(new DispatchTask(this, message));
	}

	@Override
	public void onTaskStarted(TestKind testKind) {
		EventData message = new EventData(ConnectivityMessage.TASK_STARTED);
		// Same conversion pattern as onStart, but for the task kind; the payload holds only the
		// converted type.
		final Types.ConnectivityTaskType type = TypesHelper.getConnectivityTaskTypeFromCore(testKind);

		message.payload.put(TASK_STARTED_KEY, type);
		this.executor.execute(new DispatchTask(this, message));
	}

	@Override
	public void onTaskEnded(TestKind testKind, List<ConnectivityWarning> warnings, List<ConnectivityError> errors, Bundle results) {

		EventData message = new EventData(ConnectivityMessage.TASK_ENDED);
		// The report constructor takes errors before warnings, the reverse of the order this
		// callback receives them, so the arguments are deliberately swapped here.
		final ConnectivityTaskReport report = new ConnectivityTaskReport(
				testKind,
				errors,
				warnings,
				results
		);

		// The whole report, including the raw results Bundle, is passed by reference to every
		// listener.
		message.payload.put(TASK_ENDED_KEY, report);
		this.executor.execute(new DispatchTask(this, message));
	}

	@Override
	public void onNetworkConditionStatusChanged(BearerType bearerType) {

		EventData message = new EventData(ConnectivityMessage.NETWORK_STATUS_CHANGED);
		// Uses the same BearerType conversion as onStart; the listener receives the network type,
		// not a status value.
		final Types.ConnectivityType type = TypesHelper.getConnectivityTypeFromCore(bearerType);
		message.payload.put(NETWORK_CHANGED_KEY, type);
		this.executor.execute(new DispatchTask(this, message));
	}

	//endregion

	/////////////////////////////////////////////////////////////////////////////
	//region: CONNECTIVITY TEST DISPATCHER [INHERITANCE] //
	/////////////////////////////////////////////////////////////////////////////

	@Override
	public void dispatch(Listener listener, EventData message) {
		// Each registered listener must implement ConnectivityTestListener or this cast throws.
		final ConnectivityTestListener cast = (ConnectivityTestListener)listener;

		// Every ConnectivityMessage constant has a branch; a type not matched here would reach no
		// listener method.
		if (message.type == ConnectivityMessage.TEST_ENDED)
			cast.onEnd();

		else if (message.type == ConnectivityMessage.TASK_ENDED)
			cast.onTaskEnd((ConnectivityTaskReport)message.payload.get(TASK_ENDED_KEY));

		else if (message.type == ConnectivityMessage.TASK_STARTED)
			cast.onTaskStart((Types.ConnectivityTaskType)message.payload.get(TASK_STARTED_KEY));

		else if (message.type == ConnectivityMessage.TEST_STARTED)
			cast.onStart((Types.ConnectivityType)message.payload.get(TEST_STARTED_KEY));

		else if (message.type == ConnectivityMessage.NETWORK_STATUS_CHANGED)
			cast.onNetworkConditionStatusChanged((Types.ConnectivityType)message.payload.get(NETWORK_CHANGED_KEY));

	}

	//endregion

	//////////////////////////////////
	//region: CONNECTIVITY MESSAGES //
	//////////////////////////////////

	public enum ConnectivityMessage {

		TEST_STARTED,			// ConnectivityTestListener.onStart(Types.ConnectivityType type)
		TASK_STARTED,			// ConnectivityTestListener.onTaskStart(Types.ConnectivityTaskType type)
		TASK_ENDED,				// ConnectivityTestListener.onTaskEnd(ConnectivityTaskReport report)
		NETWORK_STATUS_CHANGED,	// ConnectivityTestListener.onNetworkConditionStatusChanged(networkType)
		TEST_ENDED
			// ConnectivityTestListener.onEnd()
	}

	/**
	 * TEST_STARTED_KEY and NETWORK_CHANGED_KEY hold the same string; the message type, not the
	 * key, tells dispatch which callback to call.
	 */
	private static final String TEST_STARTED_KEY = "connTypeKey";
	private static final String NETWORK_CHANGED_KEY = "connTypeKey";
	private static final String TASK_STARTED_KEY = "connTaskTypeKey";
	private static final String TASK_ENDED_KEY = "reportKey";

	//endregion
}
