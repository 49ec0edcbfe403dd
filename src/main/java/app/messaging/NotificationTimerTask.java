/*
 * Timer task that, on every run, asks the service to rebuild its foreground notification and hands
 * the result back to that same service to post.
 */
package app.messaging;

import ch.dorlevan.meltemex.lib.service.MelteMexService;

import java.util.TimerTask;

public class NotificationTimerTask extends TimerTask {

    public final MelteMexService service;

    public NotificationTimerTask(MelteMexService service) {
        super();
        this.service = service;
    }

    @Override
    public void run() {
        service.postNotification(service.updateForegroundNotification());
    }
}
