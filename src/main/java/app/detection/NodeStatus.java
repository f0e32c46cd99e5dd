/*
 * Contract for something that exposes a tag string and an enabled flag.
 */
package app.detection;

public interface NodeStatus {
    String getTag();

    boolean isEnabled();
}
