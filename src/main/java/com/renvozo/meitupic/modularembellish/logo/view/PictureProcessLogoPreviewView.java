/*
 * Lets a touch that lands off the logo, outside selected mode, fall through to the views beneath;
 * every other event goes to the parent's handling.
 */
package com.renvozo.meitupic.modularembellish.logo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import logging.Logger2;

public class PictureProcessLogoPreviewView extends LogoPreviewView {

    public PictureProcessLogoPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PictureProcessLogoPreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // 按下位置不在 Logo 上时不拦截 Touch 事件
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean actionDown = event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN;
        // A new pointer is tested at its own position through getActionIndex, so a second finger
        // outside the logo is not captured.
        if (actionDown && !isSelectedMode) {
            if (dragImageEntities.size() == 0 ) {
                return false;
            }else if (isInDragViewRect(false, event.getX(event.getActionIndex()), event.getY(event.getActionIndex())) < 0) {
                Logger2.log("\u7528\u6237 DOWN \u5728\u975e Logo \u533a\u57df, LogoView \u4e0d\u62e6\u622a\u5904\u7406Touch\u4e8b\u4ef6\uff01");
                return false;
            }
        }
        return super.onTouchEvent(event);
    }
}
