/*
 * Holds the chosen picture and video templates and prefers the picture whenever one is set. The
 * only constructor sets just the picture; video has no setter and is bound through its serialized
 * name.
 */
package com.renvozo.bean.text;

import com.google.gson.annotations.SerializedName;
import com.renvozo.bean.textpic.TextPicTemplate;
import com.renvozo.bean.textpic.base.TextRectInfo;
import com.renvozo.bean.textvideo.TextVideoTemplate;

/**
 * 用于封装已选中的图片和视频模板信息。
 */
public class TextDesignItem {
    /**
     * 图片模板信息
     */
    @SerializedName("picture")
    private TextPicTemplate picture;

    /**
     * 视频模板信息
     */
    @SerializedName("video")
    private TextVideoTemplate video;

    public TextDesignItem(TextPicTemplate picture) {
        this.picture = picture;
    }

    public long getTemplateId() {
        TextRectInfo template = picture;
        // Throws NullPointerException when both templates are null.
        return (template == null ? video : template).getId();
    }

    public TextPicTemplate getPicture() {
        return picture;
    }

    public TextBaseTemplate getTemplate() {
        // The picture wins when both are set; the result is null when neither is.
        return picture == null ? video : picture;
    }

    public TextVideoTemplate getVideo() {
        return video;
    }

    public boolean isPictureBuiltIn() {
        return picture != null && picture.isBuiltIn();
    }

    /**
     * 是否为空
     *
     * @return true:当前选中的图片和视频都不存在，或者只有视频。false：当前选中了图片。
     */
    public boolean isEmpty() {
        // Both branches require picture to be null, so this is true exactly when no picture is
        // set, whatever video holds.
        return (picture == null && video == null) || isVideoOnly();
    }

    /**
     * 是否只有视频
     *
     * @return true:当前选中的是视频模板。false:不是视频模板。
     */
    public boolean isVideoOnly() {
        return picture == null && video != null;
    }
}
