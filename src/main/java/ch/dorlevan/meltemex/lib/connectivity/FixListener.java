package ch.dorlevan.meltemex.lib.connectivity;

/**
 * Told by Fix.execute whether a fix was applied.
 */
public interface FixListener {

    void onFixApplied(boolean success);
}
