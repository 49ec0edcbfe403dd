/*
 * A Subscriber with a two-value Message enum and a listener interface that declares no methods.
 */
package ch.dorlevan.meltemex.core.subscribers;

public class CapabilitiesSubscriber extends Subscriber<CapabilitiesSubscriber.Listener> {

    public static enum Message {
        MSG_PCAP_FILTER_NOT_AVAILABLE,
        MSG_DIAG_NOT_AVAILABLE
    }

    public static interface Listener {

    }

}
