/*
 * Passes the list of missing permissions from the permission subscriber to PermissionListener
 * instances. onPermissionsResult stores the array in the payload under the literal key
 * "permission" and queues a DispatchTask, and dispatch reads the array back under the same literal
 * key and calls onPermissionsRequest on each listener.
 */
package app.events.dispatch;

import app.events.DispatchTask;
import app.events.EventData;
import app.events.EventDispatcher;
import ch.dorlevan.meltemex.core.subscribers.PermissionSubscriber;
import ch.dorlevan.meltemex.lib.events.Listener;
import ch.dorlevan.meltemex.lib.events.listener.PermissionListener;

public final class PermissionEventDispatcher extends EventDispatcher implements PermissionSubscriber.Listener {

	public PermissionEventDispatcher() { }

	///////////////////////////////////////////
	//region PERMISSIONS SUBSCRIBER [PUBLIC] //
	///////////////////////////////////////////

	@Override
	public void onPermissionsResult(final String[] missingPermissions) {

		EventData message = new EventData( PermissionMessage.PERMISSIONS );
		// The literal key must match the one read in dispatch; the array reference is shared by
		// all listeners.
		message.payload.put("permission", missingPermissions);
		this.executor.execute( new DispatchTask(this, message) );
	}

	// endregion

	/////////////////////////////////////////////
	//region: PERMISSIONS DISPATCHER [INHERITANCE] //
	/////////////////////////////////////////////

	@Override
	public void dispatch(Listener listener, EventData message) {

		// No message type is checked: every message reaching this dispatcher is treated as a
		// permissions message.
		final String[] missingPermissions = (String[])(message.payload.get("permission"));
		((PermissionListener)listener).onPermissionsRequest(missingPermissions);
	}

	//endregion

	//////////////////////////////
	//region: PERMISSIONS MESSAGES //
	//////////////////////////////

	public enum PermissionMessage {

		PERMISSIONS
	}

	//endregion
}
