/*
 * Holds one process-wide mutable boolean switch that starts out false.
 */
package app.state2;

public class AppFlags {
    public static boolean enabled = false;
}
