/*
 * Declares the touch focus and metering entry points a camera feature exposes, each taking a point
 * and view rectangle, plus FocusController registration.
 */
package camera.focus;

import android.graphics.Rect;

import app.player.base.Feature;

public interface FocusTarget extends Feature {
    void autoFocus(int x, int y, Rect viewRect, int focusAreaWidth, int focusAreaHeight,
                   boolean needFocus, boolean needMetering);

    void autoMetering(int x, int y, Rect viewRect, int focusAreaWidth, int focusAreaHeight,
                      boolean reset);

    void registerCallback(FocusController callback);
}
