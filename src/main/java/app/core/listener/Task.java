package app.core.listener;

/**
 * A task that can be executed.
 *
 */
public interface Task {

    /**
     * Runs the task. It takes no input and returns no result, so any outcome is a side effect.
     */
    void execute();

}
