package task;

/**
 * A value that arrives later (e.g. an installation id): the type IdProvider hands out.
 */
public abstract class Task<TResult> {
}
