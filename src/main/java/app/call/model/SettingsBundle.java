/*
 * Groups settings in public boxed fields, together with lists of OperatorResource and JobResource
 * entries and a Config.HeatMapRequest. It has no behaviour of its own, and any field can be null
 * when it has not been set, so each one must be null-checked before it is unboxed.
 */
package app.call.model;

import app.sdk.lib.core.webservice.JobResource;
import app.sdk.lib.core.webservice.OperatorResource;
import ch.dorlevan.meltemex.core.persistence.entities.Config;

import java.util.List;

public class SettingsBundle {

    public Boolean enabled;
    public Boolean roaming;
    public Boolean wifiAllowed;
    public Boolean dataAllowed;

    public String apn;
    public String host;
    public Integer port;
    public Integer timeout;
    public Integer retries;
    public Integer interval;
    public Integer limit;
    public Boolean secure;

    public Boolean verbose;
    public Boolean debug;
    public Integer level;
    public Integer size;
    public Integer count;

    public Config.HeatMapRequest network;
    public Integer window;

    public Integer delay;
    public Integer backoff;
    public Integer jitter;
    public Integer pause;
    public Integer spread;

    public Boolean logging;

    public List<OperatorResource> records;
    public List<JobResource> entries;

}
