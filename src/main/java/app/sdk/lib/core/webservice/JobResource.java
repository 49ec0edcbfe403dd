/*
 * Holds one job entry that ResourceXmlParser.readJobResources fills from server resource XML.
 */
package app.sdk.lib.core.webservice;

import app.call.model.LicenseType;

public class JobResource {

	public int jobId;
	public String lastUpdate;
	public LicenseType license;
	public String jobDetailsUrl;

}
