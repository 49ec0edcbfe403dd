package app.call;

import app.core.SdkCore;
import app.device.ProviderAssistant;

/**
 * Owns the passive service's radio log source. The source is the trusted content provider's log
 * feed, started once the provider is found and usable; until then source stays null.
 */
public class LogController implements ProviderAssistant.ProviderListener {

	public SdkCore app = SdkCore.instance;
	public LogSource source = null;

	public LogController() {
		synchronized (app.deviceStore.listeners) {
			app.deviceStore.listeners.add(this);
		}
		onChanged();
	}

	@Override
	public void onChanged() {
		String authority = app.deviceStore.getValidAuthority();
		if (authority == null || !app.deviceStore.isUsable("logs"))
			return;
		synchronized (this) {
			if (source == null) {
				RilLogConsumer consumer = new RilLogConsumer(authority);
				consumer.startPolling();
				source = consumer;
			}
		}
	}

	public void unregister() {
		synchronized (app.deviceStore.listeners) {
			app.deviceStore.listeners.remove(this);
		}
	}
}
