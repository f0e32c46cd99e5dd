/*
 * A popup that offers three zoom and three transition choices, each mapped from a view id to a
 * state 0, 1 or 2. Clicks pass through a debounce that shares one static timestamp across all
 * instances. A setter notifies the listener only when the stored state actually changes.
 */
package com.renvozo.app.meitucamera.widget;

import android.view.View;

import com.renvozo.app.meitucamera.R;
import com.renvozo.community.album.widget.SecurePopupWindow;

@Deprecated
public class MovieLensSettingPopupWindow extends SecurePopupWindow implements View.OnClickListener {

    public static final String TAG = MovieLensSettingPopupWindow.class.getSimpleName();

    /**
     * Both states start at 0, so choosing the first zoom or transition option before any other
     * gives no callback.
     */
    private int zoomState;
    private int transitionState;

    private LensSettingListener listener;

    /**
     * 设置Zoom效果回调
     */
    private void setZoomState(final int newZoomState) {
        if (zoomState == newZoomState) {
            return;
        }
        zoomState = newZoomState;
        if (listener != null) {
            listener.onZoomChanged(newZoomState);
        }
    }

    /**
     * 设置转场效果回调
     */
    private void setTransitionState(final int newTransitionState) {
        if (transitionState == newTransitionState) {
            return;
        }
        transitionState = newTransitionState;
        if (listener != null) {
            listener.onTransitionChanged(newTransitionState);
        }
    }


    private static long lastClickTime;//防抖动 - 上一个点击事件的时间戳

    /**
     * Treats clicks less than 300 ms apart as fast.
     */
    public synchronized static boolean isFastClick() {
        return checkFastClick(300);
    }

    /**
     * The stored time is updated even when a click is rejected, so a steady stream of taps keeps
     * being rejected. For example, taps at 1000, 1200 and 1400 ms: 1200 and 1400 are each 200 ms
     * after the previous one, so both count as fast. Static synchronization locks the class, and
     * lastClickTime is shared by every caller.
     */
    public synchronized static boolean checkFastClick(int fastClickTime) {
        boolean flag = false;//是否是快速点击 -- 默认false
        long time = System.currentTimeMillis();
        if (time >= lastClickTime && time - lastClickTime < fastClickTime) { //时钟回拨时不视为快速点击
            flag = true;
        }
        lastClickTime = time;
        return flag;
    }

    @Override
    public void onClick(View view) {
        // Fast clicks are dropped before dispatch. Ids that match no option are ignored.
        if (isFastClick()) {
            return;
        }
        int id = view.getId();
        if (id == R.id.tv_lens_zoom_none) {
            setZoomState(0);

        } else if (id == R.id.tv_lens_zoom_up) {
            setZoomState(1);

        } else if (id == R.id.tv_lens_zoom_down) {
            setZoomState(2);

        } else if (id == R.id.tv_transition_none) {
            setTransitionState(0);

        } else if (id == R.id.tv_transition_overlap) {
            setTransitionState(1);

        } else if (id == R.id.tv_transition_vague) {
            setTransitionState(2);
        }
    }

    protected MovieLensSettingPopupWindow() {
        // Creates the popup with no content view and a size of 0 by 0.
        super((View) null, 0, 0);
    }

    public interface LensSettingListener {
        void onZoomChanged(int state);

        void onTransitionChanged(int state);
    }

}
