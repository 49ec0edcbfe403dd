/*
 * Reads the QoE status flags from the current client's config once, at construction, and answers
 * each feature check from that stored value, mostly by testing single bits.
 */
package ch.dorlevan.meltemex.lib;

import app.core.SdkCore;
import app.meltemex.util.NxUtils;

import ch.dorlevan.meltemex.core.persistence.entities.Client;
import ch.dorlevan.meltemex.core.persistence.entities.Config;

public class License {

	public Integer qoeStatus;

	/**
	 * Requires SdkCore.instance to be set. With no current client qoeStatus stays null, and the
	 * three bit checks return false.
	 */
	public License() {
		final SdkCore core = SdkCore.instance;
		final Client client = core.repositories.clientService.getCurrentClient();
		if (client != null) {
			final Config config = core.repositories.configService.getOrCreateConfig(client.getInstallId());
			config.getQosStatus();
			qoeStatus = config.getQoeStatus();
		}
	}

	public boolean isActiveTestingAllowed() {
		// Bit 1 allows active testing. For example, status 5 (binary 101) allows active testing
		// and one-button tests, but not user feedback, which needs bit 8.
		return qoeStatus == null ? false : (qoeStatus & 1) != 0;
	}

	public boolean isOneButtonAllowed() {
		return qoeStatus == null ? false : (qoeStatus & 4) != 0;
	}

	public boolean isPassiveMonitoringAllowed() {
		return NxUtils.isSetFlagValid(qoeStatus);
	}

	public boolean isUserFeedbackAllowed() {
		return qoeStatus == null ? false : (qoeStatus & 8) != 0;
	}

}
