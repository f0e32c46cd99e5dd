/*
 * Single callback fired when the shutter is pressed.
 */
package app.camera.listener;

import app.callback.AnalyticsWrapper;

public interface FragmentSwitcher extends AnalyticsWrapper {
    /**
     * 按下快门时调用
     */
    void onShutter();
}
