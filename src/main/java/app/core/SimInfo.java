package app.core;

/**
 * Codes of the SIM's home network (origin) and of the network it is registered on.
 */
public class SimInfo {
    public final Network network = new Network();

    public static class Network {
        public String mccOrigin;
        public String mncOrigin;
        public String mccRegistered;
        public String mncRegistered;
    }
}
