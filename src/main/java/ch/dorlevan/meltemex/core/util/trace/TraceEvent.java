package ch.dorlevan.meltemex.core.util.trace;

import android.text.TextUtils;

import app.core.SdkCore;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public abstract class TraceEvent {
    public final String name;
    public LinkedList<String> categories = new LinkedList<>();
    public char phase;
    public long timestamp;
    public String processId;
    public int threadId;
    public HashMap<String, Object> args = new HashMap<>();

    public TraceEvent(String name) {
        this.name = name;
        this.phase = getPhase();
        this.timestamp = System.nanoTime();
        this.processId = "0";
        if (SdkCore.instance.ticker.deviceInfo.processId != null) {
            this.processId = SdkCore.instance.ticker.deviceInfo.processId;
        }
        this.threadId = android.os.Process.myTid();
    }

    public abstract char getPhase();

    public boolean isValid() {
        return (this.phase != '\u0000' && this.timestamp != 0 && !this.processId.isEmpty() && this.threadId != 0 && !this.name.isEmpty());
    }

    @Override
    public String toString() {
        // only String and Integer arguments are written out
        LinkedList<String> ll = new LinkedList<String>();
        for (Map.Entry<String, Object> entry : args.entrySet()) {
            if (entry.getValue() instanceof String) {
                ll.add(String.format("%s:%s", entry.getKey(), entry.getValue()));
            } else if (entry.getValue() instanceof Integer) {
                ll.add(String.format("%s:%d", entry.getKey(), entry.getValue()));
            }

        }
        return String.format("%s,%s,%c,%d,%s,%s", name, TextUtils.join("|", categories), phase, timestamp, threadId, TextUtils.join("|", ll));

    }
}
