package c.a.b.b.device.monitor;

/**
 * Marker interface with no members. Implementers add nothing.
 */
public interface UpdateSink
{
}
