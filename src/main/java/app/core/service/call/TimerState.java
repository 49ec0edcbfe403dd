package app.core.service.call;

/**
 * Timer state of the passive service's modules: created with them and dropped when the service
 * releases them.
 */
public class TimerState {
}
