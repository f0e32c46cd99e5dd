/*
 * Hosts one ad slot as a view. It reads its config id, max height and wrap-content mode from XML
 * attributes, and hands loading, display, refresh and teardown to a single AdAgent it owns.
 * Activity lifecycle events reach it through lifecycleListener, which records a numeric state (1
 * attach, 2 create, 3 start, 4 resume, 5 pause, 6 stop, 7 destroy, 8 detach). The listener calls
 * start, resume, pause, stopPresenter or destroy only when the state changes, and each of those
 * methods also returns early on its own matching code. Host callbacks are stored here and exposed
 * through getters, and a lock title and text can be shown and are hidden again ten seconds later
 * on the main thread.
 */
package com.renvozo.business.ads.core.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.renvozo.business.ads.core.R;
import com.renvozo.business.ads.core.activity.AdActivity;
import com.renvozo.business.ads.core.agent.AdAgent;
import com.renvozo.business.ads.core.agent.AdRequestParams;
import com.renvozo.business.ads.core.agent.DisplayCallback;
import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.bean.AdDataBean;
import com.renvozo.business.ads.core.callback.MtbClickCallback;
import com.renvozo.business.ads.core.callback.MtbCloseCallback;
import com.renvozo.business.ads.core.callback.MtbCompleteCallback;
import com.renvozo.business.ads.core.callback.MtbCustomCallback;
import com.renvozo.business.ads.core.callback.MtbDefaultCallback;
import com.renvozo.business.ads.core.callback.MtbPauseCallback;
import com.renvozo.business.ads.core.callback.MtbRefreshCallback;
import com.renvozo.business.ads.core.callback.MtbRelayoutCallback;
import com.renvozo.business.ads.core.callback.MtbReturnCallback;
import com.renvozo.business.ads.core.callback.MtbTextChangeCallback;
import com.renvozo.business.ads.core.cpm.CpmAgent;
import com.renvozo.business.ads.core.cpm.CpmCacheAgent;
import com.renvozo.business.ads.core.dsp.adconfig.ConfigDspAgent;
import com.renvozo.business.ads.core.dsp.adconfig.DspAdConfig;
import com.renvozo.business.ads.meitu.ui.widget.MtbAdSingleMediaViewGroup;
import com.renvozo.business.ads.meitu.ui.widget.PaddingFrameLayout;

import ads.config.AdNetworkLists;
import lifecycle.ViewContainerLifecycleListener;
import adcallback.AdLoadListener;
import listener.AdShowCallback;
import video.player.AdVideoPlayerView;
import app.ads.reward.CallbackUtil;
import app.ads.reward.RewardVideoAdManager;
import com.renvozo.util.ActivityUtils;
import com.renvozo.debug.Logger;

public class MtbBaseLayout extends BaseLayout {

    private static final boolean DEBUG = Logger.DEBUG;
    private int logoType = 0;
    private MtbClickCallback clickCallback;
    private MtbCompleteCallback completeCallback;
    private MtbDefaultCallback defaultCallback;
    private MtbCloseCallback closeCallback;
    private MtbPauseCallback pauseCallback;
    private MtbReturnCallback returnCallback;
    /**
     * Upper bound in pixels from the max_height attribute, since getDimension converts the
     * dimension to pixels; it is 0 when the attribute is absent, and is only stored here and
     * exposed through getMaxHeight.
     */
    private float maxHeight;
    private boolean useABTest = false;
    private String abTestStrategy = "";
    /**
     * Default refresh callback whose two outcomes only write a debug log; the field is assigned
     * nowhere else, so getRefreshCallback never returns null.
     */
    private MtbRefreshCallback refreshCallback = new MtbRefreshCallback() {
        @Override
        public void refreshFail() {
            if (DEBUG) {
                Logger.debug("MtbBaseLayout", "MtbRefreshCallback refreshFail");
            }
        }

        @Override
        public void refreshSuccess() {
            if (DEBUG) {
                Logger.debug("MtbBaseLayout", "MtbRefreshCallback refreshSuccess");
            }
        }
    };
    /**
     * True only when the XML declares layout_width as match_parent and layout_height as
     * wrap_content; see initFromAttributes.
     */
    private boolean wrapContentSize = false;
    private MtbRelayoutCallback relayoutCallback;

    /**
     * Created lazily on the main looper by scheduleLockTextHide, and null until the lock text is
     * first shown.
     */
    private Handler handler;
    /**
     * Reused for every scheduled hide so that setLockTextAdVisible can cancel the pending one with
     * removeCallbacks.
     */
    private Runnable hideLockTextRunnable;

    /**
     * 是否为广告图标设置广告标识
     */
    private boolean isDfpIconShowAdLogo = true;
    private AdLoadListener loadAdListener;

    private View lockTitle;
    private View lockText;
    private MtbCustomCallback customCallback;
    private MtbTextChangeCallback textChangeCallback;
    /**
     * Wall-clock milliseconds of the last recordShowTime call. Zero means not shown since creation
     * or the last destroy, which stops pause from logging an impression.
     */
    private long lastShowTime;
    /**
     * Set by pause and cleared by refreshWithCode and refreshNativePage, so it reads true while
     * the layout has been paused and not refreshed since.
     */
    private boolean isRefreshing = false;

    /**
     * 当前生命周期状态，重复的状态不再处理
     */
    protected int state = 0;

    /**
     * Maps each lifecycle event to a state code and runs the matching action only when the state
     * differs. The action runs before the new code is written. This order matters because start,
     * resume, pause, stopPresenter and destroy each return early when state already equals their
     * own code, so writing first would make them skip. onAttach, onDetach and onCreate only record
     * the state.
     */
    private ViewContainerLifecycleListener lifecycleListener = new ViewContainerLifecycleListener() {
        private String tag = "ViewContainerLifecycleListener";

        @Override
        public void onAttach() {
            if (DEBUG) {
                Logger.debug(tag, "onAttach() mState:" + state);
            }
            if (state != 1) {
                state = 1;
            }
        }

        @Override
        public void onDetach() {
            if (DEBUG) {
                Logger.debug(tag, "onDettach()  mState:" + state);
            }
            if (state != 8) {
                state = 8;
            }
        }

        @Override
        public void onCreate() {
            if (DEBUG) {
                Logger.debug(tag, "onCreate() mState:" + state);
            }
            if (state != 2) {
                state = 2;
            }
        }

        @Override
        public void onDestroy(Activity activity) {
            if (DEBUG) {
                Logger.debug(tag, "onDestroy  mState:" + state);
            }
            if (state != 7) {
                MtbBaseLayout.this.destroy();
                state = 7;
            }
        }

        @Override
        public void onPause(Activity activity) {
            if (DEBUG) {
                Logger.debug(tag, "onPause  mState:" + state);
            }
            if (state != 5) {
                MtbBaseLayout.this.pause();
                state = 5;
            }
        }

        @Override
        public void onResume(Activity activity) {
            if (DEBUG) {
                Logger.debug(tag, "onResume  mState:" + state);
            }
            if (state != 4) {
                MtbBaseLayout.this.resume(activity);
                state = 4;
            }
        }

        @Override
        public void onStart(Activity activity) {
            if (DEBUG) {
                Logger.debug(tag, "onStart  mState:" + state);
            }
            if (state != 3) {
                MtbBaseLayout.this.start(activity);
                state = 3;
            }
        }

        @Override
        public void onStop(Activity activity) {
            if (DEBUG) {
                Logger.debug(tag, "onStop  mState:" + state);
            }
            if (state != 6) {
                MtbBaseLayout.this.stopPresenter();
                state = 6;
            }
        }
    };

    /**
     * Set true when resumed in AdActivity and false by stopPresenter; elsewhere in this class it
     * is only logged.
     */
    private boolean isHotStart = true;
    /**
     * Final and created with the layout, which is passed in as the agent's host; once construction
     * is done, the adAgent != null checks below always pass.
     */
    private final AdAgent adAgent = new AdAgent(this);

    public MtbBaseLayout(Context context) {
        this(context, null);
    }

    /**
     * Comes from the ad_config_id attribute or setAdConfigId, and is also pushed to the agent's
     * DSP config when that config is a ConfigDspAgent.
     */
    private String adConfigId;

    public MtbBaseLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MtbBaseLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initFromAttributes(context, attrs);
    }

    private void initFromAttributes(@NonNull Context context, @NonNull AttributeSet attrs) {
        // attrs is null when the one-argument constructor is used, and the array then carries no
        // values from XML.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.mtbusiness, 0, 0);
        if (array == null) {
            return;
        }

        adConfigId = array.getString(R.styleable.mtbusiness_ad_config_id);
        // An empty or missing id leaves the agent's config untouched.
        if (!TextUtils.isEmpty(adConfigId)) {
            setAdConfigIdByAgent(adConfigId);
        }

        maxHeight = array.getDimension(R.styleable.mtbusiness_max_height, 0);

        try {
            // getLayoutDimension with a name throws when the attribute is absent, and the catch
            // turns that into false. MATCH_PARENT is -1 and WRAP_CONTENT is -2; a fixed size
            // returns its pixel value and also gives false.
            final int layoutHeight = array.getLayoutDimension(R.styleable.mtbusiness_android_layout_height, "layout_height");
            final int layoutWidth = array.getLayoutDimension(R.styleable.mtbusiness_android_layout_width, "layout_width");
            if (layoutWidth == ViewGroup.LayoutParams.MATCH_PARENT && layoutHeight == ViewGroup.LayoutParams.WRAP_CONTENT) {
                wrapContentSize = true;
            } else {
                wrapContentSize = false;
            }
        } catch (Exception e) {
            wrapContentSize = false;
        }
        array.recycle();
    }

    public MtbBaseLayout setAdConfigId(final String adConfigId) {
        if (DEBUG) {
            Logger.debug("MtbBaseLayout", "setAdConfigId adConfigId=" + adConfigId);
        }
        this.adConfigId = adConfigId;
        setAdConfigIdByAgent(adConfigId);
        return this;
    }

    /**
     * Other DspAdConfig implementations do not receive the id, so setAdConfigId then only updates
     * the local field.
     */
    private void setAdConfigIdByAgent(final String adConfigId) {
        DspAdConfig dspAgent = adAgent.getDspAgent();
        if (dspAgent instanceof ConfigDspAgent) {
            ((ConfigDspAgent) dspAgent).setAdConfigId(adConfigId);
        }
    }

    public MtbBaseLayout setClickCallback(MtbClickCallback callback) {
        clickCallback = callback;
        return this;
    }

    public MtbBaseLayout setCompleteCallback(MtbCompleteCallback callback) {
        completeCallback = callback;
        return this;
    }

    public MtbBaseLayout setDefaultCallback(MtbDefaultCallback callback) {
        defaultCallback = callback;
        return this;
    }

    public void setMtbCloseCallback(MtbCloseCallback closeCallback) {
        this.closeCallback = closeCallback;
    }

    /**
     * Only the first non-null listener is kept, and later ones are ignored while one is stored.
     * Every call, including an ignored one, starts a refresh with code 0 and no request params.
     */
    public void setLoadAdListener(AdLoadListener listener) {
        if (loadAdListener == null) {
            loadAdListener = listener;
        }
        refresh();
    }

    public void refreshNativePage(SyncLoadParams adLoadParams) {
        if (DEBUG) {
            Logger.debug("MtbBaseLayout", "refresh native page.");
        }
        // Clears the paused-refresh flag before the agent refreshes, matching refreshWithCode.
        isRefreshing = false;
        if (adAgent != null) {
            adAgent.refreshNativePage2(adLoadParams);
        }
    }

    /**
     * 隐藏除播放器以外的子View
     */
    public void removeViewsExceptPlayerView() {
        if (DEBUG) {
            Logger.debug("MtbBaseLayout", "removeViewsExceptPlayerView() called");
        }
        // Walks three levels: direct children, children of a PaddingFrameLayout, and children of
        // an MtbAdSingleMediaViewGroup inside it. Only an AdVideoPlayerView at the third level
        // stays visible. Its two containers are not hidden, so it can still show, and INVISIBLE
        // keeps each hidden view's layout space. A player placed at any other depth is hidden.
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child == null) {
                continue;
            }
            if (child instanceof PaddingFrameLayout) {
                PaddingFrameLayout paddingLayout = (PaddingFrameLayout) child;
                int paddingChildCount = paddingLayout.getChildCount();
                for (int j = 0; j < paddingChildCount; j++) {
                    View paddingChild = paddingLayout.getChildAt(j);
                    if (paddingChild == null) {
                        continue;
                    }
                    if (paddingChild instanceof MtbAdSingleMediaViewGroup) {
                        MtbAdSingleMediaViewGroup mediaGroup = (MtbAdSingleMediaViewGroup) paddingChild;
                        int mediaChildCount = mediaGroup.getChildCount();
                        for (int k = 0; k < mediaChildCount; k++) {
                            View mediaChild = mediaGroup.getChildAt(k);
                            if (mediaChild != null && !(mediaChild instanceof AdVideoPlayerView)) {
                                mediaChild.setVisibility(View.INVISIBLE);
                            }
                        }
                    } else {
                        paddingChild.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                child.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void resume(Activity activity) {
        if (DEBUG) {
            Logger.debug("MtbBaseLayout", "resume(),mState:" + state);
        }
        // Already resumed (4) means nothing to do. The listener calls this method before it writes
        // 4, so the first resume it forwards passes this check.
        if (state == 4) {
            return;
        }
        super.resumePresenter();
        // Classes are compared by simple name only, so any activity class named AdActivity
        // matches. A match sets isHotStart and ends the method; otherwise the method only logs.
        if (AdActivity.class.getSimpleName().equals(activity.getClass().getSimpleName())) {
            isHotStart = true;
            return;
        }
        if (DEBUG) {
            Logger.debug("MtbBaseLayout", "onResume isHotStart: " + isHotStart + " in " + activity.getClass().getSimpleName());
        }
    }

    /**
     * @param activity
     * @param callback
     */
    public void show(Activity activity, AdShowCallback callback) {
        if (DEBUG) {
            Logger.debug("MtbBaseLayout", "show() called with: activity = [" + activity + "], callback = [" + callback + "]");
        }

        // Both arguments are required; a null one only logs and returns without calling back.
        if (activity == null) {
            if (DEBUG) {
                Logger.debug("MtbBaseLayout", "show() called with: activity is null");
            }
            return;
        }

        if (callback == null) {
            if (DEBUG) {
                Logger.debug("MtbBaseLayout", "show() called with: callback is null");
            }
            return;
        }
        // The reward ad is looked up by this layout's position id, which is "-1" when the agent
        // has no DSP config.
        RewardVideoAdManager.getInstance().showRewardAd(activity, getAdPositionId(), callback);
    }

    public void start(Activity activity) {
        if (DEBUG) {
            Logger.debug("MtbBaseLayout", "start(),mState:" + state);
        }
        // Already started (3) means the presenter is not started again.
        if (state == 3) {
            return;
        }
        super.startPresenter();
        if (DEBUG) {
            Logger.debug("MtbBaseLayout", "onStart isHotStart: " + isHotStart + " in " + activity.getClass().getSimpleName());
        }
    }

    /**
     * Skips when already stopped (6). Below Android N (API 24) a stop tears the ad down fully.
     * From N on, only the agent's CPM part is released here. Afterwards the lock views are
     * dropped and isHotStart is reset.
     */
    @Override
    public void stopPresenter() {
        if (DEBUG) {
            Logger.debug("MtbBaseLayout", "stop(),mState:" + state);
        }
        if (state == 6) {
            return;
        }
        super.stopPresenter();
        if (DEBUG) {
            Logger.debug("MtbBaseLayout", "stop");
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            destroy();
        } else {
            if (adAgent != null) {
                adAgent.destroyCpm();
            }
        }
        // Drops the lock title and text references, so later setLockTextAdVisible calls find no
        // views until new ones are set, including a hide that is still pending.
        clear();
        isHotStart = false;
    }

    public String getAdConfigId() {
        return adConfigId;
    }

    public String getAdPositionId() {
        if (DEBUG) {
            Logger.debug("MtbBaseLayout", "getAdPositionId() called with " + "");
        }
        // The position id is the DSP config's request id, and "-1" is returned when no DSP config
        // is set.
        if (adAgent != null && adAgent.getDspAgent() != null) {
            return adAgent.getDspAgent().getRequestId();
        } else {
            if (DEBUG) {
                Logger.debug("MtbBaseLayout", "getAdPositionId() called with get adPositionId id error mAdAgent = " + adAgent);
            }
            return "-1";
        }
    }

    public MtbClickCallback getClickCallback() {
        return clickCallback;
    }

    public int getLogoType() {
        return logoType;
    }

    public float getMaxHeight() {
        return maxHeight;
    }

    public MtbCloseCallback getMtbCloseCallback() {
        return closeCallback;
    }

    public MtbCustomCallback getMtbCustomCallback() {
        return customCallback;
    }

    public MtbRefreshCallback getRefreshCallback() {
        return refreshCallback;
    }

    @Deprecated
    public String getUseABTestStrategy() {
        return abTestStrategy;
    }

    public void destroy() {
        if (DEBUG) {
            Logger.debug("MtbBaseLayout", "destroy(),mState:" + state);
        }
        // Returns only when state is 7. The listener writes that code after calling this method,
        // so a direct call, or the call from stopPresenter below Android N, does the teardown each
        // time.
        if (state == 7) {
            return;
        }
        if (DEBUG) {
            Logger.debug("MtbBaseLayout", "destroy.");
        }
        if (adAgent != null) {
            // Teardown removes the ad view, destroys the agent, releases the CPM part, then
            // empties the stored ad JSON. Resetting lastShowTime means pause logs no impression
            // until recordShowTime runs again.
            adAgent.clearAdView();
            adAgent.destroy2();
            adAgent.destroyCpm();
            adAgent.setAdJson("");
            clearAnimation();
            lastShowTime = 0L;
        }
    }

    /**
     * @param adLoadParams
     * @param adDataBean
     * @param splashDisplayCallback
     */
    public void display(SyncLoadParams adLoadParams, AdDataBean adDataBean,
                        DisplayCallback splashDisplayCallback) {
        if (DEBUG) {
            Logger.debug("MtbBaseLayout", "display() called with: loadParams = [" + adLoadParams + "], adDataBean = [" + adDataBean + "], splashDisplayCallback = [" + splashDisplayCallback + "]");
        }
        // With no agent, the display callback is told of failure at once if one was given; the two
        // CPM variants below follow the same rule.
        if (adAgent != null) {
            adAgent.display2(adLoadParams, adDataBean, splashDisplayCallback);
        } else {
            if (splashDisplayCallback != null) {
                splashDisplayCallback.onDisplayFailed();
            }
        }
    }

    /**
     * @param adLoadParams
     * @param cpmAgent
     * @param splashDisplayCallback
     */
    public void displayWithCpm(SyncLoadParams adLoadParams, CpmAgent cpmAgent,
                               final String matId, DisplayCallback splashDisplayCallback) {
        if (DEBUG) {
            Logger.debug("MtbBaseLayout", "display() called with: adLoadParams = [" + adLoadParams + "], cpmAgent = [" + cpmAgent + "], dspName = [" + matId + "], splashDisplayCallback = [" + splashDisplayCallback + "]");
        }
        if (adAgent != null) {
            adAgent.displayCpm(adLoadParams, cpmAgent, matId, splashDisplayCallback);
        } else {
            if (splashDisplayCallback != null) {
                splashDisplayCallback.onDisplayFailed();
            }
        }
    }

    /**
     * @param adLoadParams
     * @param cpmCacheAgent
     * @param slsCallback
     */
    public void displayWithCpmCache(SyncLoadParams adLoadParams, CpmCacheAgent cpmCacheAgent,
                                    final String matId, DisplayCallback slsCallback) {
        if (DEBUG) {
            Logger.debug("MtbBaseLayout", "display() called with: adLoadParams = [" + adLoadParams + "], cpmCacheAgent = [" + cpmCacheAgent + "], dspName = [" + matId + "], slsCallback = [" + slsCallback + "]");
        }
        if (adAgent != null) {
            adAgent.displayCpmCache(adLoadParams, cpmCacheAgent, matId, slsCallback);
        } else {
            if (slsCallback != null) {
                slsCallback.onDisplayFailed();
            }
        }
    }

    public MtbCompleteCallback getCompleteCallback(Activity activity) {
        // A dead activity clears the stored callback for good, so later calls return null even
        // with a live activity until setCompleteCallback runs again.
        if (!ActivityUtils.isActivityAlive(activity)) {
            completeCallback = null;
        }
        return completeCallback;
    }

    public MtbDefaultCallback getDefaultCallback(Activity activity) {
        // Same rule as getCompleteCallback: a dead activity drops the stored default callback
        // until setDefaultCallback runs again.
        if (!ActivityUtils.isActivityAlive(activity)) {
            // activity不可用时清除回调
            defaultCallback = null;
        }
        return defaultCallback;
    }

    public boolean isWrapContentSize() {
        return wrapContentSize;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (DEBUG) {
            Logger.info("MtbBaseLayout", "onAttachedToWindow.");
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // When the listener has recorded detach (8), both the super call and the log are skipped.
        if (state != 8) {
            super.onDetachedFromWindow();
            if (DEBUG) {
                Activity activity = (Activity) getContext();
                String actitvityName = activity.getClass().getSimpleName();
                Logger.info("MtbBaseLayout", "onDetachedFromWindow mAdAgent.destroy(), ActivityName : " + actitvityName);
            }
        }
    }

    public boolean isIconShowAdLogo() {
        return isDfpIconShowAdLogo;
    }

    public boolean isAdRendered() {
        // Reads the agent's need-render-new flag, which setIsNeedRenderNew sets.
        return adAgent.isNeedRenderNew();
    }

    public boolean isRefreshing() {
        return isRefreshing;
    }

    public void notifyLoadAdFailure(int errorCode, String errorMsg) {
        if (DEBUG) {
            Logger.debug("MtbBaseLayout", "notifyLoadAdFailure() called with: errorCode = [" + errorCode + "], msg = [" + errorMsg + "]");
        }
        // The listener is passed on as it is, which may be null when none was set.
        CallbackUtil.notifyFailure(loadAdListener, errorCode, errorMsg);
    }

    public void setAdJson(String adJsonData) {
        adAgent.setAdJson(adJsonData);
    }

    public void setCustomCallback(MtbCustomCallback callback) {
        customCallback = callback;
    }

    public void setDspAgent(DspAdConfig configDspAgent) {
        if (adAgent != null) {
            adAgent.setDspAgent(configDspAgent);
        }
    }

    public void setIsDfpIconShowAdLogo(boolean isDfpIconShowAdLogo) {
        this.isDfpIconShowAdLogo = isDfpIconShowAdLogo;
    }

    public void setIsNeedRenderNew(boolean isNeedRenderNew) {
        adAgent.setNeedRenderNew(isNeedRenderNew);
    }

    public void setLockText(View lockText) {
        this.lockText = lockText;
    }

    public void setLockTextAdVisible(boolean visible) {
        if (DEBUG) {
            Logger.debug("MtbBaseLayout", "setLockTextAdVisible() called with visible = [" + visible + "] mLockTitle = [" + lockTitle + "] mLockText = [" + lockText + "]");
        }
        // Cancels any pending auto-hide first, so only the latest show counts: shown at 0 s and
        // again at 4 s, the views hide at 14 s, not at 10 s.
        if (handler != null && hideLockTextRunnable != null) {
            handler.removeCallbacks(hideLockTextRunnable);
        }
        if (lockTitle != null) {
            lockTitle.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (lockText != null) {
            lockText.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (textChangeCallback != null) {
            textChangeCallback.visibleChange(visible);
        }
        // Only showing schedules a hide. The hide runnable calls back here with false, which
        // schedules nothing, so it does not loop.
        if (visible) {
            scheduleLockTextHide();
        }
    }

    public void setLockTitle(View lockTitle) {
        this.lockTitle = lockTitle;
    }

    public void setLogoType(int logoType) {
        this.logoType = logoType;
    }

    public void setMaxHeight(float maxHeight) {
        this.maxHeight = maxHeight;
    }

    public void setMtbPauseCallback(MtbPauseCallback pauseCallback) {
        this.pauseCallback = pauseCallback;
    }

    public void setMtbRelayoutCallback(MtbRelayoutCallback callback) {
        relayoutCallback = callback;
    }

    public void setMtbResumeCallback(MtbReturnCallback returnCallback) {
        this.returnCallback = returnCallback;
    }

    public void setRecentRenderFailed(boolean isRecentRenderFailed) {
        if (DEBUG) {
            Logger.debug("MtbBaseLayout", "setRecentRenderFailed isRecentRenderFailed：" + isRecentRenderFailed);
        }
        adAgent.setAlwaysRender(isRecentRenderFailed);
    }

    /**
     * @param abTestStrategy 策略类型
     */
    @Deprecated
    public void setUseABTestStrategy(String abTestStrategy) {
        // Only strategies listed in AdNetworkLists.abTestAllowedStrategies are kept; any other
        // value turns the test off and stores an empty strategy.
        if (AdNetworkLists.abTestAllowedStrategies.contains(abTestStrategy)) {
            this.useABTest = true;
            this.abTestStrategy = abTestStrategy;
        } else {
            this.useABTest = false;
            this.abTestStrategy = "";
        }
    }

    public void notifyLoadAdSuccess() {
        if (DEBUG) {
            Logger.debug("MtbBaseLayout", "notifyLoadAdSuccess() called");
        }

        // Unlike notifyLoadAdFailure, the null check for the listener is made here.
        if (loadAdListener != null) {
            loadAdListener.onAdLoaded();
        }
    }

    public void onRelayout() {
        if (DEBUG) {
            Logger.debug("MtbBaseLayout", "onRelayout");
        }
        // The callback fires once and is then cleared, so a later relayout needs a new
        // setMtbRelayoutCallback.
        if (relayoutCallback != null) {
            if (DEBUG) {
                Logger.debug("MtbBaseLayout", "onRelayout mtbRelayoutCallback != null");
            }
            relayoutCallback.onRelayout();
            relayoutCallback = null;
        }
    }

    public void notifyReturn(boolean hasReturn) {
        if (returnCallback != null) {
            returnCallback.onReturn(hasReturn);
        }
    }

    public void pause() {
        if (DEBUG) {
            Logger.debug("MtbBaseLayout", "pause(),mState:" + state);
        }
        // Already paused (5) means no callback and no impression log.
        if (state == 5) {
            return;
        }
        // A paused layout reports isRefreshing true until refreshWithCode or refreshNativePage
        // clears it.
        isRefreshing = true;
        if (pauseCallback != null) {
            pauseCallback.onPause();
        }
        //判断广告是否可见且已展示过
        Rect rect = new Rect();
        // An impression is logged on pause only if part of the layout is on screen, the layout
        // itself is VISIBLE, and recordShowTime has run since creation or the last destroy.
        boolean adVisible = getGlobalVisibleRect(rect);
        if (adVisible && getVisibility() == VISIBLE && lastShowTime > 0) {
            if (adAgent != null) {
                adAgent.logViewImpression3();
            }
        }
    }

    public void recordShowTime() {
        lastShowTime = System.currentTimeMillis();
    }

    public void refresh(AdRequestParams params) {
        refreshWithCode(0, params);
    }

    @Deprecated
    public void refresh() {
        refreshWithCode(0, null);
    }

    /**
     * feed_key and params go to the agent unchanged; both refresh overloads pass 0.
     */
    public void refreshWithCode(int feed_key, AdRequestParams params) {
        if (DEBUG) {
            Logger.debug("MtbBaseLayout", "MtbBaseLayout refresh mIsRefreshing isHotStart : " + isHotStart + ", mAdAgent : " + adAgent);
        }
        isRefreshing = false;
        if (adAgent != null) {
            adAgent.refresh2(feed_key, params);
        }
    }

    private void clear() {
        if (DEBUG) {
            Logger.debug("MtbBaseLayout", "clear() called with " + "");
        }
        lockText = null;
        lockTitle = null;
    }

    /**
     * Posts to the main looper whichever thread calls it; 10 * 1000 is the 10-second delay in
     * milliseconds.
     */
    private void scheduleLockTextHide() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }

        if (hideLockTextRunnable == null) {
            hideLockTextRunnable = new Runnable() {
                @Override
                public void run() {
                    setLockTextAdVisible(false);
                }
            };
        }
        handler.postDelayed(hideLockTextRunnable, 10 * 1000);
    }
}
