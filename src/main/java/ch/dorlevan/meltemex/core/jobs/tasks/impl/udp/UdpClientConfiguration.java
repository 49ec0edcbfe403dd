package ch.dorlevan.meltemex.core.jobs.tasks.impl.udp;

/**
 * Settings handed to {@link UdpJniBridge#Init}; the native client reads these fields by name.
 */
public class UdpClientConfiguration {
	public String pHostName;
	public short port;
	public int numPackets;
	public int packetInterval;
	public int packetSize;
	public int packetTimeout;
}
