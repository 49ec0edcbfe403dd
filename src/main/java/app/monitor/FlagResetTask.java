/*
 * Timer task that, when it fires, sets the application's started field to true and changes nothing
 * else.
 */
package app.monitor;

import ch.dorlevan.meltemex.app.MelteMexApp;

import java.util.TimerTask;

public class FlagResetTask extends TimerTask {

    public final MelteMexApp app;

    public FlagResetTask(MelteMexApp app) {
        this.app = app;
    }

    @Override
    public void run() {
        app.started = true;
    }
}
