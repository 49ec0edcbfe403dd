package ch.dorlevan.meltemex.lib.events.listener;

import ch.dorlevan.meltemex.lib.events.Listener;

public abstract class LogWriterAgentListener implements Listener {

    public abstract void onLogWritingAgentStarted();

    public abstract void onLogWritingAgentEnded();
}
