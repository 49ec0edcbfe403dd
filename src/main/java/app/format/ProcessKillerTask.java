/*
 * TimerTask that destroys the given process when the timer fires, which limits how long the
 * process may run.
 */
package app.format;

import java.util.TimerTask;

public class ProcessKillerTask extends TimerTask {
    public final Process process;

    public ProcessKillerTask(Process process) {
        this.process = process;
    }
    @Override
    public void run() {
        process.destroy();
    }
}
