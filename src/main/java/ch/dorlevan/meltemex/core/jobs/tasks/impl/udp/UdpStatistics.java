package ch.dorlevan.meltemex.core.jobs.tasks.impl.udp;

/**
 * Counters that {@link UdpJniBridge#ManageConnections} fills in by field name: the client's own
 * packet counts, the counts the echo server reports back, and the round-trip times.
 */
public class UdpStatistics {
	public int packetsSent;
	public int packetsCorrect;
	public int packetsDiscarded;
	public int packetsLost;
	public int serverReadPackets;
	public int serverDuplicatedPackets;
	public int serverLostPackets;
	public int serverTotalReadPackets;
	public int clientDuplicatedPackets;
	public int clientLostPackets;
	public int clientReadPackets;
	public int clientTotalReadPackets;
	public double avgTime;
	public double minTime;
	public double maxTime;
	public double jitter;
	public double packetLoss;
}
