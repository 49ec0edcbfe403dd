/*
 * Plain holder for one task's counters and radio and network measurements, with no behaviour of
 * its own. Every int field starts at zero, startTime takes the default 0, and taskType stays null
 * until assigned, so unset values cannot be told apart from real zeros.
 */
package app.callresults.detail;

import ch.dorlevan.meltemex.lib.Types;

/**
 * Task statistics class.
 */
public class TaskStats {
    public int bytesIn = 0;
    public int pingMin = 0;
    public int retries = 0;
    public int drops = 0;
    public int attempts = 0;
    public int successes = 0;
    public int sequence = 0;
    public int region = 0;
    public int channel = 0;
    public int latency = 0;
    public int jitter = 0;
    public int packetLoss = 0;
    public int pingMax = 0;
    public int pingAvg = 0;
    public int uploadKbps = 0;
    public int downloadKbps = 0;
    public int bandwidth = 0;
    public int throughput = 0;
    public int sinr = 0;
    public int rsrq = 0;
    public int rsrp = 0;
    public int signal = 0;
    public int quality = 0;
    public int carrier = 0;
    public int mnc = 0;
    public int mcc = 0;
    public int lac = 0;
    public int cellId = 0;
    public int level = 0;
    public int ratio = 0;
    public int failures = 0;
    public int index = 0;
    public int samples = 0;
    public long startTime;
    public Types.TaskType taskType = null;
    public int errors = 0;
}
