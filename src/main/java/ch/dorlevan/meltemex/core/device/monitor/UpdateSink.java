package ch.dorlevan.meltemex.core.device.monitor;

/**
 * Marker interface with no members. Implementers add nothing.
 */
public interface UpdateSink
{
}
