/*
 * Callback that receives a new color, with flags for a view or touch source.
 */
package touch.color;

public interface ColorChangeListener {

    void onColorChanged(int newColor, boolean fromView, boolean fromTouch);
}
