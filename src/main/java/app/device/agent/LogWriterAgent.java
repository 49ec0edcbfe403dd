package app.device.agent;

import ch.dorlevan.meltemex.core.persistence.entities.Client;
import ch.dorlevan.meltemex.core.persistence.entities.Session;

public abstract class LogWriterAgent extends SessionFlusher {

  //
  // SessionFlusher
  //

  @Override public void onFlushStart() {
    try {
      app.logging.logger.log("Start active logWriterAgent");
      Client client = app.repositories.clientStore.getCurrent();
      // Clients still pending registration are not flushed.
      if(client != null && client.getStatus() != Client.Status.PendingRegister) {
        Session session = app.repositories.sessionStore.nextSession(client);
        // An exception from flushSession ends the loop and leaves that session unmarked.
        while(session != null) {
          flushSession(client, session);
          app.database.sessionWriter.markSent(session);
          session = app.repositories.sessionStore.nextSession(client);
        }
      } else {
        app.logging.logger.log("Client not registered");
      }
    } catch (Exception e) {
      try {
        app.logging.logger.logError(e);
      } catch (Exception ignored) {}
    }
    try {
      app.logging.logger.log("Stop active logWriterAgent");
    } catch (Exception ignored) {}
  }

  @Override public void onFlushEnd() {
    // This agent only supports the active flush; this path always throws.
    throw new IllegalStateException("Active logWriterAgent cannot write passive sessions");
  }
}
