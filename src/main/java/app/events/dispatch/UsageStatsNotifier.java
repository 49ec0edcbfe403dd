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
		// errors thrown by listeners are ignored
		try {
			// A listener that throws ends the loop, so the listeners after it miss this key.
			for (UsageStatsSubscriber.Listener listener : (LinkedList<UsageStatsSubscriber.Listener>) listeners) {
				listener.onUsageStatsChange(key);
			}
		} catch (Exception e) {
		}
	}
}
