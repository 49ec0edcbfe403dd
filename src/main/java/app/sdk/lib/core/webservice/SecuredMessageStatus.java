/*
 * Holds the two integers SecuredMessageParser reads from a server status reply.
 */
package app.sdk.lib.core.webservice;

public class SecuredMessageStatus {

	public Integer securedMsgInDb;
	public Integer expectedMsgIdInQueue;

}
