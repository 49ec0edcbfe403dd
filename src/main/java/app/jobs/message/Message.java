package app.jobs.message;

/**
 * It carries no data itself, and receivers branch on the subclass type.
 */
public abstract class Message {
// the means of communication between JobTasks, anything that subclasses
// JobTask accepts messages and reacts on them.
}
