/*
 * Carries the metadata that WebServiceClient.sendQueuedPacket writes into the queue XML; a null
 * license or session type is sent as an empty value.
 */
package app.sdk.lib.core.webservice;

import app.call.model.LicenseType;
import app.call.model.SessionTrigger;
import app.call.model.TriggerReason;

public class UploadPacket {

	public int packetId;
	public boolean recoverable;
	public LicenseType license;
	public TriggerReason partTrigger;
	public SessionTrigger sessionType;
}
