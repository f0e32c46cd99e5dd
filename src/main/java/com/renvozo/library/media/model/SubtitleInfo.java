/*
 * Describes one subtitle overlay: an image file with its plist file, when it appears and for how
 * long, and how it is drawn (flip, colour, size, centre, rotation, scale, visibility, alpha and in
 * and out animations). An instance starts from the four-argument constructor, which sets the file
 * paths and timing, and every other property keeps its initializer until a setter changes it. Int
 * and float layout values start at UNSET_VALUE (-1), while scale, alpha and visibility start at 1,
 * 1 and true. writeToParcel and the Parcel constructor share one fixed field order, and CREATOR
 * links them for the framework.
 */
package com.renvozo.library.media.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 字幕信息
 */

public class SubtitleInfo implements Parcelable {

    /**
     * Public so callers can compare getter results with it; the float fields hold it as -1.0f.
     */
    public static final int UNSET_VALUE = -1;

    private String mTextFile;
    private String mPlistFile;
    private long mStartPos;
    private long mDuration;

    /**
     * Flip, colour, size, centre, rotation and both animation types start at -1, which a reader of
     * the getters can check against UNSET_VALUE.
     */
    private int mFlipFlag = UNSET_VALUE;
    private int mTextColor = UNSET_VALUE;
    private int mTextWidth = UNSET_VALUE;
    private int mTextHeight = UNSET_VALUE;

    private float mCenterX = UNSET_VALUE;
    private float mCenterY = UNSET_VALUE;
    private float mRotateAngle = UNSET_VALUE;
    /**
     * Scale factors start at 1 rather than UNSET_VALUE, so an untouched instance reports a factor
     * of 1 on both axes.
     */
    private float mScaleX = 1;
    private float mScaleY = 1;
    private boolean mVisible = true;
    private boolean mTextUseColor = false;
    private boolean mTextAlphaPremultiplied = false;
    private int mInAnimationType = UNSET_VALUE;
    private int mOutAnimationType = UNSET_VALUE;
    private float mAlpha = 1;

    /**
     * These four timings start at 0 rather than UNSET_VALUE and change only together, through
     * setAnimationParam.
     */
    private int mInAnimationStartTime;
    private int mInAnimationDuration;
    private int mOutAnimationStartTime;
    private int mOutAnimationDuration;
    private String mTextEffectMaterialPath;

    /**
     * 构造方法
     *
     * @param textFile  字幕图片路径
     * @param plistFile 字幕图片对应plist文件路径
     * @param startPos  字幕出现时的开始时间
     * @param duration  字幕出现的时长
     */
    public SubtitleInfo(String textFile, String plistFile, long startPos, long duration) {
        // There is no constructor without arguments, so every instance built in code starts with a
        // text file, plist file, start position and duration. The plist file has no setter and is
        // set only here or from a parcel.
        mTextFile = textFile;
        mPlistFile = plistFile;
        mStartPos = startPos;
        mDuration = duration;
    }

    public String getTextFile() {
        return mTextFile;
    }

    public String getPlistFile() {
        return mPlistFile;
    }

    public long getStartPos() {
        return mStartPos;
    }

    public long getDuration() {
        return mDuration;
    }

    public int getFlipFlag() {
        return mFlipFlag;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public int getTextWidth() {
        return mTextWidth;
    }

    public int getTextHeight() {
        return mTextHeight;
    }

    public float getCenterX() {
        return mCenterX;
    }

    public float getCenterY() {
        return mCenterY;
    }

    public float getRotateAngle() {
        return mRotateAngle;
    }

    public float getScaleX() {
        return mScaleX;
    }

    public float getScaleY() {
        return mScaleY;
    }

    public boolean getVisible() {
        return mVisible;
    }

    public boolean getTextUseColor() {
        return mTextUseColor;
    }

    public boolean getTextAlphaPremultiplied() {
        return mTextAlphaPremultiplied;
    }

    public int getOutAnimationStartTime() {
        return mOutAnimationStartTime;
    }

    public int getOutAnimationDuration() {
        return mOutAnimationDuration;
    }

    public int getInAnimationStartTime() {
        return mInAnimationStartTime;
    }

    public int getInAnimationDuration() {
        return mInAnimationDuration;
    }

    public int getInAnimationType() {
        return mInAnimationType;
    }

    public String getTextEffectMaterialPath() {
        return mTextEffectMaterialPath;
    }

    public int getOutAnimationType() {
        return mOutAnimationType;
    }

    public float getAlpha() {
        return mAlpha;
    }

    public void setStartPos(long startPos) {
        mStartPos = startPos;
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    public void setFlipFlag(int flipFlag) {
        mFlipFlag = flipFlag;
    }

    public void setTextColor(int textColor) {
        mTextColor = textColor;
    }

    /**
     * Width and height are set as a pair; passing UNSET_VALUE for both returns them to the unset
     * state.
     */
    public void setTextWidthAndHeight(int width, int height) {
        mTextWidth = width;
        mTextHeight = height;
    }


    public void setCenter(float x, float y) {
        mCenterX = x;
        mCenterY = y;
    }

    /**
     * Uniform scaling delegates to the two-axis form, so setScale(2) sets both factors to 2.
     */
    public void setScale(float scale) {
        setScale(scale, scale);
    }

    public void setScale(float scaleX, float scaleY) {
        mScaleX = scaleX;
        mScaleY = scaleY;
    }

    public void setRotateAngle(float angle) {
        mRotateAngle = angle;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public void setTextFile(String textFile) {
        mTextFile = textFile;
    }

    public void setTextAlphaPremultiplied(boolean use) {
        mTextAlphaPremultiplied = use;
    }

    public void setTextUseColor(boolean use) {
        mTextUseColor = use;
    }

    /**
     * The show arguments fill the in-animation fields and the hide arguments fill the
     * out-animation fields, all seven at once; the material path is stored as given, null
     * included.
     */
    public void setAnimationParam(int showAnimationType,
                                  int showAnimationStartTime,
                                  int showAnimationDuration,
                                  int hideAnimationType,
                                  int hideAnimationStartTime,
                                  int hideAnimationDuration,
                                  String animationMatetialPath
    ) {
        mInAnimationType = showAnimationType;
        mInAnimationStartTime = showAnimationStartTime;
        mInAnimationDuration = showAnimationDuration;

        mOutAnimationType = hideAnimationType;
        mOutAnimationStartTime = hideAnimationStartTime;
        mOutAnimationDuration = hideAnimationDuration;
        mTextEffectMaterialPath = animationMatetialPath;
    }

    public void setAlpha(float alpha) {
        mAlpha = alpha;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The parcel layout is this exact sequence: strings, longs, ints, floats, flag bytes, the
     * animation ints and the material path string. The Parcel constructor reads it back in the
     * same order, so a field added to one method but not the other misaligns every later read.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null and readString returns it as null, so an unset path round-trips
        // unchanged.
        dest.writeString(this.mTextFile);
        dest.writeString(this.mPlistFile);
        dest.writeLong(this.mStartPos);
        dest.writeLong(this.mDuration);
        dest.writeInt(this.mFlipFlag);
        dest.writeInt(this.mTextColor);
        dest.writeInt(this.mTextWidth);
        dest.writeInt(this.mTextHeight);
        dest.writeFloat(this.mCenterX);
        dest.writeFloat(this.mCenterY);
        dest.writeFloat(this.mRotateAngle);
        dest.writeFloat(this.mScaleX);
        dest.writeFloat(this.mScaleY);
        // Each flag is one byte, 1 for true and 0 for false; any non-zero byte reads back as true.
        dest.writeByte(this.mVisible ? (byte) 1 : (byte) 0);
        dest.writeByte(this.mTextUseColor ? (byte) 1 : (byte) 0);
        dest.writeByte(this.mTextAlphaPremultiplied ? (byte) 1 : (byte) 0);
        // Both animation types come before the start times and durations, so the reader must also
        // read the two types first.
        dest.writeInt(this.mInAnimationType);
        dest.writeInt(this.mOutAnimationType);
        dest.writeInt(this.mInAnimationStartTime);
        dest.writeInt(this.mInAnimationDuration);
        dest.writeInt(this.mOutAnimationStartTime);
        dest.writeInt(this.mOutAnimationDuration);
        dest.writeString(this.mTextEffectMaterialPath);
    }

    protected SubtitleInfo(Parcel in) {
        this.mTextFile = in.readString();
        this.mPlistFile = in.readString();
        this.mStartPos = in.readLong();
        this.mDuration = in.readLong();
        this.mFlipFlag = in.readInt();
        this.mTextColor = in.readInt();
        this.mTextWidth = in.readInt();
        this.mTextHeight = in.readInt();
        this.mCenterX = in.readFloat();
        this.mCenterY = in.readFloat();
        this.mRotateAngle = in.readFloat();
        this.mScaleX = in.readFloat();
        this.mScaleY = in.readFloat();
        this.mVisible = in.readByte() != 0;
        this.mTextUseColor = in.readByte() != 0;
        this.mTextAlphaPremultiplied = in.readByte() != 0;
        this.mInAnimationType = in.readInt();
        this.mOutAnimationType = in.readInt();
        this.mInAnimationStartTime = in.readInt();
        this.mInAnimationDuration = in.readInt();
        this.mOutAnimationStartTime = in.readInt();
        this.mOutAnimationDuration = in.readInt();
        this.mTextEffectMaterialPath = in.readString();
    }

    /**
     * Lets the framework rebuild SubtitleInfo objects through the protected constructor and
     * allocate typed arrays of a requested size.
     */
    public static final Creator<SubtitleInfo> CREATOR = new Creator<SubtitleInfo>() {
        @Override
        public SubtitleInfo createFromParcel(Parcel source) {
            return new SubtitleInfo(source);
        }

        @Override
        public SubtitleInfo[] newArray(int size) {
            return new SubtitleInfo[size];
        }
    };
}
