/*
 * Forwards upload progress from the HTTP transport to the log-upload subscribers, tagging each
 * message with the packet's session trigger. The end message carries no payload, and the byte
 * message carries the count the transport reports. The owner supplies the subscriber registry
 * through its SdkCore reference.
 */
package app.sdk.lib.core.webservice;

import transport.http.HttpTransport;

import ch.dorlevan.meltemex.core.persistence.entities.LogPacket;
import ch.dorlevan.meltemex.core.subscribers.UploadLogsSubscriber;

public class UploadLogsCallback implements HttpTransport.ProgressListener {

	public final WebServiceClient owner;
	public final LogPacket packet;

	public UploadLogsCallback(WebServiceClient owner, LogPacket packet) {
		this.owner = owner;
		this.packet = packet;
	}

	@Override
	public void onUploadEnded() {
		owner.app.subscribers.uploadLogsSubscriber.notifyListeners(UploadLogsSubscriber.Message.MSG_SERVER_UPLOAD_ENDED, packet.getSessionTrigger(), null);
	}

	@Override
	public void onBytesSent(int bytesSent) {
		this.owner.app.subscribers.uploadLogsSubscriber.notifyListeners(UploadLogsSubscriber.Message.MSG_SERVER_BYTES_SENDED, this.packet.getSessionTrigger(), bytesSent);
	}

}
