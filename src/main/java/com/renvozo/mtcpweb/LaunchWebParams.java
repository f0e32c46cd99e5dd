/*
 * Immutable, Serializable set of options for opening a web page, so it can travel as an Intent
 * extra or a Bundle argument, as WebLauncher and WebOnlineFragment do. Instances come only from
 * Builder, whose defaults are showMenu, checkUrl and enableTopBar true, fullScreen false, and
 * transData and advertiseWebModel null.
 */
package com.renvozo.mtcpweb;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.mtcpweb.entity.AdvertiseWebModel;

import java.io.Serializable;

/**
 * 启动web页面的参数，包含url、标题、是否显示自带菜单等
 */
public class LaunchWebParams implements Serializable {
    /**
     * The only field kept private behind a getter. For serialization to succeed it must be null or
     * hold a Serializable object.
     */
    private final AdvertiseWebModel advertiseWebModel;

    public final String url;
    public final String title;
    public final boolean showMenu;
    public final boolean fullScreen;
    public final boolean checkUrl;
    public final boolean enableTopBar;
    public final String transData;

    public AdvertiseWebModel getAdvertiseWebModel() {
        return advertiseWebModel;
    }

    /**
     * Parameter order differs from field order (checkUrl, transData and enableTopBar come before
     * fullScreen), so create() has to pass values in exactly this order.
     */
    private LaunchWebParams(String url, String title, boolean showMenu, boolean checkUrl, String transData, boolean enableTopBar, boolean fullScreen, AdvertiseWebModel advertiseWebModel) {
        this.url = url;
        this.title = title;
        this.showMenu = showMenu;
        this.checkUrl = checkUrl;
        this.transData = transData;
        this.enableTopBar = enableTopBar;
        this.fullScreen = fullScreen;
        this.advertiseWebModel = advertiseWebModel;
    }

    public static class Builder {
        private String url;
        private String title;
        private boolean showMenu = true;

        private AdvertiseWebModel advertiseWebModel;

        private boolean checkUrl = true;

        private String transData = null;

        private boolean enableTopBar = true;

        private boolean fullScreen = false;

        /**
         * url and title are the only required values; each setter returns the same builder for
         * chaining.
         */
        public Builder(@NonNull String url, @NonNull String title) {
            this.url = url;
            this.title = title;
        }

        /**
         * Copies the builder's current values into a new instance, so the builder can be changed
         * and reused afterwards without affecting it.
         */
        public LaunchWebParams create() {
            return new LaunchWebParams(url, title, showMenu, checkUrl, transData, enableTopBar, fullScreen, advertiseWebModel);
        }

        public Builder setAdvertiseWebModel(AdvertiseWebModel advertiseWebModel) {
            this.advertiseWebModel = advertiseWebModel;
            return this;
        }

        public Builder setCheckUrl(boolean checkUrl) {
            this.checkUrl = checkUrl;
            return this;
        }

        public Builder setShowMenu(boolean showMenu) {
            this.showMenu = showMenu;
            return this;
        }

        public Builder setTopBar(boolean enableTopBar) {
            this.enableTopBar = enableTopBar;
            return this;
        }

        public Builder setTransData(@Nullable String transData) {
            this.transData = transData;
            return this;
        }

        public Builder setFullScreen(boolean fullScreen) {
            this.fullScreen = fullScreen;
            return this;
        }
    }
}
