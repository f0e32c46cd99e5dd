/*
 * Base for a layer tied to a non-null MultiFaceBaseView container; LayerManager calls its draw and
 * onTouchEvent for every frame and every touch event in turn.
 */
package com.renvozo.meitupic.modularbeautify.makeup;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.renvozo.view.MultiFaceBaseView;

/**
 * 图层
 *
 */
public abstract class MakeupLayer<T extends MultiFaceBaseView> {

    private T container;

    public MakeupLayer(T container) {
        // Failing at construction lets subclasses use getContainer without null checks.
        if (container == null) {
            throw new NullPointerException("It's illegal to pass a null Container instance to "
                    + getClass().getSimpleName() + ".");
        }
        this.container = container;
    }

    protected T getContainer() {
        return container;
    }

    /**
     * 图层渲染
     *
     * @param canvas 画布
     */
    public abstract void draw(Canvas canvas);

    /**
     * touch事件拦截
     *
     * @param event MotionEvent
     */
    public abstract void onTouchEvent(MotionEvent event);
}
