/*
 * Holds everything one element's build needs: the rendering layout, the container views are added
 * to, ad data, request, load params, callback and the element itself. Values are set through the
 * nested Builder and read through getters only, since the constructor is private and there are no
 * setters. The LRU type cannot be set directly; build() derives it from the load params.
 */
package com.renvozo.business.ads.meitu.ui.generator.builder;

import android.view.ViewGroup;

import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.bean.AdDataBean;
import com.renvozo.business.ads.core.view.MtbBaseLayout;
import com.renvozo.business.ads.meitu.KitRequest;

import callback.BackgroundCallback;

/**
 * 控件构建的参数
 */
public class BuilderArgs {
    // 用于加载广告并且进行渲染的容器
    private MtbBaseLayout layout;

    // 用于add view 的容器
    private ViewGroup container;

    // 广告数据
    private AdDataBean adData;

    // Kit 广告请求参数
    private KitRequest kitRequest;

    // 广告加载的参数
    private SyncLoadParams loadParams;

    // 广告回调接口
    private BackgroundCallback callback;

    // 当前构建的elementsBean
    private AdDataBean.ElementsBean element;

    // LRU类型
    private String lruType;

    public AdDataBean getAdData() {
        return adData;
    }

    public SyncLoadParams getLoadParams() {
        return loadParams;
    }

    public BackgroundCallback getCallback() {
        return callback;
    }

    public AdDataBean.ElementsBean getElement() {
        return element;
    }

    public KitRequest getKitRequest() {
        return kitRequest;
    }

    /**
     * Key passed by the image builders to cache checks and image loads; it is fixed when build()
     * runs, not read from the load params later.
     */
    public String getLruType() {
        return lruType;
    }

    public MtbBaseLayout getLayout() {
        return layout;
    }

    public ViewGroup getContainer() {
        return container;
    }

    /**
     * Private so that instances come only from Builder.build(), which leaves fields unchanged
     * after construction.
     */
    private BuilderArgs() {
    }

    /**
     * Builder 构建 BuilderArgs
     */
    public static class Builder {
        private MtbBaseLayout layout;

        private ViewGroup container;

        private AdDataBean adData;

        private KitRequest kitRequest;

        private SyncLoadParams loadParams;

        private BackgroundCallback callback;

        private AdDataBean.ElementsBean element;

        /**
         * Copies the current references into a new BuilderArgs; a field never set stays null, and
         * calling build() again returns a separate object holding the same references.
         */
        public BuilderArgs build() {
            BuilderArgs args = new BuilderArgs();
            args.container = container;
            args.loadParams = loadParams;
            args.kitRequest = kitRequest;
            args.element = element;
            args.layout = layout;
            args.adData = adData;
            args.callback = callback;
            // Example: with no load params set, lruType becomes "default"; otherwise it is
            // whatever the load params report, which may itself be null.
            args.lruType = loadParams != null ? loadParams.getLruType() : "default";
            return args;
        }

        /**
         * Each setter returns this so calls can be chained; setting the same field twice keeps the
         * last value.
         */
        public Builder setAdData(AdDataBean adData) {
            this.adData = adData;
            return this;
        }

        public Builder setLoadParams(SyncLoadParams loadParams) {
            this.loadParams = loadParams;
            return this;
        }

        public Builder setCallback(BackgroundCallback callback) {
            this.callback = callback;
            return this;
        }

        public Builder setElement(AdDataBean.ElementsBean element) {
            this.element = element;
            return this;
        }

        public Builder setKitRequest(KitRequest kitRequest) {
            this.kitRequest = kitRequest;
            return this;
        }

        public Builder setLayout(MtbBaseLayout layout) {
            this.layout = layout;
            return this;
        }

        public Builder setContainer(ViewGroup container) {
            this.container = container;
            return this;
        }

    }
}
