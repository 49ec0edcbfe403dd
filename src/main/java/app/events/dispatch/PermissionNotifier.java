package app.events.dispatch;

import ch.dorlevan.meltemex.core.subscribers.PermissionSubscriber;

import java.util.LinkedList;
import java.util.Objects;

public class PermissionNotifier implements Runnable
{

	public final PermissionSubscriber    subscriber;
	public final String[]				  permissions;
	public final LinkedList              listeners;

	public PermissionNotifier(PermissionSubscriber subscriber, String[] permissions, LinkedList listeners)
	{
		this.subscriber = subscriber;
		this.permissions = permissions;
		this.listeners = listeners;
	}

	@Override
	public void run()
	{
		// Throws before any listener runs if the subscriber is null.
		Objects.requireNonNull(subscriber);
		// errors thrown by listeners are reported and do not stop the others
		// Every listener gets the same array. One that throws does not stop the rest from
		// being notified.
		for (PermissionSubscriber.Listener listener : (LinkedList<PermissionSubscriber.Listener>) listeners) {
			try {
				listener.onPermissionsResult(permissions);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
