/*
 * Plain holder for an editor's uid, screen name and avatar URL, filled either through the
 * three-argument constructor or through the no-argument constructor plus setters.
 */
package com.renvozo.mtcommunity.common;

import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean;

public class EditorBean extends BaseBean {
    private long uid;

    private String screen_name;

    private String avatar_url;

    /**
     * Copies the three values as given, with no null or range checks, so a null name or URL is
     * stored unchanged.
     */
    public EditorBean(long uid, String screen_name, String avatar_url) {
        this.uid = uid;
        this.screen_name = screen_name;
        this.avatar_url = avatar_url;
    }

    public EditorBean() {
    }

    public String getAvatar_url() {
        return avatar_url;
    }

    public String getScreen_name() {
        return screen_name;
    }

    public long getUid() {
        return uid;
    }

    public void setAvatar_url(String avatar_url) {
        this.avatar_url = avatar_url;
    }

    public void setScreen_name(String screen_name) {
        this.screen_name = screen_name;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }


}
