/*
 * Holds the status code, body text and parsed TTL header of one HTTP exchange.
 */
package transport.http;

public class HttpResponse {

	public int statusCode;

	public String body;

	public int ttl = 0;

}
