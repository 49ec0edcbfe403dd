/*
 * Collects ping results as two lists matched by index, plus the best server and its ping, and
 * writes them to the SDK's default log target.
 */
package ch.dorlevan.meltemex.lib.util;

import app.core.SdkCore;

import java.util.ArrayList;

public class PingLog {
    /**
     * Entry i of servers goes with entry i of pings, and both lists are created lazily on the
     * first add.
     */
    public ArrayList<String> servers;
    public ArrayList<String> pings;
    public String bestServer;
    public float bestPing;


    public void addPing(String strPing){
        if (this.pings==null){
            this.pings = new ArrayList<>();
        }
        this.pings.add(strPing);
    }

    public void addServer(String server){
        if (this.servers==null){
            this.servers = new ArrayList<>();
        }
        this.servers.add(server);
    }

    public void dumpLog(){
        SdkCore sdk = SdkCore.instance;

        sdk.logManager.defaultTarget.log("------------ Ping Log Start ------------");
        sdk.logManager.defaultTarget.log("Begin server list");

        // The loop runs over servers, so each server needs a ping at the same index in pings.
        for (int i = 0; i < servers.size(); i++) {
            sdk.logManager.defaultTarget.log("Server " + servers.get(i) + " has ping of " + pings.get(i));
        }

        sdk.logManager.defaultTarget.log("Best server is " + this.bestServer);
        sdk.logManager.defaultTarget.log("------------ Ping Log End   ------------");
    }

    public float getBestPing() {
        return bestPing;
    }

    /**
     * Returns the list itself, so changes made by callers show in later dumps; it is null until
     * addServer is first called.
     */
    public ArrayList<String> getAllServers() {
        return this.servers;
    }

    public String getBestServer() {
        return bestServer;
    }

    public void setBestPing(float bestPing) {
        this.bestPing = bestPing;
    }

    public void setBestServer(String bestServer) {
        this.bestServer = bestServer;
    }
}
