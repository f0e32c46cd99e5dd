/*
 * Shows short messages through one shared custom-layout Toast that is built lazily from the
 * application context. Every show variant ends in a call to init, which builds the views and Toast
 * once, hides the title and makes the root visible again; the caller then sets the text, gravity,
 * offset and duration, and shows it. cancelToast hides the root and cancels the Toast, and release
 * drops the Toast so the next init rebuilds it. Most errors are caught and printed or logged
 * instead of reaching callers.
 */
package com.renvozo.ibon.utils;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.renvozo.ibon.MYConfig;
import com.renvozo.ibon.R;
import com.renvozo.library.util.Debug.Debug;

import display.DensityUtils;

public class CommonToast {

    private static final String TAG = "com.renvozo.ibon.utils.CommonToast";

    private static View toastRoot;
    private static TextView messageText;
    private static TextView titleText;
    private static Toast toast;
    /**
     * Computed once at class load as 30 density-independent units in pixels; at density 2.0 this
     * is 60 px.
     */
    private static int marginBottom = (int) (DensityUtils.getDensity() * 30.0F);


    public static void cancelToast() {
        try {
            if (toast != null) {
                // The root is hidden before cancelling; init makes it visible again, so the next
                // show is not left blank.
                if (toastRoot != null) toastRoot.setVisibility(View.GONE);
                toast.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized so that two first calls cannot both see a null toast and build two separate
     * views.
     */
    public static synchronized void init() {
        // Only toast is checked, so after release the layout is inflated again and the old views
        // are replaced.
        if (toast == null) {
            toastRoot = LayoutInflater.from(MYConfig.getApplication()).inflate(R.layout.common_toast_view, null);
            messageText = (TextView) toastRoot.findViewById(R.id.toast_text);
            titleText = (TextView) toastRoot.findViewById(R.id.toast_title);
            toast = new Toast(MYConfig.getApplication());
            toast.setView(toastRoot);
        }
        if (titleText != null) {
            titleText.setVisibility(View.GONE);
        }
        toastRoot.setVisibility(View.VISIBLE);
    }


    public static void release() {
        toast = null;
        System.gc();
    }

    /**
     * 显示在底部
     *
     * @param strId 字符串资源 id
     */
    public static void show(int strId) {
        try {
            String str = MYConfig.getApplication().getResources().getString(strId);
            // 150 dp converted to pixels is always positive, so the default bottom margin is not
            // used here.
            show(str, Gravity.BOTTOM, DensityUtils.dip2px(MYConfig.getApplication(), 150.0F));

        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }


    public static void showCenter(int strId) {
        try {
            showCenter(MYConfig.getApplication().getResources().getString(strId));
        } catch (Exception e) {
            Debug.error(TAG, e);
        }
    }

    public static void showCenter(final String message) {
        try {
            showCenter(message, Toast.LENGTH_SHORT);
        } catch (Exception ex) {
            Debug.error(TAG, ex);
        }
    }

    public static void show(final String message) {
        try {
            show(message, Toast.LENGTH_SHORT);
        } catch (Exception ex) {
            Debug.error(TAG, ex);
        }
    }

    public static void showCenter(final String message, int duration) {
        try {
            // Only 0 (short) and 1 (long) are accepted; any other value, such as 5 or -1, falls
            // back to short.
            if (duration < 0 || duration > 1) duration = Toast.LENGTH_SHORT;
            init();
            messageText.setText(message);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setDuration(duration);
            toast.show();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param message  消息内容
     * @param duration 显示时间 0 为short   1 为long
     */
    public static void show(final String message, int duration) {
        try {
            if (duration < 0 || duration > 1) duration = Toast.LENGTH_SHORT;
            init();
            toast.setDuration(duration);
            messageText.setText(message);
            toast.setGravity(Gravity.BOTTOM, 0, marginBottom);
            toast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * @param message    消息内容
     * @param gravity    显示位置 参数与系统Toast.setGravity类似
     * @param bottomDime 底边距  小于等于0时使用默认边距
     */
    public static void show(final String message, int gravity, int bottomDime) {
        try {
            init();
            messageText.setText(message);
            // A zero or negative margin falls back to marginBottom, so -1 becomes 60 px at density
            // 2.0.
            if (bottomDime <= 0) {
                bottomDime = marginBottom;
            }
            toast.setGravity(gravity, 0, bottomDime);
            toast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
