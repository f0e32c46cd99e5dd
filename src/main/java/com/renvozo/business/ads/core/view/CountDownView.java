/*
 * Abstract skip and countdown button for startup ads, shown as a white, centred "skip" label on a
 * SkipButtonDrawable background. The full constructor stores the ad data, then styles the view and
 * reads the duration from the subclass. On its first draw the view fires the CountDownCallback
 * once with that duration. A click marks the view stopped, tells a VideoBaseLayout container's
 * skip-finish callback, and calls the subclass's onSkip only while the view is visible. As a
 * WindowAttachPresenter it reacts only to onStop, which also marks it stopped.
 */
package com.renvozo.business.ads.core.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.renvozo.business.ads.core.R;
import com.renvozo.business.ads.core.StartupAdClient;
import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.callback.MtbSkipFinishCallback;
import com.renvozo.business.ads.core.dsp.DspRequest;

import app.settings.SettingsManager;

import com.renvozo.util.ActivityUtils;
import common.Debug;

public abstract class CountDownView<T> extends TextView implements WindowAttachPresenter {
    private static final boolean DEBUG = Debug.LOG;
    /**
     * Set by a skip click or onStop; nothing in this class clears it.
     */
    protected boolean stopped;
    /**
     * Guards triggerCountDownEnd so the callback fires at most once per view, however often it is
     * redrawn.
     */
    protected boolean finishTriggered;
    protected int duration;
    protected String text;
    protected T data;
    protected DspRequest dspAdData;
    protected SyncLoadParams loadParams;
    protected ViewGroup container;

    private CountDownCallback countDownCallback;

    public CountDownView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Anchors the button to the end edge, adding bottom gravity for source type 0 and top for 1;
     * other types get no vertical gravity. A 16 dp margin is applied to the bottom, right and top,
     * with none on the left.
     */
    public static ViewGroup.LayoutParams createLayoutParams(ViewGroup container) {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.END;
        int sourceType = StartupAdClient.getInstance().getSourceType();
        if (sourceType == 0) {
            layoutParams.gravity |= Gravity.BOTTOM;
        } else if (sourceType == 1) {
            layoutParams.gravity |= Gravity.TOP;
        }
        int margin = ActivityUtils.dip2px(container.getContext(), 16.0F);
        layoutParams.bottomMargin = margin;
        layoutParams.rightMargin = margin;
        layoutParams.topMargin = margin;
        return layoutParams;
    }

    protected abstract int getStartupCountMillsDuration();

    private boolean isFinishTriggered() {
        return finishTriggered;
    }

    /**
     * 触发倒计时结束回调，只触发一次
     */
    private void triggerCountDownEnd() {
        if (!isFinishTriggered()) {
            finishTriggered = true;
            if (DEBUG)
                Debug.log("CountDownView", "[CountDown3][PlayerTest][nextRoundTest] countDownCall is null ? " + (countDownCallback == null));
            if (countDownCallback != null) {
                if (DEBUG)
                    Debug.log("CountDownView", "[CountDown3][PlayerTest][nextRoundTest] " + duration + " seconds later, the splash will be finished!");
                // The value passed is whatever getStartupCountMillsDuration returned in initView.
                countDownCallback.onCountDown(duration);
            }
        }
    }

    @Override
    public void setCountDownCallback(CountDownCallback callback) {
        this.countDownCallback = callback;
    }

    /**
     * Data is bound before initView because initView calls the abstract
     * getStartupCountMillsDuration, which may depend on it; the XML constructor runs neither step.
     */
    public CountDownView(final Context context, ViewGroup container, T data, DspRequest dspRequest, SyncLoadParams params) {
        super(context);
        bindData(data, dspRequest, params);
        initView(context, container);
    }

    protected void bindData(T data, DspRequest dspRequest, SyncLoadParams params) {
        this.data = data;
        this.dspAdData = dspRequest;
        this.loadParams = params;
    }

    protected void initView(Context context, ViewGroup container) {
        this.container = container;
        text = getContext().getResources().getString(R.string.mtb_skip);
        duration = getStartupCountMillsDuration();
        setId(R.id.mtb_count_down_view);
        setText(text);
        setTextColor(0xffffffff);
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
        setBackgroundDrawable(new SkipButtonDrawable(context));
        setGravity(Gravity.CENTER);
        setMinHeight(0);
        setMinWidth(0);
        setClickable(true);
        // The tag records the delay and the duration separated by a comma. For example, a delay of
        // 3 and a duration of 5000 give "3.0,5000", since the delay is a double.
        setTag(getSplashDelay() + "," + duration);
    }

    public double getSplashDelay() {
        return SettingsManager.getStartupDelay();
    }

    public void markStopped() {
        stopped = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The countdown-end callback is tied to the first draw, not to a timer, so it fires as
        // soon as the view is first rendered.
        triggerCountDownEnd();
    }

    @Override
    public void onStop() {
        markStopped();
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onDetach() {

    }

    @Override
    public void onAttach() {

    }

    protected abstract void onSkip();

    @Override
    public boolean performClick() {
        // super runs first so the registered click listener is invoked before the skip handling.
        boolean result = super.performClick();
        if (DEBUG)
            Debug.log("CountDownView", "generatorSkipView  on skip button click");
        markStopped();
        // Only a VideoBaseLayout container exposes a skip-finish callback; other containers skip
        // this step.
        if (container != null && container instanceof VideoBaseLayout) {
            MtbSkipFinishCallback skipFinishCallback = ((VideoBaseLayout) container).getSkipFinishCallback();
            if (skipFinishCallback != null) {
                skipFinishCallback.onFinish();
            }
        }
        // A hidden button still marks itself stopped and notifies the container, but does not run
        // onSkip.
        if (getVisibility() == View.VISIBLE) {
            onSkip();
        }
        return result;
    }
}
