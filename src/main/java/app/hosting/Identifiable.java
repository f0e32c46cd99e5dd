/*
 * Exposes a component's name and its enabled and ready flags.
 */
package app.hosting;

public interface Identifiable {

    String getName();

    boolean isEnabled();

    boolean isReady();

}
