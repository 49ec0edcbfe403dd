package app.events.dispatch;

import ch.dorlevan.meltemex.core.subscribers.UsageStatsSubscriber;

import java.util.LinkedList;
import java.util.Objects;

public class UsageStatsNotifier implements Runnable
{
	public final UsageStatsSubscriber subscriber;
	public final String key;
	public final LinkedList listeners;

	public UsageStatsNotifier(UsageStatsSubscriber subscriber, String key, LinkedList listeners) {
		this.subscriber = subscriber;
		this.key = key;
		this.listeners = listeners;
	}

	@Override
	public void run() {
		// Throws before any listener runs if the subscriber is null.
		Objects.requireNonNull(this.subscriber);
		// errors thrown by listeners are reported and do not stop the loop
		for (UsageStatsSubscriber.Listener listener : (LinkedList<UsageStatsSubscriber.Listener>) listeners) {
			// A listener that throws does not keep the listeners after it from seeing this key.
			try {
				listener.onUsageStatsChange(key);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
