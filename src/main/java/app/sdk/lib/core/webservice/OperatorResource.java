/*
 * Holds one operator entry that ResourceXmlParser.readOperatorResources fills, with network codes
 * kept as text.
 */
package app.sdk.lib.core.webservice;

public class OperatorResource {

	public Integer operatorId;
	public String operatorDisplayName;
	public String mcc;
	public String mnc;
	public String operatorFullName;

}
