/*
 * Places a tip overlay near a target view inside a container and reacts to show, hide and reset
 * events posted through the default EventBus. Each instance registers itself when constructed and
 * receives events on the main thread until unregister is called. A show request checks canShow,
 * then posts buildOverlay to the container. buildOverlay looks up the target and animation views
 * in tables by the subclass's module id, places the overlay using the anchor ratio and vertical
 * offset, and shows it. The tip content and module ids come from StatsCollector's current tips
 * bean, which all instances share.
 */
package tips;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Size;

import app.callback2.ResultListener;
import com.renvozo.tips.entity.MTTipsLocation;
import com.renvozo.tips.entity.MTTipsTable;
import counter.IntValueHolder;
import logging.Logger2;
import stats.StatsCollector;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public abstract class BaseTips {
    private TipsOverlay tipsOverlay;
    private View targetView;
    private View animView;
    private MTTipsLocation location;

    private boolean suppressed; // 提示是否需要暂时抑制

    /* 用户设置的偏移量 */
    protected float verticalOffset = 0;

    protected ViewGroup container;
    protected MTTipsTable[] tables;

    /*********************************************** abstract method ***********************************************/
    @Size(value = 2)
    protected abstract float[] getAnchorRatio();

    /**
     * Selects which table entry this tip uses; each subclass reads it from the current bean.
     */
    protected abstract long getModuleId();

    protected abstract boolean isOverlayEnabled();

    protected abstract boolean isAlignedLeft();

    protected abstract boolean isPersistent();

    @DrawableRes
    protected int getBackgroundRes() {
        return 0;
    }

    protected boolean shouldShow() {
        return true;
    }

    protected int getOffsetX() {
        return 0;
    }

    /************************** overlay **************************/

    private void reset() {
        // Drops the overlay and the views found earlier, so the next buildOverlay searches and
        // builds again; the cached location is kept.
        tipsOverlay = null;
        targetView = null;
        animView = null;
        suppressed = false;
    }

    /**
     * 显示蒙层
     */
    private void showOverlay() {
        setOverlayVisibility(View.VISIBLE);
    }

    private void restoreOverlay() {
        // Only shows an overlay that is not already showing. It first copies the animation view's
        // alpha, so the overlay starts at the same transparency.
        if (tipsOverlay != null && !tipsOverlay.isShowing()) {
            if (animView != null) {
                tipsOverlay.setAlpha(animView.getAlpha());
            }
            tipsOverlay.show();
        }
    }

    /**
     * 设置蒙层透明度
     *
     * @param alpha 透明度，取值范围[0，1]，数值越小，蒙层越透明
     */
    public void setOverlayAlpha(float alpha) {
        if (tipsOverlay == null) {
            return;
        }

        tipsOverlay.setAlpha(alpha);
    }

    /**
     * 设置蒙层位置的垂直偏移量
     */
    public void setVerticalOffset(float dy) {
        verticalOffset = dy;
    }

    /**
     * 设置动画动态进度
     */
    public void setOverlayProgress(float progress) {
        if (tipsOverlay == null) {
            return;
        }

        tipsOverlay.setProgress(progress);
    }

    /**
     * 蒙层可见性
     *
     * @param visibility View.VISIBLE: 显示，View.INVISIBLE: 不显示， View.GONE: 移除
     */
    public void setOverlayVisibility(int visibility) {
        if (tipsOverlay == null) {
            return;
        }

        tipsOverlay.setVisibility(visibility);
    }

    /**
     * dismiss if target Id has been flushed
     */
    public void onTargetChanged(@IdRes int id) {
        // Only the tip whose target has this id reacts; a tip with no target does nothing.
        if (targetView != null && targetView.getId() == id) {
            dismissIfNeeded();
        }
    }

    /**
     * dismiss module tips if need
     */
    private void dismissIfNeeded() {
        // Dismisses through StatsCollector when the bean's modular id is 13 or 1001, or whenever
        // the subclass is persistent; in every other case the tip stays.
        if (StatsCollector.getTipsBean() != null && StatsCollector.getTipsBean().getModularId() == 13) {
            StatsCollector.dismissTips();
        } else if (isPersistent()) {
            StatsCollector.dismissTips();
        } else if (StatsCollector.getTipsBean() != null && StatsCollector.getTipsBean().getModularId() == 1001) {
            StatsCollector.dismissTips();
        }
    }

    public void updateLocationInfo() {
        // Does nothing before an overlay exists or when the subclass disables the overlay;
        // otherwise it recomputes the location from the target's current position.
        if (tipsOverlay == null || !isOverlayEnabled()) {
            return;
        }

        tipsOverlay.updateLocation(getLocation());
    }

    /**********************************************  show tips **********************************************/

    /**
     * 渲染蒙层
     */
    private void showTips() {
        if (StatsCollector.getTipsBean() == null) {
            Logger2.log("MTTipsBean为空");
            return;
        }

        // Builds on a later UI-thread pass through the container's queue, not inline.
        container.post(this::buildOverlay);
    }

    /**
     * 找动画依赖的View和动画View
     */
    private void findViews() {
        // The lookup runs once; later calls keep the found views until reset clears them.
        if (targetView != null) {
            return;
        }

        // 没有获取到Tips内容字段，则先不进行Tips渲染
        if (StatsCollector.getTipsBean() == null) {
            return;
        }

        if (tables == null) {
            return;
        }

        long moduleId = getModuleId();

        int viewId = 0;
        int animViewId = 0;

        // The loop has no break, so when several tables share the module id, the last one wins.
        for (MTTipsTable mtTipsTable : tables) {
            if (mtTipsTable.getId() == moduleId) {
                viewId = mtTipsTable.getViewId();
                animViewId = mtTipsTable.getBindAnimViewId();
            }
        }

        // Both ids must be set. If either is zero, the views stay null and buildOverlay gives up.
        if (viewId != 0 && animViewId != 0) {
            targetView = container.findViewById(viewId);
            animView = container.findViewById(animViewId);
        }
    }

    private void updateLocation() {
        location = computeLocation(targetView);
    }

    protected MTTipsLocation computeLocation(View view) {
        if (view == null) {
            return null;
        }

        // Compound assignment truncates the float sum to int. Example: a view at window position
        // (100, 200), 80 wide and 40 high, with ratio {0.5, 0.3} and offset 10, gives (100 + 40,
        // 200 + 12 + 10) = (140, 222).
        int[] locationInWindow = new int[2];
        view.getLocationInWindow(locationInWindow);
        // 计算蒙层箭头在View上的位置
        locationInWindow[0] += view.getWidth() * getAnchorRatio()[0];
        // 加上用户外部设置的偏移量
        locationInWindow[1] += view.getHeight() * getAnchorRatio()[1] + verticalOffset;

        return new MTTipsLocation(locationInWindow[0], locationInWindow[1]);
    }

    public MTTipsLocation getLocation() {
        return computeLocation(targetView);
    }

    public void postDismissEvent() {
        // Posts value 2, which every registered tip, this one included, handles in onEvent by
        // hiding its overlay.
        EventBus.getDefault().post(new IntValueHolder(2));
    }

    /**
     * 搜索唤起动画所依赖的View
     */
    public void prepareLocation() {
        // Searches for the views now, but reads the location on a later UI-thread pass and caches
        // it for buildOverlay.
        findViews();

        container.post(this::updateLocation);
    }

    private void buildOverlay() {
        boolean isNewTips = false;

        // Only the first build searches for views and creates the overlay; later calls just show
        // the existing one again.
        if (tipsOverlay == null) {
            isNewTips = true;
            findViews();

            if (animView == null || targetView == null || StatsCollector.getTipsBean() == null) {
                return;
            }

            TipsOverlay.TipsOverlayBuilder builder = new TipsOverlay.TipsOverlayBuilder(container);
            // Uses the location cached by prepareLocation if there is one, and otherwise measures
            // the target now.
            tipsOverlay = builder.setLocation(location != null ? location : getLocation())
                    .setOffsetX(getOffsetX())
                    .setShouldShow(shouldShow())
                    .setBackgroundRes(getBackgroundRes())
                    .setAlignLeft(isAlignedLeft())
                    .build(StatsCollector.getTipsBean().getContent());
        }

        if (tipsOverlay != null) {
            // An animation view that implements ResultListener is handed this tip on every build
            // or reshow.
            if (animView != null && animView instanceof ResultListener) {
                ((ResultListener) animView).onResult(this);
            }
            // A new overlay goes through restoreOverlay, which shows it with the animation view's
            // alpha; an existing overlay only has its visibility set to VISIBLE.
            if (isNewTips) {
                restoreOverlay();
            }else {
                showOverlay();
            }
        }
    }

    /**
     * EventBus Callback Method
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(IntValueHolder valueHolder) {
        // Value 2 hides the overlay with GONE, 1 shows it when canShow allows, and 3 hides it and
        // resets; other values are ignored.
        switch (valueHolder.getValue()) {
            case 2:
                // 隐藏Tips
                if (tipsOverlay == null) {
                    return;
                }

                setOverlayVisibility(View.GONE);
                break;
            case 1:
                // 显示Tips
                if (canShow()) {
                    showTips();
                }
                break;
            // Reset removes the overlay, drops its reference and clears suppression, so the
            // next show builds a new overlay.
            case 3:
                // 重置Tips状态
                setOverlayVisibility(View.GONE);
                reset();
                break;
            default:
                break;
        }
    }

    public boolean isTargetId(@IdRes int id) {
        return targetView != null && targetView.getId() == id;
    }

    public boolean canShow() {
        // Only the constructor sets suppression, and only reset and resetAndShow clear it, so a
        // suppressed tip waits for one of those.
        return !suppressed && StatsCollector.hasTips();
    }

    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    public void showOrNotify() {
        // When showing is not allowed, a hide event goes to all registered tips instead.
        if (canShow()) {
            showTips();
        } else {
            postDismissEvent();
        }
    }

    public void resetAndShow() {
        suppressed = false;
        showOrNotify();
    }

    BaseTips(@NonNull ViewGroup container, MTTipsTable[] tables) {
        this(container, tables, false);
    }

    /**
     * Subclasses built with suppressed set to true, such as CategoryTips and ModularTips, stay
     * hidden until resetAndShow or a reset event.
     */
    BaseTips(@NonNull ViewGroup container, MTTipsTable[] tables, boolean suppressed){
        this.container = container;
        this.tables = tables;
        this.suppressed = suppressed;

        // 初始化EventBus
        EventBus.getDefault().register(this);
    }
}
