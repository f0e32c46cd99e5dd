/*
 * Shows the camera focus indicator: a 24dp inner view and a 66dp outer view, centered inside this
 * layout, which is moved to the focus point with margins within the preview area. initViews must
 * run after the view has layout params, and updatePreviewSize must run before any focus callback,
 * because the callbacks dereference both the child views and previewSize. A focus start shows the
 * views and pulses the outer ring. Success or failure swaps the inner drawable and schedules a
 * hide 1200ms later that also posts a SignalEvent, while a cancel hides at once. Callbacks then
 * forward to an optional listener unless an early return stops them first.
 */
package com.renvozo.app.meitucamera.widget;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.renvozo.app.meitucamera.R;
import com.renvozo.app.meitucamera.event.SignalEvent;
import com.renvozo.library.camera.MTCamera.CameraSize;

import app.camera.settings.CameraSettings;

import focus.FocusManager;

import org.greenrobot.eventbus.EventBus;

import logging.Logger2;

import display.DensityUtils;

public class FocusView extends RelativeLayout implements FocusManager.FocusView2 {
    /**
     * 内圈的对焦效果
     */
    private View innerView;

    /**
     * 外圈的对焦效果
     */
    private View outerView;

    /**
     * 对焦展开的动画
     */
    private Animation expandAnimation;

    /**
     * 闪烁的次数
     */
    private int blinkCount;

    /**
     * Receives each focus callback after this view has updated itself.
     */
    private FocusManager.FocusView2 focusListener;
    /**
     * Bound to the looper of the thread that builds the view. It holds the delayed hide, and both
     * showFocusView and clearFocusViews remove all of its pending callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * When false, a focus start hides both views and returns, and success or failure return before
     * drawing anything. layoutAt stores whatever its callers pass, which is this same field.
     */
    private boolean needShowFocusView = true;
    /**
     * With the front camera, success and failure both show the normal inner drawable instead of
     * the success or failed one.
     */
    private boolean frontCameraOpen;
    private Animation shrinkAnimation;
    private Animation settleAnimation;
    /**
     * Null until updatePreviewSize runs; all three focus-result callbacks read its width and
     * height.
     */
    private CameraSize previewSize = null;

    public FocusView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FocusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returns x bounded to min..max; for example, clamp(1200, -150, 1080) gives 1080.
     */
    public static int clamp(int x, int min, int max) {
        if (x > max) {
            return max;
        }
        if (x < min) {
            return min;
        }
        return x;
    }

    /**
     * Chains three scale animations around the view's center: expand from 1.0 to 1.1 over 240ms,
     * shrink from 1.1 to 0.9 over 240ms, then settle from 0.9 to 1.0 over 120ms. When settle ends
     * it decrements blinkCount and restarts expand while the count stays positive, so a count of 2
     * gives two pulses lasting 1200ms in all. The animations and their listeners are built once
     * and stay bound to the first button passed; showFocusView always passes outerView.
     */
    private void startFocusAnimation(final View button, int count) {
        // Resetting the count here restarts the pulse count even if an earlier chain is still
        // running.
        blinkCount = count;
        if (expandAnimation == null) {
            //结束
            settleAnimation = new ScaleAnimation(0.9f, 1.0f, 0.9f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            settleAnimation.setDuration(120);
            settleAnimation.setFillAfter(true);
            settleAnimation.setAnimationListener(new SimpleAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    blinkCount--;
                    if (blinkCount > 0) {
                        button.startAnimation(expandAnimation);
                    }
                }
            });
            settleAnimation.setInterpolator(new LinearInterpolator());
            //收缩
            shrinkAnimation = new ScaleAnimation(1.1f, 0.9f, 1.1f, 0.9f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            shrinkAnimation.setDuration(240);
            shrinkAnimation.setFillAfter(true);
            shrinkAnimation.setInterpolator(new LinearInterpolator());
            shrinkAnimation.setAnimationListener(new SimpleAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    button.startAnimation(settleAnimation);
                }
            });
            expandAnimation = new ScaleAnimation(1.0f, 1.1f, 1.0f, 1.1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            expandAnimation.setDuration(240);
            expandAnimation.setFillAfter(true);
            expandAnimation.setInterpolator(new LinearInterpolator());
            expandAnimation.setAnimationListener(new SimpleAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    button.startAnimation(shrinkAnimation);
                }
            });
        }
        if (button != null) {
            button.startAnimation(expandAnimation);
        }
    }

    /**
     * Rounds to the nearest pixel; at density 3, dpToPx(66) is (int)198.5, which is 198.
     */
    private int dpToPx(float dp) {
        float density = getContext().getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    private static class SimpleAnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * After 1200ms the views are hidden and a SignalEvent is posted. A later showFocusView or
     * clearFocusViews cancels this by clearing the handler.
     */
    private void scheduleHide() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideFocusViews();
                EventBus.getDefault().post(new SignalEvent());
            }
        }, 1200L);
    }

    /**
     * Moves the view so its center sits at (xPos, yPos) relative to the preview. Left and top
     * margins are clamped between minus half the view size and the preview size. If the center
     * plus half the view passes the right or bottom edge, the overflow is set as a negative right
     * or bottom margin. For example, with view width 300, preview width 1080 and xPos 1000, the
     * left margin is 850 and the right margin is 1080 − 1150 = −70.
     */
    private void layoutAt(float xPos, float yPos, int previewWidth, int previewHeight, boolean needShowFocusView) {
        Logger2.d("FocusView", "xPos: " + xPos + " ;yPos: " + yPos);
        Logger2.d("FocusView", "previewWidth: " + previewWidth + " ;previewHeight: " + previewHeight);
        this.needShowFocusView = needShowFocusView;
        // The cast requires this view's parent to be a RelativeLayout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        int leftMargin = clamp((int) (xPos - (getWidth() / 2)), -(getWidth() / 2), previewWidth);
        int topMargin = clamp((int) (yPos - (getHeight() / 2)), -(getHeight() / 2), previewHeight);
        int rightMargin = 0;
        int buttomMargin = 0;
        if ((getWidth() / 2 + xPos) > previewWidth) {
            rightMargin = (int) (previewWidth - (xPos + (getWidth() / 2)));
        }
        if ((getHeight() / 2 + yPos) > previewHeight) {
            buttomMargin = (int) (previewHeight - (yPos + (getHeight() / 2)));
        }
        params.setMargins(leftMargin, topMargin, rightMargin, buttomMargin);
        // Clearing CENTER_IN_PARENT lets the margins place the view instead of the parent
        // centering it.
        params.getRules()[RelativeLayout.CENTER_IN_PARENT] = 0;
        requestLayout();
    }

    private void setInnerViewDrawable(int drawableId) {
        if (innerView != null) {
            innerView.setBackgroundResource(drawableId);
        }
    }


    @Override
    public void onAutoFocusSuccess(@NonNull Rect focusRect) {
        // The rect's top-left corner plus half the 66dp outer size gives the indicator center.
        // Half is taken with integer division, so at density 3 the offset is 99px.
        float xPos = focusRect.left + dpToPx(66) / 2;
        float yPos = focusRect.top + dpToPx(66) / 2;
        layoutAt(xPos, yPos, previewSize.width, previewSize.height, needShowFocusView);

        // When the indicator is hidden, success returns here without notifying focusListener.
        if (!needShowFocusView) {
            return;
        } else {
            if (frontCameraOpen) {
                setInnerViewDrawable(R.drawable.meitu_camera__focus_inner_normal);
            } else {
                setInnerViewDrawable(R.drawable.meitu_camera__focus_inner_successful);
            }
            outerView.setBackgroundResource(R.drawable.meitu_camera__focus_outer);
            scheduleHide();
        }

        if (focusListener != null) {
            focusListener.onAutoFocusSuccess(focusRect);
        }
    }

    @Override
    public void onAutoFocusStart(@NonNull Rect focusRect) {
        float xPos = focusRect.left + dpToPx(66) / 2;
        float yPos = focusRect.top + dpToPx(66) / 2;
        layoutAt(xPos, yPos, previewSize.width, previewSize.height, needShowFocusView);
        Logger2.d("FocusView", "showStart: " + "isNeedShowFocusView" + needShowFocusView);

        // Here too, the hidden case returns before focusListener is called.
        if (!needShowFocusView) {
            outerView.setVisibility(GONE);
            innerView.setVisibility(GONE);
            return;
        } else {
            setInnerViewDrawable(R.drawable.meitu_camera__focus_inner_normal);
            outerView.setBackgroundResource(R.drawable.meitu_camera__focus_outer);
            showFocusView();
        }
        if (focusListener != null) {
            focusListener.onAutoFocusStart(focusRect);
        }
    }

    @Override
    public void onAutoFocusFailed(@NonNull Rect focusRect) {
        {
            Logger2.d("FocusView", "showFail");
            // Failure returns before repositioning or notifying anyone when the indicator is
            // hidden.
            if (!needShowFocusView) {
                return;
            }
            float xPos = focusRect.left + dpToPx(66) / 2;
            float yPos = focusRect.top + dpToPx(66) / 2;
            layoutAt(xPos, yPos, previewSize.width, previewSize.height, needShowFocusView);

            if (frontCameraOpen) {
                setInnerViewDrawable(R.drawable.meitu_camera__focus_inner_normal);
            } else {
                setInnerViewDrawable(R.drawable.meitu_camera__focus_inner_failed);
            }
            outerView.setBackgroundResource(R.drawable.meitu_camera__focus_outer);
            scheduleHide();
        }
        if (focusListener != null) {
            focusListener.onAutoFocusFailed(focusRect);
        }
    }

    public void showFocusView() {
        // Removing every pending callback cancels a hide scheduled by an earlier result, so the
        // new indicator stays visible. Clearing the outer animation stops any running pulse before
        // a fresh one starts with a count of 2.
        handler.removeCallbacksAndMessages(null);
        outerView.clearAnimation();
        innerView.setVisibility(VISIBLE);
        outerView.setVisibility(VISIBLE);
        startFocusAnimation(outerView, 2);
    }

    /**
     * clear the focus views
     */
    public void clearFocusViews() {
        Logger2.d("FocusView", "clear");
        handler.removeCallbacksAndMessages(null);
        hideFocusViews();
        // Posts the same SignalEvent as the delayed hide, so subscribers receive it on both paths.
        EventBus.getDefault().post(new SignalEvent());
    }

    public void hideFocusViews() {
        // Does nothing until initViews has created the two children.
        if (innerView == null || outerView == null) {
            return;
        }
        innerView.clearAnimation();
        // The backgrounds are dropped here, so the next show must set them again, which each focus
        // callback does before showing.
        innerView.setBackgroundDrawable(null);
        innerView.setVisibility(GONE);
        outerView.clearAnimation();
        outerView.setBackgroundDrawable(null);
        outerView.setVisibility(GONE);
    }

    @Override
    public void onAutoFocusCanceled() {
        clearFocusViews();
        if (focusListener != null) {
            focusListener.onAutoFocusCanceled();
        }
    }

    /**
     * Adds the 24dp inner and 66dp outer views, both centered and hidden, then sizes this layout
     * to 1.5 times the outer size (99dp square). That leaves room for the ring scaled to 1.1
     * (about 72.6dp). getLayoutParams must be non-null, so this runs only once the view has a
     * parent. A second call adds a second pair of children.
     */
    public void initViews() {
        innerView = new View(getContext());
        int dimenPxInner = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        int dimenPxInner2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        LayoutParams paramsInner = new LayoutParams(dimenPxInner, dimenPxInner2);
        paramsInner.addRule(RelativeLayout.CENTER_IN_PARENT);
        innerView.setVisibility(GONE);
        addView(innerView, paramsInner);
        outerView = new View(getContext());
        int dimenPxOuter = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 66, getResources().getDisplayMetrics());
        int dimenPxOuter2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 66, getResources().getDisplayMetrics());
        LayoutParams paramsOuter = new LayoutParams(dimenPxOuter, dimenPxOuter2);
        paramsOuter.addRule(RelativeLayout.CENTER_IN_PARENT);
        outerView.setVisibility(GONE);
        addView(outerView, paramsOuter);

        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = (int) (dimenPxOuter * 1.5f);
        params.height = (int) (dimenPxOuter2 * 1.5f);
        requestLayout();
    }

    /**
     * Builds the preview size from the screen. At a ratio of exactly 1.3333334f (4:3) or 1.0, the
     * height is recomputed from the width, so a 1080px-wide screen gives 1440 or 1080. Any other
     * ratio keeps the full screen height.
     */
    public void updatePreviewSize() {
        int preViewWidth = DensityUtils.getScreenWidth();
        int preViewHeight = DensityUtils.getScreenHeight();

        float aspectRatio = CameraSettings.ratioConfig.getFloat();
        // 4:3 和 1:1 比例下按宽度计算预览高度
        if (aspectRatio == 1.3333334f) {
            preViewHeight = (int) (preViewWidth * aspectRatio);
        } else if (aspectRatio == 1.0f) {
            preViewHeight = (int) (preViewWidth * 1.0f);
        }
        previewSize = new CameraSize(preViewWidth, preViewHeight);
    }

    public void setFocusEventListener(FocusManager.FocusView2 listener) {
        this.focusListener = listener;
    }

    public void setFrontCameraOpen(boolean open) {
        frontCameraOpen = open;
    }
}
