/*
 * Shows a tip bubble just below an anchor view and can dismiss it after a delay. The activity is
 * held weakly, and show, dismiss and the size queries check it first. The popup is built in the
 * constructor and rebuilt in show if it was never built. show notifies the listener and posts a
 * delayed dismiss to a main-looper handler. A static preference flag, read by shouldShowTips and
 * set by markTipsShown, lets callers show the tip only once.
 */
package puzzle.util;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.material.observer.PrefOption;

import com.renvozo.framework.R;
import com.renvozo.library.util.Debug.Debug;
import com.renvozo.community.album.widget.SecurePopupWindow;

import java.lang.ref.WeakReference;

public class TipsPopup {

    /**
     * Defaults to FALSE, so shouldShowTips returns true until markTipsShown has run.
     */
    private static final PrefOption<Boolean> TIPS_SHOWN_KEY = new PrefOption<>("key_video_preview_tips_duration_app_lifecycle", Boolean.FALSE);

    private PopupWindow popupWindow;
    /**
     * Bound to the main looper so the delayed dismiss runs on the UI thread even if show is called
     * elsewhere.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Held weakly so the popup does not keep the activity alive.
     */
    private WeakReference<Activity> anchorActivity;
    private TipsListener listener;

    public TipsPopup(Activity activity, int textRes) {
        anchorActivity = new WeakReference<>(activity);
        initPopup(textRes);
    }

    private Activity getActivity() {
        Activity activity = anchorActivity.get();
        // A finishing or destroyed activity counts as gone, which turns show and dismiss into
        // no-ops.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return null;
        } else {
            return activity;
        }
    }

    private void initPopup(int textRes) {
        // This uses the plain reference rather than getActivity, so it still builds while the
        // activity is finishing. When the activity is null, popupWindow stays null and show
        // retries later.
        Activity activity = anchorActivity.get();
        if (activity == null) {
            return;
        }

        View root = View.inflate(activity, R.layout.material_center_entrance_tips_layout, null);
        TextView textView = root.findViewById(R.id.tv_tips);
        textView.setText(textRes);

        // The height is 30dp in pixels, for example 90 px at density 3.0, while the width wraps
        // the text.
        popupWindow = new SecurePopupWindow(activity, null, R.style.meitu_alertdialog);
        //窗体的宽度
        popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        //窗体的高度
        popupWindow.setHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, activity.getResources().getDisplayMetrics()));
        //窗体的内容
        popupWindow.setContentView(root);
        //动画效果
        popupWindow.setAnimationStyle(com.renvozo.puzzle.R.style.animationShakeTwiceSlight);
        //窗体不获取焦点
        popupWindow.setFocusable(false);
        //窗体背景
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        //窗体外部可点击
        popupWindow.setOutsideTouchable(true);
    }

    public static void markTipsShown() {
        TIPS_SHOWN_KEY.set(Boolean.TRUE);
    }

    public static boolean shouldShowTips() {
        return !TIPS_SHOWN_KEY.getBoolean();
    }

    /**
     * dismiss
     */
    public void dismiss() {
        if (getActivity() == null) {
            return;
        }
        // The listener hears onDismiss only when the popup was actually showing, so a timer that
        // fires after a manual dismiss does not notify it twice.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            if (listener != null) {
                listener.onDismiss();
            }
        }
    }

    /**
     * 获取content高度
     */
    public int getContentHeight() {
        // Returns -1 when there is no popup, activity or content view. Otherwise it measures the
        // content against the display size and returns its natural height.
        Activity activity = anchorActivity.get();
        if (popupWindow == null || activity == null) {
            return -1;
        }
        View contentView = popupWindow.getContentView();
        if (contentView == null) {
            return -1;
        }
        Display display = activity.getWindowManager().getDefaultDisplay();
        // Passing raw pixel sizes as measure specs gives UNSPECIFIED mode, so the view takes its
        // wanted size.
        contentView.measure(display.getWidth(), display.getHeight());
        return contentView.getMeasuredHeight();
    }

    public int getContentWidth() {
        Activity activity = anchorActivity.get();
        if (popupWindow == null || activity == null) {
            return -1;
        }
        View contentView = popupWindow.getContentView();
        if (contentView == null) {
            return -1;
        }
        Display display = activity.getWindowManager().getDefaultDisplay();
        contentView.measure(display.getWidth(), display.getHeight());
        return contentView.getMeasuredWidth();
    }

    /**
     * 设置气泡监听
     */
    public void setListener(TipsListener listener) {
        this.listener = listener;
    }

    /**
     * 展示popup，dismissDurationMills后dismiss
     */
    public boolean show(View anchor, int xOffset, int yOffset, final int dismissDurationMills) {
        // Returns false when the activity is gone, the anchor is null or showing throws; otherwise
        // it returns true.
        if (getActivity() == null) {
            return false;
        }

        if (anchor == null) {
            return false;
        }

        if (popupWindow == null) {
            // The rebuild uses this fixed string, not the text resource passed to the constructor.
            initPopup(com.renvozo.puzzle.R.string.meitu_puzzle__video_preiview_tips);
        }

        if (popupWindow != null) {
            try {
                popupWindow.showAsDropDown(anchor, xOffset, yOffset);
            } catch (Exception e) {
                // On failure the error is logged, false is returned, and the listener is not told.
                Debug.debug(e);
                return false;
            }
            if (listener != null) {
                listener.onShow();
            }
            // A value of zero or less schedules nothing, so the bubble stays until dismiss is
            // called.
            if (dismissDurationMills > 0) {
                handler.postDelayed(TipsPopup.this::dismiss, dismissDurationMills);
            }
        }
        return true;
    }

    /**
     * Callbacks for the bubble being shown and dismissed through this class.
     */
    public interface TipsListener {
        void onShow();

        void onDismiss();
    }
}
