/*
 * Data holder for one tip: its id, display text, total number of times to show it, and a place
 * code. @Keep stops code shrinking from renaming its field and accessor names.
 */
package com.renvozo.meitupic.community.bean;

import androidx.annotation.Keep;

@Keep
public class TipsBean {

    /**
     * These are the place codes for show_place. Only 1, 2, 4 and 6 are defined here, so any other
     * value matches none of them.
     */
    public static final int SHOW_PLACE_HOME_COMMUNITY_ICON = 1; //首页的社区入口
    public static final int SHOW_PLACE_PUBLISH_ICON = 2; //发布入口

    public static final int SHOW_PLACE_COMMUNITY_PUBLISH_ICON = 4; //社区发布图标
    public static final int SHOW_PLACE_HOME_SEARCH = 6; //主页搜索提示
    /**
     * The id is a long while the count and the place are ints, so all four have separate setters.
     */
    private long tips_id;                   //tips id
    private String content;             //	显示的内容
    private int show_times;             //	显示总次数
    private int show_place;             //	显示位置


    public String getContent() {
        return content;
    }

    public int getShow_place() {
        return show_place;
    }

    public int getShow_times() {
        return show_times;
    }

    public long getTips_id() {
        return tips_id;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setShow_place(int show_place) {
        this.show_place = show_place;
    }

    public void setShow_times(int show_times) {
        this.show_times = show_times;
    }

    public void setTips_id(long tips_id) {
        this.tips_id = tips_id;
    }

    @Override
    public String toString() {
        // All four fields appear in declaration order. The content is quoted so that empty or
        // blank text stays visible in logs.
        return "TipsBean{" +
                "tips_id=" + tips_id +
                ", content='" + content + '\'' +
                ", show_times=" + show_times +
                ", show_place=" + show_place +
                '}';
    }
}
