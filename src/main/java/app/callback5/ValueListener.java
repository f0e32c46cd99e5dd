/*
 * Callback pair reporting a selected index and an on/off toggle.
 */
package app.callback5;

public interface ValueListener {
    void onIndexChanged(int index);

    void onToggled(boolean enabled);
}
