/*
 * Contract each connectivity check implements; the implementations shown register a cache listener
 * in start, remove it in stop, and do their checks in run.
 */
package app.connectivity;

import app.call.model.BearerType;

import java.util.List;

public interface ConnectivityTest {
	public void run() throws InterruptedException;
    public void start();
    public void stop();
    public List<ConnectivityError> getErrors();
    public void setNetworkType(BearerType networkType);
}
