package com.renvozo.app.text.pic.bean;

import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean;

/**
 * The effects of a text video that a feed shows, fetched to make "the same": its template,
 * background, text and music.
 */
public class TextVideoSameEffectBean extends BaseBean {
    private String feed_id;
    private String media_id;
    private long template_id;
    private long background_id;
    private String content;
    private long music_id;
    private int music_volume;

    public String getFeedId() {
        return feed_id;
    }

    public String getMediaId() {
        return media_id;
    }

    public long getTemplateId() {
        return template_id;
    }

    public long getBackgroundId() {
        return background_id;
    }

    public String getContent() {
        return content;
    }

    public long getMusicId() {
        return music_id;
    }

    public int getMusicVolume() {
        return music_volume;
    }
}
