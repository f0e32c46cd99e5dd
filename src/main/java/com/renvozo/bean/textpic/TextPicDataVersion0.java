/*
 * Describes the legacy, unversioned text picture record as Gson reads it, with ratio, template,
 * text colour and background held as objects rather than as ids and strings.
 * TextPicData.convertVersion0ToVersion1 deserializes JSON into this class and reads only text,
 * path, text scale, ratio, template, text colour and background from it; position, the block
 * colour flag and topic content are not read there.
 */
package com.renvozo.bean.textpic;

import com.google.gson.annotations.SerializedName;
import com.renvozo.bean.text.TextBackground;

import java.io.Serializable;

public class TextPicDataVersion0 implements Serializable {
    /**
     * A fixed id keeps Java serialization from deriving one from the class members, so compatible
     * edits to the class do not break previously serialized instances.
     */
    private static final long serialVersionUID = -7669342343305596347L;
    @SerializedName("text")
    private final        String           mText;
    @SerializedName("path")
    private              String           mPath;
    @SerializedName("text_scale")
    private final        float            mTextScale;
    /**
     * The converter reads this only to tell RATIO_1_1 apart from every other value.
     */
    @SerializedName("ratio")
    private final        TextPicRatio     mRatio;
    @SerializedName("template")
    private final        TextPicTemplate  mTemplate;
    @SerializedName("text_color")
    private final        TextPicColor     mTextColor;
    @SerializedName("background")
    private final        TextBackground   mBackground;
    @SerializedName("text_position")
    private final        int[]            mTextPosition;
    @SerializedName("use_block_text_color")
    private final        boolean          mUseBlockTextColorIfExists;
    /**
     * Set only through setTopicContent; the constructor leaves it null.
     */
    private              String mTopicContent;

    public TextPicDataVersion0(String text, String path, float textScale, int[] textPosition, TextPicRatio ratio,
            TextPicTemplate template, TextPicColor textColor, TextBackground background, boolean useBlockTextColorIfExists) {
        mText = text;
        mPath = path;
        mTextScale = textScale;
        mRatio = ratio;
        mTemplate = template;
        mTextColor = textColor;
        mBackground = background;
        mTextPosition = textPosition;
        mUseBlockTextColorIfExists = useBlockTextColorIfExists;
    }

    public TextBackground getBackground() {
        return mBackground;
    }

    public String getPath() {
        return mPath;
    }

    public TextPicRatio getRatio() {
        return mRatio;
    }

    public TextPicTemplate getTemplate() {
        return mTemplate;
    }

    public String getText() {
        return mText;
    }

    public TextPicColor getTextColor() {
        return mTextColor;
    }

    public int[] getTextPosition() {
        return mTextPosition;
    }

    public float getTextScale() {
        return mTextScale;
    }

    public String getTopicContent() {
        return mTopicContent;
    }

    public boolean isUseBlockTextColorIfExists() {
        return mUseBlockTextColorIfExists;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public void setTopicContent(String topic) {
        mTopicContent = topic;
    }
}
