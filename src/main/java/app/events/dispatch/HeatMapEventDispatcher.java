/*
 * Forwards heat-map load start and end notifications from the server heat-map subscriber to
 * HeatMapListener instances. Each callback queues a payload-free EventData tagged with a
 * HeatMapMessage as a DispatchTask on the inherited executor, and dispatch later maps the type
 * back to onLoadStart or onLoadEnd on each listener.
 */
package app.events.dispatch;

import app.events.DispatchTask;
import app.events.EventData;
import app.events.EventDispatcher;
import ch.dorlevan.meltemex.core.subscribers.ServerHeatMapsSubscriber;
import ch.dorlevan.meltemex.lib.events.Listener;
import ch.dorlevan.meltemex.lib.events.listener.HeatMapListener;

public class HeatMapEventDispatcher extends EventDispatcher implements ServerHeatMapsSubscriber.Listener {

	public HeatMapEventDispatcher() { }

	/////////////////////////////////////////////////
	//region: HEAT MAP SUBSCRIBER [PUBLIC] //
	////////////////////////////////////////////////

	@Override
	public void onLoadStart() {

		// No payload is needed; the message type alone selects the listener method.
		EventData message = new EventData(HeatMapMessage.MSG_HEATMAP_LOAD_START);
		this.executor.execute(new DispatchTask(this, message));
	}

	@Override
	public void onLoadEnd() {

		EventData message = new EventData(HeatMapMessage.MSG_HEATMAP_LOAD_END);
		this.executor.execute(new DispatchTask(this, message));
	}

	//endregion

	////////////////////////////////////////////////////////
	//region: HEAT MAP DISPATCHER [INHERITANCE] //
	////////////////////////////////////////////////////////

	@Override
	public void dispatch(Listener listener, EventData message) {
		// A registered listener that is not a HeatMapListener makes this cast throw.
		final HeatMapListener cast = (HeatMapListener)listener;

		// Only the two enum constants are matched; any other type leaves the listener uncalled.
		if (message.type == HeatMapMessage.MSG_HEATMAP_LOAD_START)
			cast.onLoadStart();

		else if (message.type == HeatMapMessage.MSG_HEATMAP_LOAD_END)
			cast.onLoadEnd();
	}

	//endregion

	///////////////////////////////
	//region: HEAT MAP MESSAGES  //
	///////////////////////////////

	public enum HeatMapMessage {

		MSG_HEATMAP_LOAD_START, // HeatMapListener.onLoadStart()
		MSG_HEATMAP_LOAD_END
			// HeatMapListener.onLoadEnd()
	}

	//endregion
}
