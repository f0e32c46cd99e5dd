package com.renvozo.business.ads.meitu.ui.generator.builder;

import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.bean.AdDataBean;
import com.renvozo.business.ads.meitu.KitRequest;
import com.renvozo.business.ads.meitu.ui.widget.EntranceAdViewTouchListener;

import ads.analytics.AdAnalytics;
import layout.AdLayoutParams;
import logging.Logger2;

/**
 * 控件构建类
 */
public abstract class BaseBuilder<V extends View> {
    /**
     * Each builder keeps its own debug flag; all of them read the shared LogUtils setting.
     */
    private static final boolean DEBUG = Logger2.DEBUG;

    /**
     * 构建View 模板方法，包括以下步骤
     * 1. 校验构建参数 {@link #validateArgs(BuilderArgs)}
     * 2. 创建 View {@link #createView(BuilderArgs)}
     * 3. 做布局 {@link #addView(View, BuilderArgs)}
     * 4. 填充数据 {@link #initData(View, BuilderArgs)}
     * 5. 初始化View的响应Action {@link #initActions(View, BuilderArgs)}
     *
     * @param args 构建的参数
     *
     * @return 是否构建成功
     */
    public boolean build(BuilderArgs args) {
        if (DEBUG) {
            Logger2.d("BaseBuilder", "build() called with: args = [" + args + "]");
        }
        // When validation fails nothing is created or added, so the container stays untouched and
        // the caller sees false.
        if (!validateArgs(args)) {
            // 参数非法 返回 false
            return false;
        }
        // The order matters: the view is added to the container before initData runs, and actions
        // come last so the touch listener wraps a view that is already filled and positioned.
        V view = createView(args);
        addView(view, args);
        initData(view, args);
        initActions(view, args);
        return true;
    }

    /**
     * 校验构建参数
     *
     * @param args 构建的参数
     *
     * @return 校验结果 true 合法 false 非法
     */
    protected boolean validateArgs(BuilderArgs args) {
        return true;
    }

    /**
     * 创建view 供子类继承
     */
    protected abstract V createView(BuilderArgs args);

    /**
     * 给View填充数据 供子类继承
     *
     * @param view 待填充数据的View
     * @param args 构建的参数
     */
    protected abstract void initData(V view, BuilderArgs args);

    /**
     * 给View添加响应Action，如果子类有特殊需求，可以实现此方法。
     *
     * @param view 待添加响应Action 的view
     * @param args 构建参数
     */
    protected void initActions(V view, BuilderArgs args) {
        // The element must be non-null here; it is dereferenced without a check.
        AdDataBean.ElementsBean elementsBean = args.getElement();
        // 如果配置 link_instructions 为空，则不触发跳转
        if (TextUtils.isEmpty(elementsBean.link_instructions)) {
            return;
        }
        // 如果配置 link_instructions 存在，则执行跳转
        EntranceAdViewTouchListener entranceAdViewTouchListener =
                new EntranceAdViewTouchListener(view, args.getAdData(), args.getKitRequest(), elementsBean,
                        args.getLoadParams());
        // The container must implement OnAdClickListener, otherwise this cast throws
        // ClassCastException.
        entranceAdViewTouchListener.setOnAdClickListener(
                (EntranceAdViewTouchListener.OnAdClickListener) args.getContainer());
        // This replaces any touch listener set on the view earlier.
        view.setOnTouchListener(entranceAdViewTouchListener);
    }

    /**
     * 资源加载失败时上报。
     *
     * @param kitRequest   广告请求参数
     * @param adDataBean   广告数据
     * @param loadParams   广告加载参数
     */
    protected void reportBrokenResources(KitRequest kitRequest, AdDataBean adDataBean,
                                         SyncLoadParams loadParams) {
        if (DEBUG) {
            Logger2.d("BaseBuilder",
                    "reportBrokenResources() called with: kitRequest = [" + kitRequest + "], adDataBean = [" +
                            adDataBean + "]");
        }
        // Every broken resource is reported with the same failure code. kitRequest and adDataBean
        // are used only in the debug log.
        AdAnalytics.logAdFailed2(loadParams, 41003);
    }

    /**
     * 添加到父布局 并做布局
     *
     * @param view 待添加的View
     * @param args 构建参数
     */
    protected void addView(V view, BuilderArgs args) {
        FrameLayout.LayoutParams layoutParams = getLayoutParams(args.getAdData(), args.getElement());
        args.getContainer().addView(view, layoutParams);
    }

    /**
     * 根据AdDataBean 获取 FrameLayout.LayoutParams
     *
     * @param adDataBean     广告数据
     * @param elementsBean   广告元素
     */
    protected FrameLayout.LayoutParams getLayoutParams(AdDataBean adDataBean,
                                                       AdDataBean.ElementsBean elementsBean) {
        AdLayoutParams adLayoutParams = AdLayoutParams.parse(elementsBean.position);
        int height = adLayoutParams.getHeight();
        int width = adLayoutParams.getWidth();
        int x = adLayoutParams.getX();
        int y = adLayoutParams.getY();
        if (DEBUG) {
            Logger2.d("BaseBuilder",
                    "getLayoutParams() called with: x = [" + x + "], y = [" + y + "], w = [" + width + "], h = [" +
                            height + "]");
        }
        // Placement is absolute inside a FrameLayout, with x and y as left and top margins. For
        // example, position x=20, y=40, w=100, h=50 gives a 100x50 view offset by (20, 40).
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
        layoutParams.setMargins(x, y, 0, 0);
        return layoutParams;
    }
}
