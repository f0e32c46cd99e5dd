/*
 * Holds a single public static int counter, nextId, which starts at 0.
 */
package app.share;

public class ShareIdGenerator {
    public static int nextId;
}
