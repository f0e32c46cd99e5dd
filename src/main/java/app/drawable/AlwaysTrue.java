/*
 * Provides a static check whose result is the constant true.
 */
package app.drawable;

public class AlwaysTrue {
    public static boolean alwaysTrue() {
        return true;
    }
}
