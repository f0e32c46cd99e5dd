/*
 * Shows a one-time tip bubble anchored to a view of the wrapped UI, with text taken from a
 * community tips query. showTips checks the static tipsShown flag, the tip content, the anchor
 * view and the secure context, then builds the PopupWindow lazily through createPopup, positions
 * it against the anchor and can schedule dismissTips. Because tipsShown is static, once one
 * instance has shown a tip, no instance in the process shows another.
 */
package app.script2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.bridge.CommunityLauncher;
import logging.Logger2;

import com.renvozo.framework.R;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.community.album.widget.SecurePopupWindow;
import com.renvozo.library.uxkit.util.codingUtil.ScreenInfo;
import com.renvozo.library.uxkit.util.divideUX.AbsUIController;
import com.renvozo.library.uxkit.util.divideUX.WrappedUi;
import com.renvozo.meitupic.community.bean.TipsBean;

public class PublishTipsPopup extends AbsUIController {
    /**
     * Set only after showAtLocation returns without throwing, so a show that fails can be retried
     * by a later call.
     */
    private static boolean tipsShown = false;

    private TextView tipsText;
    private PopupWindow popupWindow;

    public PublishTipsPopup(@NonNull final Activity activity, WrappedUi wrappedUi) {
        super(activity, wrappedUi);
    }

    private void createPopup() {
        Context context = getSecureContextForUI();

        if (context == null) {
            return;
        }

        View contentView = View.inflate(context, R.layout.meitu_community__publish_tips_layout, null);

        int tips = R.id.tv_tips;
        tipsText = contentView.findViewById(tips);
        tipsText.setText(R.string.meitu_camera__publish_to_real_tips);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tipsText.getLayoutParams();
        // 44dp converted to pixels, e.g. 132 px at a display density of 3.
        params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44,
                BaseApplication.getApplication().getResources().getDisplayMetrics());
        tipsText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        tipsText.setLayoutParams(params);

        ImageView arrow = contentView.findViewById(R.id.iv_arrow);
        RelativeLayout.LayoutParams arrowParams = (RelativeLayout.LayoutParams) arrow.getLayoutParams();
        // A value of 0 removes the centering rule, so the arrow is instead right-aligned with the
        // tip text, 25dp in from its right edge.
        arrowParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
        arrowParams.addRule(RelativeLayout.ALIGN_RIGHT, tips);
        arrowParams.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25,
                context.getResources().getDisplayMetrics());

        arrow.setLayoutParams(arrowParams);

        popupWindow = new SecurePopupWindow(context, null, R.style.meitu_alertdialog);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setContentView(contentView);
        popupWindow.setAnimationStyle(R.style.animationShakeTwiceSlight);
        // The popup is not focusable, so the screen underneath keeps input; with a background
        // drawable set, touches outside the popup dismiss it.
        popupWindow.setFocusable(false);
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        popupWindow.setOutsideTouchable(true);
    }

    public static void release() {
    }

    public void dismissTips() {
        Context context = getSecureContextForUI();

        if (context == null) {
            return;
        }

        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    public boolean isTipsShowing() {
        Context context = getSecureContextForUI();

        if (context == null) {
            return false;
        }

        return popupWindow != null && popupWindow.isShowing();
    }

    /**
     * A dismissAfterMills of 0 or less leaves the tip up until dismissTips is called.
     */
    public void showTips(final int dismissAfterMills) {

        if (tipsShown) {
            return;
        }

        TipsBean tipsBean = CommunityLauncher.queryNeedShowTipsBean(2);
        if (tipsBean == null || TextUtils.isEmpty(tipsBean.getContent())) {
            return;
        }

        final View attachedView = findViewById(1);

        if (attachedView == null) {
            return;
        }

        Context activity = getSecureContextForUI();
        if (activity == null) {
            return;
        }

        if (popupWindow == null) {
            createPopup();
        }

        // The layout's default string is replaced by the queried content on every call.
        if (tipsText != null) {
            tipsText.setText(tipsBean.getContent());
        }


        if (popupWindow != null) {
            try {
                Rect refP = new Rect();
                attachedView.getGlobalVisibleRect(refP);
                // With BOTTOM|RIGHT gravity, the offsets count from the screen's right and bottom
                // edges, using the short side as width and the long side as height. For example,
                // on a 1080-wide screen with the anchor's right edge at 1000, x is 80, which lines
                // the popup's right edge up with the anchor's; y = longSide - top puts the popup's
                // bottom at the anchor's top.
                popupWindow.showAtLocation(attachedView, Gravity.BOTTOM | Gravity.RIGHT, ScreenInfo.getInstance().getShortSide() - refP.right, ScreenInfo.getInstance().getLongSide() - refP.top);
                tipsShown = true;
                if (dismissAfterMills <= 0) {
                    return;
                }
            } catch (Exception ignored) {
                Logger2.logException(ignored);
                return;
            }
            // The dismissal is posted to the anchor, so it runs on the UI thread after the delay;
            // dismissTips checks isShowing, so a tip that is already closed is left alone.
            attachedView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissTips();
                }
            }, dismissAfterMills);

        }
    }

}
