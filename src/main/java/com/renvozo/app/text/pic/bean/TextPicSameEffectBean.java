package com.renvozo.app.text.pic.bean;

import com.renvozo.bean.textpic.TextPicData;
import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean;

/**
 * The text picture that a feed shows, fetched to make "the same".
 */
public class TextPicSameEffectBean extends BaseBean {
    private String feed_id;
    private String media_id;
    private TextPicData data;

    public String getFeedId() {
        return feed_id;
    }

    public String getMediaId() {
        return media_id;
    }

    public TextPicData getData() {
        return data;
    }
}
