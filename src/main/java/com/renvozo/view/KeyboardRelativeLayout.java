/*
 * Watches the window's visible display frame to infer whether the soft keyboard is open and how
 * tall it is, and tells registered listeners. Every global layout runs checkKeyboardState at once
 * and again 50 ms later. Each run compares the frame bottom with referenceBottom, the bottom taken
 * as keyboard-closed, and treats a gap above minKeyboardHeight as an open keyboard. onSizeChanged
 * and the start of checkKeyboardState adjust for the navigation bar appearing or vanishing, so
 * that change is not read as a keyboard. The layout also consumes every touch that reaches it,
 * returns false from requestFocus, and can let a listener intercept gestures at their down event.
 */
package com.renvozo.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import androidx.core.view.MotionEventCompat;

import com.renvozo.library.uxkit.util.codingUtil.ScreenInfo;

import java.util.ArrayList;

public class KeyboardRelativeLayout extends RelativeLayout {
    private static String TAG = KeyboardRelativeLayout.class.getSimpleName();
    private Context context;
    private int lastBottom;
    private int keyboardHeight;
    private int layoutHeight;
    private int maxBottom;
    /**
     * 最小键盘高度。
     */
    private static int minKeyboardHeight = 300;
    private int minBottom;
    /**
     * Keyboard height is this value minus the current frame bottom.
     */
    private int referenceBottom;
    private boolean firstLayout;
    /**
     * Stays -1 until the first height is computed, so the very first reading reports neither shown
     * nor hidden.
     */
    private int previousKeyboardHeight;
    private boolean keyboardOpen;
    private boolean navBarChanged;
    private boolean changedOutside;
    private int navigationBarHeight;
    private ArrayList<SoftKeyboardListener> listeners;
    private int lastKeyboardHeight;
    private TouchInterceptListener interceptListener;

    /**
     * 键盘的高度变化监听接口。
     */
    public interface SoftKeyboardListener {
        /**
         * 第一次完成测量后调用。
         */
        void onKeyboardMeasured();

        void onKeyboardShown(int keyboardHeight);

        void onKeyboardHidden(int keyboardHeight);

        void onKeyboardHeightChanged(int keyboardHeight);
    }

    public interface TouchInterceptListener {
        boolean onInterceptTouch(MotionEvent ev);
    }


    public KeyboardRelativeLayout(Context context, AttributeSet attr) {
        super(context, attr);
        firstLayout = true;
        changedOutside = false;
        lastKeyboardHeight = -1;
        layoutHeight = -1;
        // Starts at the screen's long side, so a navigation bar change before any measurement has
        // a bottom to refer to.
        this.maxBottom = ScreenInfo.getInstance().getLongSide();
        previousKeyboardHeight = -1;
        init(context);
    }

    private void checkKeyboardState() {
        // Hidden layouts skip the check, so no events fire while the view is off screen.
        if (!isShown()) {
            return;
        }
        // The context must be an Activity, because the frame is read from its window's decor view.
        Rect visibleDisplayFrame = new Rect();
        navigationBarHeight = getNavigationBarHeight();
        ((Activity) context).getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleDisplayFrame);
        // A move of at most one bar height, right after onSizeChanged flagged a bar change, is
        // absorbed: lastBottom is updated and no callback fires.
        if (navBarChanged && Math.abs(visibleDisplayFrame.bottom - lastBottom) <= navigationBarHeight) {
            navBarChanged = false;
            lastBottom = visibleDisplayFrame.bottom;
            return;
        } else if (Math.abs(visibleDisplayFrame.bottom - lastBottom) == navigationBarHeight && visibleDisplayFrame.bottom > lastBottom) {
            referenceBottom = maxBottom;
            return;
        } else {
            lastBottom = visibleDisplayFrame.bottom;
        }
        if (firstLayout) {
            // references for determining full and still open height
            referenceBottom = visibleDisplayFrame.bottom;
            if (minBottom == 0) {
                minBottom = visibleDisplayFrame.bottom;
            }
            updateKeyboardHeights(visibleDisplayFrame.bottom);
            this.layoutHeight = visibleDisplayFrame.bottom - visibleDisplayFrame.top;
            // A frame shorter than 300 pixels is ignored and firstLayout stays true, so the next
            // layout tries again.
            if (this.layoutHeight < minKeyboardHeight) {
                return;
            }
            if (listeners != null) {
                int size = listeners.size();
                for (int i = 0; i < size; i++) {
                    SoftKeyboardListener listener = listeners.get(i);
                    listener.onKeyboardMeasured();
                }
            }
            firstLayout = false;
        }

        // Example: a reference of 2340 and a bottom of 1440 give 900, which is above 300, so the
        // keyboard counts as open. A negative gap is clamped to 0.
        this.keyboardHeight = referenceBottom - visibleDisplayFrame.bottom;
        if (this.keyboardHeight < 0) {
            this.keyboardHeight = 0;
        }
        if (previousKeyboardHeight != -1) {
            if (this.keyboardHeight != previousKeyboardHeight) {
                if (this.keyboardHeight > 0 && this.keyboardHeight > minKeyboardHeight) {
                    keyboardOpen = true;
                    // 键盘已打开且高度变大时只通知第一个监听者
                    if (this.lastKeyboardHeight != -1 && this.lastKeyboardHeight < keyboardHeight && listeners != null) {
                        for (SoftKeyboardListener client : listeners) {
                            client.onKeyboardHeightChanged(keyboardHeight);
                            break;
                        }
                        previousKeyboardHeight = lastKeyboardHeight = this.keyboardHeight;
                        return;
                    }
                    if (listeners != null) {
                        for (SoftKeyboardListener client : listeners) {
                            client.onKeyboardShown(this.keyboardHeight);
                        }
                    }
                    lastKeyboardHeight = keyboardHeight;
                } else if (keyboardOpen || this.keyboardHeight == 0) {
                    keyboardOpen = false;
                    if (listeners != null) {
                        for (SoftKeyboardListener client : listeners) {
                            client.onKeyboardHidden(this.keyboardHeight);
                        }
                    }
                }
            }
        }
        previousKeyboardHeight = this.keyboardHeight;
    }

    /**
     * Tracks the lowest and highest bottoms seen. Zero in either marks both as unset, and both are
     * then seeded from bottom.
     */
    private void updateKeyboardHeights(int bottom) {
        if (maxBottom == 0 || minBottom == 0) {
            maxBottom = bottom;
            minBottom = bottom;
        }
        if (bottom > maxBottom) {
            maxBottom = bottom;
        }
        if (bottom < minBottom) {
            minBottom = bottom;
        }
    }

    /**
     * Looks up the platform's navigation bar height dimen by name, in pixels, on every call.
     */
    private int getNavigationBarHeight() {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return resources.getDimensionPixelSize(resourceId);
    }

    public void init(Context context) {
        this.context = context;
        setFocusable(true);
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                checkKeyboardState();
                // The second pass 50 ms later catches a visible frame that changes after this
                // layout pass.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkKeyboardState();
                    }
                }, 50);
            }
        });
    }

    /**
     * A listener already registered is ignored. Registration order decides which listener gets
     * onKeyboardHeightChanged.
     */
    public final void setOnSoftKeyboardListener(SoftKeyboardListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<SoftKeyboardListener>();
        }
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        return false;
    }


    /**
     * Visible frame height from the first accepted measurement, or -1 before it.
     */
    public int getEmojRelativeLayoutHeight() {
        return this.layoutHeight;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true consumes every touch that reaches this layout, so none falls through to
        // views behind it.
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only the down event consults the listener, and a true result there intercepts the whole
        // gesture from the children.
        if (MotionEventCompat.getActionMasked(ev) == MotionEvent.ACTION_DOWN
                && interceptListener != null) {
            return interceptListener.onInterceptTouch(ev) || super.onInterceptTouchEvent(ev);
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int navigationBarHeight = getNavigationBarHeight();
        // Example: with a 140-pixel bar, a height drop from 2340 to 2200 sets the reference to
        // maxBottom minus 140 and flags navBarChanged for the next check.
        if (Math.abs(h - oldh) == navigationBarHeight) {
            if (h > oldh) {
                // navigation bar hidden
                referenceBottom = maxBottom;
            } else {
                referenceBottom = maxBottom - navigationBarHeight;
            }
            updateKeyboardHeights(referenceBottom);
            navBarChanged = true;
        }
    }

    public void setInterceptListener(TouchInterceptListener interceptListener) {
        this.interceptListener = interceptListener;
    }

    public void setIsChangedOutside(boolean changedOutside) {
        this.changedOutside = changedOutside;
    }
}
