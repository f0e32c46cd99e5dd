/*
 * Button that shrinks to 90% of its size while pressed and returns to full size on release or
 * cancel. It skips the scaling once it has been made non-clickable.
 */
package com.renvozo.meitupic.zaldemex;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

/**
 * 云滤镜按钮（按下时缩小）
 */
public class ZaldeMexButton extends Button {

    private boolean touchScaleEnabled = true;

    public ZaldeMexButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchScaleEnabled) {
            // Other actions, such as moves, leave the scale as it is, so a drag outside the button
            // stays shrunk until up or cancel.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    setScaleX(0.90f);
                    setScaleY(0.90f);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    setScaleX(1f);
                    setScaleY(1f);
                    break;
            }
        }
        // Touch handling still goes to Button, so clicks and the returned value are the same as
        // without scaling.
        return super.onTouchEvent(event);
    }

    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);
        // Making the button non-clickable also turns off the press scaling, and making it
        // clickable turns it back on.
        touchScaleEnabled = clickable;
    }
}
