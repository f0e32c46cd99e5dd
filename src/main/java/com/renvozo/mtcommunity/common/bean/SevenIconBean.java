/*
 * Holds one icon entry (an id, an icon string, a scheme string and a tip) with plain accessors and
 * a readable toString.
 */
package com.renvozo.mtcommunity.common.bean;

import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean;

/**
 * 七个icon实体类
 */
public class SevenIconBean extends BaseBean {

    private long id;
    private String icon;
    private String scheme;
    private String tip;

    public String getIcon() {
        return icon;
    }

    public long getId() {
        return id;
    }

    public String getScheme() {
        return scheme;
    }

    public String getTip() {
        return tip;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    @Override
    public String toString() {
        // Builds text such as SevenIconBean{id=3, icon='a', scheme='b', tip='c'}. A null string
        // field shows as the word null inside the quotes.
        return "SevenIconBean{" +
                "id=" + id +
                ", icon='" + icon + '\'' +
                ", scheme='" + scheme + '\'' +
                ", tip='" + tip + '\'' +
                '}';
    }
}
