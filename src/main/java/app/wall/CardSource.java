package app.wall;

/**
 * The source of the wall cards handed to the {@link CardAdapter}.
 */
public interface CardSource {
}
