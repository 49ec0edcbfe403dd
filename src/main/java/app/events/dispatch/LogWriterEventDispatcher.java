/*
 * Forwards start and end notifications of the log writer agent to LogWriterAgentListener
 * instances. Each subscriber callback queues a payload-free EventData tagged with a
 * LogWriterMessage as a DispatchTask on the inherited executor, and dispatch later casts each
 * listener and calls onLogWritingAgentStarted or onLogWritingAgentEnded according to the type. The
 * method names differ between the two sides: onLogWriterStarted on the subscriber side becomes
 * onLogWritingAgentStarted on the listener side.
 */
package app.events.dispatch;

import app.events.DispatchTask;
import app.events.EventData;
import app.events.EventDispatcher;
import ch.dorlevan.meltemex.core.subscribers.LogWriterAgentSubscriber;
import ch.dorlevan.meltemex.lib.events.Listener;
import ch.dorlevan.meltemex.lib.events.listener.LogWriterAgentListener;

/**
 * Dispatcher of events originating from log writer agent.
 */

public final class LogWriterEventDispatcher extends EventDispatcher implements LogWriterAgentSubscriber.Listener {

	public LogWriterEventDispatcher() { }

	////////////////////////////////////////
	//region LOG WRITER SUBSCRIBER [PUBLIC] //
	////////////////////////////////////////

	@Override
	public void onLogWriterStarted() {

		// No payload is needed; the message type alone selects the listener method.
		EventData message = new EventData(LogWriterMessage.MSG_LOG_WRITER_STARTED);
		this.executor.execute( new DispatchTask(this, message) );
	}

	@Override
	public void onLogWriterEnded() {

		EventData message = new EventData(LogWriterMessage.MSG_LOG_WRITER_ENDED);
		this.executor.execute( new DispatchTask(this, message) );
	}

	// endregion

	/////////////////////////////////////////
	//region: LOG WRITER DISPATCHER [INHERITANCE] //
	/////////////////////////////////////////

	@Override
	public void dispatch(Listener listener, EventData message) {
		// A registered listener that is not a LogWriterAgentListener makes this cast throw.
		final LogWriterAgentListener cast = (LogWriterAgentListener)listener;

		// Only the two enum constants are matched; any other type reaches no listener.
		if (message.type == LogWriterMessage.MSG_LOG_WRITER_STARTED)
			cast.onLogWritingAgentStarted();

		else if (message.type == LogWriterMessage.MSG_LOG_WRITER_ENDED)
			cast.onLogWritingAgentEnded();
	}

	//endregion

	///////////////////////////
	//region: LOG WRITER MESSAGES //
	///////////////////////////

	public enum LogWriterMessage {

		MSG_LOG_WRITER_STARTED, // LogWriterAgentListener.onLogWritingAgentStarted()
		MSG_LOG_WRITER_ENDED
			// LogWriterAgentListener.onLogWritingAgentEnded()
	}

	//endregion
}
