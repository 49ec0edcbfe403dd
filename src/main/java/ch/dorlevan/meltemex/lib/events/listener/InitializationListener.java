package ch.dorlevan.meltemex.lib.events.listener;

import ch.dorlevan.meltemex.lib.MelteMex;

/**
 * Outcome of MelteMex.initialize.
 */
public interface InitializationListener {

    void onSuccessfulInitialization(MelteMex melteMex);

    void onFailedInitialization();
}
