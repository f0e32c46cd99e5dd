/*
 * Routes each touch event on a blank view to an optional gesture helper and an optional extra
 * touch listener. Only the helper's result decides whether the event counts as consumed.
 */
package com.renvozo.app.meitucamera.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class GestureListenerView extends View {
    private static final String TAG = GestureListenerView.class.getSimpleName();
    EmojiKeyboardHelper gestureHelper;
    View.OnTouchListener extraTouchListener;


    public GestureListenerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GestureListenerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The helper sees each event first. The extra listener's return value is ignored, so
        // without a helper every event returns false.
        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean retValue = false;
                if (gestureHelper != null) {
                    retValue = gestureHelper.onTouchEvent(event);
                }
                if (extraTouchListener != null) {
                    extraTouchListener.onTouch(v, event);
                }
                return retValue;
            }
        });
    }

    public void setExtraOnTouchListener (final View.OnTouchListener onTouchListener){
        // Null is ignored, so a listener, once set, cannot be removed through this method.
        if (onTouchListener != null ) {
            this.extraTouchListener = onTouchListener;
        }
    }

    public void setOnGestureListener (final EmojiKeyboardHelper.OnGestureListener onGestureListener ) {
        if ( onGestureListener != null ) {
            // Each call builds and enables a new helper with this view's context, replacing any
            // earlier helper.
            this.gestureHelper = new EmojiKeyboardHelper(getContext(), onGestureListener);
            gestureHelper.setEnabled(true);
        }
    }


}
