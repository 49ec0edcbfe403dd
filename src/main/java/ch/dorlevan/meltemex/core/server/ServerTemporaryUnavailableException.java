package ch.dorlevan.meltemex.core.server;

/**
 * Thrown on an HTTP 503 from the server; it aborts the whole communication pass.
 */
public class ServerTemporaryUnavailableException extends RuntimeException {
}
