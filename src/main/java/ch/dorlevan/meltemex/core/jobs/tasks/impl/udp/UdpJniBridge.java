/*
 * Declares the native entry points of the UdpClient library together with its integer status
 * codes, where 0 is success and negative values are errors. Init takes a client configuration, and
 * the other calls work on a connection id. The static initializer loads the library the first time
 * the class is used.
 */
package ch.dorlevan.meltemex.core.jobs.tasks.impl.udp;

public class UdpJniBridge {
	public static final int kLPL_Ok = 0;
	public static final int kLPL_ERROR_InvalidConfiguration = -1;
	public static final int kLPL_ERROR_CantCreateSocket = -2;
	public static final int kLPL_ERROR_CantFindConnectionId = -3;
	public static final int kLPL_ERROR_TerminateConnectionIsCalled = -4;
	public static final int kLPL_ERROR_SocketSelect = -5;
	public static final int kLPL_ERROR_ReadingData = -6;
	public static final int kLPL_ERROR_IncorrectHeader = -7;
	public static final int kLPL_ERROR_IncorrectUDID = -8;
	public static final int kLPL_ERROR_NoPackets = -9;
	public static final int kLPL_ERROR_NoCorrectPackets = -10;

	public static boolean enabled = true;

	public static native int Init(UdpClientConfiguration configuration);
	public static native int ManageConnections(int connectionId, UdpStatistics stats);
	public static native void TerminateConnection(int connectionId);
	public static native float GetProgress(int connectionId);
	public static native int GetNumPacketsProcessed(int connectionId);

	static {
		// Throws UnsatisfiedLinkError if the library cannot be loaded, and the class then fails to
		// initialize.
		System.loadLibrary("UdpClient");
	}
}
