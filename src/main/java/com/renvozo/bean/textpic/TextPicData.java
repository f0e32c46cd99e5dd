/*
 * Holds the settings of one text picture (text, scale, position, ratio string, template, colour,
 * font, background, paths and topic) and moves them between JSON, a Parcel and an effects JSON
 * string. parseJsonObject reads the integer "version": a missing or zero version goes through
 * TextPicDataVersion0 and is mapped field by field, and any other value is filled directly by Gson
 * from the @SerializedName keys. toEffectsWrapperJson serializes the same keys minus the local
 * paths and version. writeToParcel and the Parcel constructor mirror each other field for field.
 * The font name has no @SerializedName and is the only field left out of equals and hashCode.
 */
package com.renvozo.bean.textpic;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.renvozo.bean.text.TextBackground;
import com.renvozo.webview.utils.GsonHelper;

import java.util.Arrays;
import java.util.Objects;

import org.json.JSONObject;

import json.JsonUtils;

public class TextPicData implements Parcelable {
    /**
     * Has no setter, so it changes only when Gson or the Parcel constructor fills it; objects
     * built with the public constructor keep 1, which includes converted legacy data.
     */
    @SerializedName("version")
    private           int    version = 1;
    @SerializedName("text")
    private final     String mText;
    @SerializedName("text_scale")
    private final     float  mTextScale;
    @SerializedName("template_id")
    private final long   mTemplateId;
    @SerializedName("text_color")
    private final     String mTextColor;
    @SerializedName("font_id")
    private final long   mFontId;
    @SerializedName("background_id")
    private final long   mBackgroundId;
    @SerializedName("ratio")
    private final     String mRatio;
    /**
     * The legacy conversion always passes {0, 0} here; the array is stored and returned without
     * copying, so the constructor's caller and every getter caller share it.
     */
    @SerializedName("text_position")
    private final     int[]  mTextPosition;


    /**
     * Set instead of a background id when the legacy background was custom; it is stripped from
     * the effects JSON together with path.
     */
    @SerializedName("custom_background_path")
    private final String mCustomBackgroundPath;
    @SerializedName("path")
    private       String mPath;
    @SerializedName("topic")
    private       String mTopic;
    /**
     * Can be changed through setFontName and travels through the Parcel, but two objects that
     * differ only here still compare equal.
     */
    private String mFontName;

    /**
     * Stores the position array and every string as given, without copying or null checks; version
     * stays at its initial value 1 and topic starts null.
     */
    public TextPicData(String text, String path, float textScale, int[] textPosition,
            String ratio, long templateId, String textColor,
            long fontId, long backgroundId, String customBackgroundPath, String fontName) {
        mText = text;
        mPath = path;
        mTextScale = textScale;
        mRatio = ratio;
        mTemplateId = templateId;
        mTextColor = textColor;
        mFontId = fontId;
        mBackgroundId = backgroundId;
        mTextPosition = textPosition;
        mCustomBackgroundPath = customBackgroundPath;
        mFontName = fontName;
    }

    /**
     * A custom background yields customBackgroundPath with backgroundId 0, any other non-null
     * background yields its id with a null path, and a missing background leaves both unset; the
     * colour becomes "#" plus its hex, so hex "FF0000" gives "#FF0000".
     */
    private static TextPicData convertVersion0ToVersion1(JSONObject json) {
        TextPicDataVersion0 oldTextPicData = JsonUtils.getGson().fromJson(json.toString(), TextPicDataVersion0.class);
        String textColor = null;
        TextBackground background = oldTextPicData.getBackground();
        String customBackgroundPath = null;
        long backgroundId = 0;
        if (background != null) {
            if (oldTextPicData.getBackground().isCustomBackground()) {
                customBackgroundPath = oldTextPicData.getBackground().getBackgroundRectPath();
            } else {
                backgroundId = oldTextPicData.getBackground().getId();
            }
        }
        if (oldTextPicData.getTextColor() != null) {
            textColor = "#" + oldTextPicData.getTextColor().getColorHex();
        }
        String ratio = null;
        // Only RATIO_1_1 maps to "1:1"; RATIO_9_16 and a missing ratio both become "9:16".
        if (oldTextPicData.getRatio() == TextPicRatio.RATIO_1_1) {
            ratio = "1:1";
        } else {
            ratio = "9:16";
        }
        long templateId = 0;
        if (oldTextPicData.getTemplate() != null) {
            templateId = oldTextPicData.getTemplate().getId();
        }
        // The old text position is not carried over and is replaced by {0, 0}; font id 0, no font
        // name and no topic are set.
        TextPicData textPicData = new TextPicData(
                oldTextPicData.getText(),
                oldTextPicData.getPath(),
                oldTextPicData.getTextScale(),
                new int[]{0, 0},
                ratio,
                templateId,
                textColor,
                0,
                backgroundId,
                customBackgroundPath,
                null);
        return textPicData;
    }

    public static TextPicData parseJsonObject(JSONObject json) {
        // optInt returns 0 when the key is absent, when its value is 0 and when it cannot be read
        // as a number, so all such inputs take the legacy path.
        int version = json.optInt("version", 0);
        if (version == 0) {
            // Data without a "version" field uses the old format
            return convertVersion0ToVersion1(json);
        } else {
            // Any non-zero version, including values above 1, is parsed with the current field
            // layout, filling fields from the JSON keys rather than through the public
            // constructor.
            return JsonUtils.getGson().fromJson(json.toString(), TextPicData.class);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {return true;}
        if (!(o instanceof TextPicData)) {return false;}

        TextPicData that = (TextPicData) o;

        if (version != that.version) {return false;}
        // Float.compare treats NaN as equal to itself and -0.0f as different from 0.0f, unlike ==.
        if (Float.compare(that.mTextScale, mTextScale) != 0) {return false;}
        if (mTemplateId != that.mTemplateId) {return false;}
        if (mFontId != that.mFontId) {return false;}
        if (mBackgroundId != that.mBackgroundId) {return false;}
        if (!Objects.equals(mText, that.mText)) {return false;}
        if (!Objects.equals(mTextColor, that.mTextColor)) {return false;}
        if (!Objects.equals(mRatio, that.mRatio)) {return false;}
        // Compares the position contents, so two distinct {0, 0} arrays match.
        if (!Arrays.equals(mTextPosition, that.mTextPosition)) {return false;}
        if (!Objects.equals(mCustomBackgroundPath, that.mCustomBackgroundPath)) {return false;}
        if (!Objects.equals(mPath, that.mPath)) {return false;}
        return Objects.equals(mTopic, that.mTopic);

    }

    public long getBackgroundId() {
        return mBackgroundId;
    }

    public String getCustomBackgroundPath() {
        return mCustomBackgroundPath;
    }

    public long getFontId() {
        return mFontId;
    }

    public String getFontName() {
        return mFontName;
    }

    public String getPath() {
        return mPath;
    }

    /**
     * Converts the stored string on every call: "1:1" gives RATIO_1_1 and any other string gives
     * RATIO_9_16.
     */
    public TextPicRatio getRatio() {
        return TextPicRatio.getRatio(mRatio);
    }

    public long getTemplateId() {
        return mTemplateId;
    }

    public String getText() {
        return mText;
    }

    public String getTextColor() {
        return mTextColor;
    }

    public int[] getTextPosition() {
        return mTextPosition;
    }

    public float getTextScale() {
        return mTextScale;
    }

    public String getTopic() {
        return mTopic;
    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals with the usual 31 multiplier, so equal objects hash
        // alike.
        int result = version;
        result = 31 * result + (mText != null ? mText.hashCode() : 0);
        // -0.0f compares equal to +0.0f here, so both hash to 0; any other scale contributes its
        // raw bits.
        result = 31 * result + (mTextScale != +0.0f ? Float.floatToIntBits(mTextScale) : 0);
        result = 31 * result + (int) (mTemplateId ^ (mTemplateId >>> 32));
        result = 31 * result + (mTextColor != null ? mTextColor.hashCode() : 0);
        result = 31 * result + (int) (mFontId ^ (mFontId >>> 32));
        result = 31 * result + (int) (mBackgroundId ^ (mBackgroundId >>> 32));
        result = 31 * result + (mRatio != null ? mRatio.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(mTextPosition);
        result = 31 * result + (mCustomBackgroundPath != null ? mCustomBackgroundPath.hashCode() : 0);
        result = 31 * result + (mPath != null ? mPath.hashCode() : 0);
        result = 31 * result + (mTopic != null ? mTopic.hashCode() : 0);
        return result;
    }

    public void setFontName(String fontName) {
        mFontName = fontName;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public void setTopic(String topic) {
        mTopic = topic;
    }

    public String toEffectsWrapperJson() {
        // The cast relies on Gson producing an object tree for this class, which it does for a
        // type with fields.
        JsonObject jsonObject = (JsonObject) GsonHelper.getInstance().toJsonTree(this);
        // The local file paths and the version number are removed so only the visual settings
        // remain.
        jsonObject.remove("path");
        jsonObject.remove("custom_background_path");
        jsonObject.remove("version");
        // The result has the shape {"formula_info":{"text_pic":[{...}]}}, with this object as the
        // single array element.
        String effectsWrapperJson = "{\"formula_info\":{\"text_pic\":[" + jsonObject.toString() + "]}}";
        return effectsWrapperJson;
    }

    @Override
    public String toString() {
        return "TextPicData{" +
                "version=" + version +
                ", mText='" + mText + '\'' +
                ", mTextScale=" + mTextScale +
                ", mTemplateId=" + mTemplateId +
                ", mTextColor='" + mTextColor + '\'' +
                ", mFontId=" + mFontId +
                ", mBackgroundId=" + mBackgroundId +
                ", mRatio='" + mRatio + '\'' +
                ", mTextPosition=" + Arrays.toString(mTextPosition) +
                ", mCustomBackgroundPath='" + mCustomBackgroundPath + '\'' +
                ", mPath='" + mPath + '\'' +
                ", mTopic='" + mTopic + '\'' +
                ", mFontName='" + mFontName + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in TextPicData(Parcel) exactly; a new field
        // has to go in at the same position in both.
        dest.writeInt(this.version);
        dest.writeString(this.mText);
        dest.writeFloat(this.mTextScale);
        dest.writeLong(this.mTemplateId);
        dest.writeString(this.mTextColor);
        dest.writeLong(this.mFontId);
        dest.writeLong(this.mBackgroundId);
        dest.writeString(this.mRatio);
        dest.writeIntArray(this.mTextPosition);
        dest.writeString(this.mCustomBackgroundPath);
        dest.writeString(this.mPath);
        dest.writeString(this.mTopic);
        dest.writeString(this.mFontName);
    }

    protected TextPicData(Parcel in) {
        this.version = in.readInt();
        this.mText = in.readString();
        this.mTextScale = in.readFloat();
        this.mTemplateId = in.readLong();
        this.mTextColor = in.readString();
        this.mFontId = in.readLong();
        this.mBackgroundId = in.readLong();
        this.mRatio = in.readString();
        // createIntArray gives back null for a null position written by writeIntArray.
        this.mTextPosition = in.createIntArray();
        this.mCustomBackgroundPath = in.readString();
        this.mPath = in.readString();
        this.mTopic = in.readString();
        this.mFontName = in.readString();
    }

    /**
     * Used by Android to rebuild single instances and typed arrays from a Parcel.
     */
    public static final Creator<TextPicData> CREATOR = new Creator<TextPicData>() {
        @Override
        public TextPicData createFromParcel(Parcel source) {
            return new TextPicData(source);
        }

        @Override
        public TextPicData[] newArray(int size) {
            return new TextPicData[size];
        }
    };
}
