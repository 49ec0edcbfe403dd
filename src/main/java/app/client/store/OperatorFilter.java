/*
 * Decides whether a client's current mobile operator, given as an mcc and mnc pair, is on the
 * white list configured for its install. loadWhiteList fills the key set and the enabled flag from
 * configuration and the repository. isOperatorSupported then answers from a one-pair cache or
 * calls evaluate, which looks the pair up and saves the answer on the Client. Until loadWhiteList
 * enables filtering, every operator is accepted.
 */
package app.client.store;

import android.util.SparseBooleanArray;

import app.analytics.CommonUtils;
import app.core.SdkCore;
import app.persistence.cache.CachedRepository;

import ch.dorlevan.meltemex.core.persistence.entities.Client;
import ch.dorlevan.meltemex.core.persistence.entities.OperatorWhiteList;

public class OperatorFilter {
	public SdkCore app = SdkCore.instance;

	public SparseBooleanArray whiteList = new SparseBooleanArray();
	public boolean enabled = false;

	public Integer lastMcc = null, lastMnc = null;
	public Boolean lastResult = null;

	/**
	 * Rebuild the white list of the given install.
	 * Entries are keyed by mcc * 1000 + mnc.
	 */
	public synchronized void loadWhiteList(String userId) {
		whiteList.clear();
		// A null config value leaves enabled at whatever it held before this call.
		Boolean operatorWhiteListEnabled = app.repositories.configService.getOrCreateConfig(userId).getOperatorWhiteListEnabled();
		if (operatorWhiteListEnabled != null)
			this.enabled = operatorWhiteListEnabled;
		if (enabled) {
			OperatorWhiteList prototype = app.database.operatorWhiteListRepository.newEntity();
			prototype.setInstallId(userId);
			for (OperatorWhiteList entry : app.database.operatorWhiteListRepository.findMatching(prototype)) {
				// Each pair is packed into one key, so mcc 228 with mnc 1 becomes 228001.
				whiteList.put(entry.getMcc() * 1000 + entry.getMnc(), true);
			}
		}
		// Clearing the cached pair makes the next check use the rebuilt list instead of a result
		// from the old one.
		lastResult = null;
		lastMcc = lastMnc = null;
		if (enabled)
			app.logManager.defaultTarget.log(CommonUtils.formatUs("Client %s operator white list size: %d", userId, whiteList.size()));
	}

	public synchronized boolean isOperatorSupported(Client client, Integer mcc, Integer mnc) {
		if (!enabled)
			return true;
		// Without a full pair, the answer saved on the client by the last evaluate is returned.
		if (mcc == null || mnc == null)
			return client.getLastOperatorSupported();

		if (lastMcc == null && lastMnc == null)
			return evaluate(client, mcc, mnc);
		else if (mcc.equals(lastMcc) && mnc.equals(lastMnc))
			return lastResult;
		else
			return evaluate(client, mcc, mnc);
	}

	public final boolean evaluate(Client client, Integer mcc, Integer mnc) {
		// Missing keys read as false, so any pair not loaded is unsupported.
		lastResult = whiteList.get(mcc * 1000 + mnc);
		lastMcc = mcc;
		lastMnc = mnc;
		ClientService clientService = app.repositories.clientService;
		boolean supported = lastResult;
		// The flag is set and staged on the client, and the cached repository's pending changes
		// are applied, all under the database lock the stores share.
		synchronized (clientService.core.database) {
			clientService.core.database.clientRepository.update(client, client);
			client.setLastOperatorSupported(supported);
			clientService.core.database.clientRepository.stage(client);
			((CachedRepository) clientService.core.database.clientRepository).applyPending();
		}
		return lastResult;
	}

}
