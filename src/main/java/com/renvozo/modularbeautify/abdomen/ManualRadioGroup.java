/*
 * Takes over taps on its radio buttons and reports each one to a listener as a first selection, a
 * repeat tap or a switch. On ACTION_DOWN the group intercepts the gesture when a RadioButton lies
 * under the touch, so the button itself never gets the tap and does not check itself. On ACTION_UP
 * the group compares the touched button with the checked id and calls the matching callback.
 * Changing the checked state is left to the listener.
 */
package com.renvozo.modularbeautify.abdomen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class ManualRadioGroup extends RadioGroup {
    private OnChildRadioButtonClickedListener childClickListener;
    /**
     * Set on every ACTION_DOWN seen in onInterceptTouchEvent; it may be null or a child that is
     * not a RadioButton, and it is not cleared after ACTION_UP.
     */
    View touchedChild;

    public ManualRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.touchedChild = null;
    }

    // only the horizontal position decides which child is hit
    private View findChildAt(float x, float y) {
        // Children are scanned in order with x in this group's coordinates; the first one whose
        // left-to-right span contains x wins, and null means none did.
        View v = null;
        int count = this.getChildCount();
        for (int i = 0; i < count; i++) {
            v = this.getChildAt(i);
            if (v.getLeft() <= x && v.getRight() >= x) {
                return v;
            }
        }
        return null;
    }

    public OnChildRadioButtonClickedListener getOnChildRadioButtonClickedListener() {
        return this.childClickListener;
    }

    @Override

    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        // Intercepting on ACTION_DOWN sends the rest of the gesture to this group's onTouchEvent.
        // A child that is not a RadioButton is only recorded, and normal dispatch goes on.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            View child = findChildAt(motionEvent.getX(), motionEvent.getY());
            if (child != null && child instanceof RadioButton) {
                this.touchedChild = child;
                return true;
            } else {
                touchedChild = child;
            }
        }
        return super.onInterceptTouchEvent(motionEvent);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // With no touched child the event is not consumed.
        if (touchedChild == null) {
            return false;
        }

        // The action is not masked, so pointer actions fall through to the base handler.
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_MOVE:
                return super.onTouchEvent(motionEvent);
            case MotionEvent.ACTION_CANCEL:
                return super.onTouchEvent(motionEvent);
            case MotionEvent.ACTION_UP:
                if (childClickListener != null && touchedChild instanceof RadioButton) {
                    // -1 means nothing is checked yet, so the tap counts as a first selection.
                    if (getCheckedRadioButtonId() == -1) {
                        childClickListener.onChildSelected((RadioButton) touchedChild);
                    } else {
                        if (getCheckedRadioButtonId() == touchedChild.getId()) {
                            childClickListener.onSameChildClicked((RadioButton) touchedChild);
                        } else {
                            // The second argument is the button checked before this tap, looked up
                            // by the current checked id.
                            childClickListener.
                                    onChildSwitched((RadioButton) touchedChild,
                                            (RadioButton) findViewById(getCheckedRadioButtonId()));
                        }
                    }
                }
                // The tap is consumed even when there is no listener.
                return true;
            case MotionEvent.ACTION_DOWN:
                return true;
            default:
                break;
        }

        return super.onTouchEvent(motionEvent);
    }

    public void setOnChildRadioButtonClickedListener(OnChildRadioButtonClickedListener onChildRadioButtonClickedListener) {
        this.childClickListener = onChildRadioButtonClickedListener;
    }

    /**
     * Gets exactly one of its three callbacks on each ACTION_UP over a RadioButton, and only when
     * a listener is set.
     */
    public interface OnChildRadioButtonClickedListener {

        void onSameChildClicked(RadioButton radioButton);

        void onChildSelected(RadioButton radioButton);

        void onChildSwitched(RadioButton radioButton, RadioButton radioButton2);
    }
}
