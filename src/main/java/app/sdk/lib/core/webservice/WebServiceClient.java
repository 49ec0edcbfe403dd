/*
 * Builds the SDK's HTTP calls to the server and sends them through the shared transport in
 * SdkCore. Request URLs are rebuilt with an explicit port. Authenticated calls carry an
 * Authorization header from buildAuthHeader, and every call carries a Platform header.
 * Installation validation and queued-packet uploads post hand-built XML, and sendRequest issues a
 * plain GET. A URISyntaxException is logged and rethrown unchecked in all three methods, the two
 * POST methods treat malformed URLs the same way, and other I/O errors pass to the caller.
 */
package app.sdk.lib.core.webservice;

import android.util.Base64;

import app.core.Preferences;
import app.core.SdkCore;
import transport.http.HttpResponse;
import app.analytics.CommonUtils;

import ch.dorlevan.meltemex.core.persistence.entities.Client;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;

public class WebServiceClient {

	/**
	 * SDK singleton that gives access to the transport, logger, device info and SIM info used
	 * below.
	 */
	public SdkCore app = SdkCore.instance;

	// Rebuilds the URL with the given path, filling in the protocol's default port when none is set.
	public final URL withDefaultPort(URL url, String newPath) throws MalformedURLException {
		int port = url.getPort();
		switch (url.getProtocol()) {
		case "http":
			if (port == -1) {
				port = 80;
			}
			break;
		case "https":
			if (port == -1) {
				port = 443;
			}
			break;
		}
		return new URL(url.getProtocol(), url.getHost(), port, newPath);
	}

	/**
	 * Joins install ID and user ID with a colon, Base64-encodes the bytes without line breaks and
	 * adds the custom scheme, e.g. install "a" and user "b" give "NxRay YTpi".
	 */
	public final String buildAuthHeader(Client client) {
		String auth = client.getInstallId() + ":" + client.getUserId();
		String basicAuth = new String(Base64.encode(auth.getBytes(), Base64.NO_WRAP));
		return new StringBuilder("NxRay ").append(basicAuth).toString();
	}

	/**
	 * GETs an absolute URL with the auth and Platform headers; the third transport argument is the
	 * platform name and server version joined by a slash. A malformed string throws
	 * MalformedURLException, an IOException, so it reaches the caller uncaught.
	 */
	public HttpResponse sendRequest(Client client, String url) throws IOException {
		try {
			URL requestUrl = new URL(url);
			String authHeader = this.buildAuthHeader(client);

			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put("Authorization", authHeader);
			headers.put("Platform", SdkCore.appFlavor.getPlatformName());

			return this.app.environment.transport.get(requestUrl, headers, SdkCore.appFlavor.getPlatformName() + "/" + SdkCore.getServerVersion());
		}

		catch (URISyntaxException e) {
			// Logging before the unchecked rethrow keeps a record of the failure even if the
			// caller does not handle the RuntimeException.
			this.app.logManager.defaultTarget.logError(e);
			throw new RuntimeException(e);
		}

	}

	/**
	 * Posts an unauthenticated description of the device and SIM network codes to the installation
	 * validator; the license field is always the fixed text "qoe,qos".
	 */
	public HttpResponse sendInstallationValidation(Client client) throws IOException {
		try {
			String xmlData = null;
			// Validation cannot go out without model and manufacturer, so the call fails before
			// any XML is built or sent.
			if (this.app.ticker.deviceInfo.model == null || this.app.ticker.deviceInfo.manufacturer == null) {
				throw new IllegalStateException("Model or Manufacturer not set");
			}
			// The user ID fills the imsi field, and the install ID, model, manufacturer and origin
			// and registered MCC/MNC follow in template order.
			xmlData = CommonUtils.formatUs("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<data><resource>\n"
					+ "<field id=\"imsi\"><value>%s</value></field>\n"
					+ "<field id=\"installationId\"><value>%s</value></field>\n"
					+ "<field id=\"model\"><value>%s</value></field>\n"
					+ "<field id=\"manufacturer\"><value>%s</value></field>\n"
					+ "<field id=\"mccOrigin\"><value>%s</value></field>\n"
					+ "<field id=\"mncOrigin\"><value>%s</value></field>\n"
					+ "<field id=\"mccRegistered\"><value>%s</value></field>\n"
					+ "<field id=\"mncRegistered\"><value>%s</value></field>\n"
					+ "<field id=\"license\"><value>%s</value></field>\n"
					+ "</resource></data>", client.getUserId(), client.getInstallId(), this.app.ticker.deviceInfo.model, this.app.ticker.deviceInfo.manufacturer,
					this.app.ticker.simInfo.network.mccOrigin, this.app.ticker.simInfo.network.mncOrigin, this.app.ticker.simInfo.network.mccRegistered, this.app.ticker.simInfo.network.mncRegistered, "qoe,qos");

			URL url = new URL(Preferences.getServerEndPoint() + "/NxRayWS");
			URL fullUrl = this.withDefaultPort(url, CommonUtils.formatUs("%s/%d/installationValidator/%s/%s", url.getFile(), Preferences.getServerCompanyId(), client.getUserId(), client.getInstallId()));

			HashMap<String, String> headers = new HashMap<>();
			headers.put("Platform", SdkCore.appFlavor.getPlatformName());
			return this.app.environment.transport.post(fullUrl, headers, xmlData);
		}

		catch (URISyntaxException | MalformedURLException e) {
			this.app.logManager.defaultTarget.logError(e);
			throw new RuntimeException(e);
		}

	}

	/**
	 * Posts one packet's metadata to the queue path under the client's own process URL, with the
	 * same auth and Platform headers as sendRequest.
	 */
	public HttpResponse sendQueuedPacket(Client client, UploadPacket logsPacket) throws IOException {
		try {

			// sessionType is written twice: as sessionType, with null turned into an empty string,
			// and unconverted as sessionTrigger; partTrigger is also passed unconverted.
			String xmlData = CommonUtils.formatUs("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<data>" + "<resource>\n"
					+ "<field id=\"packet_id\"><value>%d</value></field>\n" + "<field id=\"recoverable\"><value>%s</value></field>\n"
					+ "<field id=\"version\"><value>%s</value></field>\n" + "<field id=\"sessionType\"><value>%s</value></field>\n"
					+ "<field id=\"license\"><value>%s</value></field>\n" + "<field id=\"sessionTrigger\"><value>%s</value></field>\n"
					+ "<field id=\"partTrigger\"><value>%s</value></field>\n" + "</resource>" + "</data>", logsPacket.packetId, logsPacket.recoverable, SdkCore.getServerVersion(),
					logsPacket.sessionType != null ? logsPacket.sessionType.toString() : "", logsPacket.license != null ? logsPacket.license.toString() : "", logsPacket.sessionType,
					logsPacket.partTrigger);

			URL url = new URL(client.getEsProcessWsUrl());
			URL fullUrl = this.withDefaultPort(url, CommonUtils.formatUs("%s/%d/queue/%s/%s", url.getFile(), Preferences.getServerCompanyId(), client.getUserId(), client.getInstallId()));
			String authHeader = this.buildAuthHeader(client);

			HashMap<String, String> headers = new HashMap<>();
			headers.put("Authorization", authHeader);
			headers.put("Platform", SdkCore.appFlavor.getPlatformName());

			return this.app.environment.transport.post(fullUrl, headers, xmlData);
		}

		catch (URISyntaxException | MalformedURLException e) {
			this.app.logManager.defaultTarget.logError(e);
			throw new RuntimeException(e);
		}

	}

}
