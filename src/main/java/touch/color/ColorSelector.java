/*
 * Exposes the current color and adds or removes color change listeners.
 */
package touch.color;

public interface ColorSelector {

    void addColorListener(ColorChangeListener listener);
    void removeColorListener(ColorChangeListener listener);
    int getColor();
}
