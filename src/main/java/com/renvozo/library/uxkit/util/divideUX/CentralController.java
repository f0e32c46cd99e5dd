package com.renvozo.library.uxkit.util.divideUX;

import android.os.Handler;

/**
 * 中控，常用于与{@link AbsUIController}共同使用
 *
 * @see AbsUIController
 */
public interface CentralController {

    void setUiDelay(long uiDelay);

    void setUiEnabled(boolean uiEnabled);

    void runOnUi(Runnable runnable);

    /**
     * Runs the task once the page's first effect is drawn (at once if it is); a page without one runs it as runOnUi does.
     */
    default void runAfterFirstEffect(Runnable runnable) {
        runOnUi(runnable);
    }

    /**
     * Handler returned by AbsUIController.getUiHandler while the activity is reachable.
     */
    Handler getUiHandler();
}
