/*
 * Holds eighteen long counters as a value object: all start at zero, equals compares every field
 * and hashCode mixes every field, so two instances with the same counts are equal and hash alike.
 * Any counter added later must go into both equals and hashCode to keep that contract.
 */
package app.call.model;

public class TrafficCounters {
    public long bytesIn;
    public long bytesOut;
    public long packetsIn;
    public long packetsOut;
    public long errorsIn;
    public long errorsOut;
    public long dropsIn;
    public long dropsOut;
    public long retries;
    public long timeouts;
    public long sessions;
    public long resets;

    public long lateCount;
    public long earlyCount;

	public long totalTime;
	public long idleTime;
	public long peakCount;
	public long totalCount;

	/**
	 * Java already sets long fields to zero by default, so removing these assignments would not
	 * change the starting state.
	 */
	public TrafficCounters(){
		bytesIn = 0;
		bytesOut = 0;
		packetsIn = 0;
		packetsOut = 0;
		errorsIn = 0;
		errorsOut = 0;
		dropsIn = 0;
		dropsOut = 0;
		retries = 0;
		timeouts = 0;
		sessions = 0;
		resets = 0;
		lateCount = 0;
		earlyCount = 0;
		totalTime = 0;
		idleTime = 0;
		peakCount = 0;
		totalCount = 0;
	}

	@Override
	public boolean equals(Object obj){
		if (this == obj) return true;
		// Because this compares exact classes, an instance of a subclass is never equal to a plain
		// TrafficCounters, even when every count matches.
		if (obj == null || TrafficCounters.class != obj.getClass()) return false;

		TrafficCounters counters = (TrafficCounters)obj;

		if(bytesIn != counters.bytesIn) return false;
		if(bytesOut != counters.bytesOut) return false;
		if(packetsIn != counters.packetsIn) return false;
		if(packetsOut != counters.packetsOut) return false;
		if(errorsIn != counters.errorsIn) return false;
		if(errorsOut != counters.errorsOut) return false;
		if(dropsIn != counters.dropsIn) return false;
		if(dropsOut != counters.dropsOut) return false;
		if(retries != counters.retries) return false;
		if(timeouts != counters.timeouts) return false;
		if(sessions != counters.sessions) return false;
		if(resets != counters.resets) return false;
		if(lateCount != counters.lateCount) return false;
		if(earlyCount != counters.earlyCount) return false;
		if(totalTime != counters.totalTime) return false;
		if(idleTime != counters.idleTime) return false;
		if(peakCount != counters.peakCount) return false;
		if(totalCount != counters.totalCount) return false;

		return true;
	}

	@Override
	public int hashCode(){
		// Each long is folded to an int by XOR-ing its high and low 32 bits, as Long.hashCode
		// does; for 4294967297 (high 1, low 1) this gives 0, the same result as for 0.
		int result = (int)(bytesIn ^ (bytesIn >>> 32));
		// Multiplying by 31 before adding makes field order matter, so swapping the values of
		// bytesIn and bytesOut usually changes the hash.
		result = 31 * result + (int)(bytesOut ^ (bytesOut >>> 32));
		result = 31 * result + (int)(packetsIn ^ (packetsIn >>> 32));
		result = 31 * result + (int)(packetsOut ^ (packetsOut >>> 32));
		result = 31 * result + (int)(errorsIn ^ (errorsIn >>> 32));
		result = 31 * result + (int)(errorsOut ^ (errorsOut >>> 32));
		result = 31 * result + (int)(dropsIn ^ (dropsIn >>> 32));
		result = 31 * result + (int)(dropsOut ^ (dropsOut >>> 32));
		result = 31 * result + (int)(retries ^ (retries >>> 32));
		result = 31 * result + (int)(timeouts ^ (timeouts >>> 32));
		result = 31 * result + (int)(sessions ^ (sessions >>> 32));
		result = 31 * result + (int)(resets ^ (resets >>> 32));
		result = 31 * result + (int)(lateCount ^ (lateCount >>> 32));
		result = 31 * result + (int)(earlyCount ^ (earlyCount >>> 32));
		result = 31 * result + (int)(totalTime ^ (totalTime >>> 32));
		result = 31 * result + (int)(idleTime ^ (idleTime >>> 32));
		result = 31 * result + (int)(peakCount ^ (peakCount >>> 32));
		result = 31 * result + (int)(totalCount ^ (totalCount >>> 32));
		return result;
	}

}
