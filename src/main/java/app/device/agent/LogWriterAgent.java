package app.device.agent;

import ch.dorlevan.meltemex.core.persistence.entities.Client;
import ch.dorlevan.meltemex.core.persistence.entities.Session;

public abstract class LogWriterAgent extends SessionFlusher {

  //
  // SessionFlusher
  //

  @Override public void onFlushStart() {
    try {
      core.logManager.defaultTarget.log("Start active logWriterAgent");
      Client client = core.repositories.clientService.getCurrentClient();
      // Clients still pending registration are not flushed.
      if(client != null && client.getStatus() != Client.Status.PendingRegister) {
        Session session = core.repositories.sessionManager.getNextSessionToFlush(client, true);
        // An exception from flushSession ends the loop and leaves that session unmarked.
        while(session != null) {
          flushSession(client, session);
          core.database.sessions.stage(session);
          session = core.repositories.sessionManager.getNextSessionToFlush(client, true);
        }
      } else {
        core.logManager.defaultTarget.log("Client not registered");
      }
    } catch (Exception e) {
      try {
        core.logManager.defaultTarget.logError(e);
      } catch (Exception ignored) {}
    }
    try {
      core.logManager.defaultTarget.log("Stop active logWriterAgent");
    } catch (Exception ignored) {}
  }

  @Override public void onFlushEnd() {
    // This agent only supports the active flush; this path always throws.
    throw new IllegalStateException("Active logWriterAgent cannot write passive sessions");
  }
}
