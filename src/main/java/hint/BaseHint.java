package hint;

/**
 * Base of the composer's hint markers (the red-packet publish hint extends it); its subclasses
 * add nothing, the type alone tells which hint it is.
 */
public class BaseHint {
}
