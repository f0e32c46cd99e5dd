/*
 * Abstract fragment base adding a text-change hook that does nothing unless a subclass overrides
 * it.
 */
package com.renvozo.app.meitucamera;

public abstract class AbstractCameraFragment extends BaseFragment {
    /**
     * 默认不做处理，子类按需覆盖
     * @param text
     */
    public void onTextChanged(String text) {}
}
