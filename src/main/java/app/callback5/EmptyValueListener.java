/*
 * Adapter making onToggled a no-op, so subclasses implement only onIndexChanged.
 */
package app.callback5;

public abstract class EmptyValueListener implements ValueListener {
    @Override
    public void onToggled(boolean enabled) {

    }
}
