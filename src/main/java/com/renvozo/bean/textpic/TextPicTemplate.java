/*
 * Holds a picture-with-text template whose fields Gson fills from JSON keys, with one Data entry
 * per aspect ratio describing background, foreground and decoration images plus text, time and
 * default text blocks. getData picks the entry for a ratio. initDownloadInfo walks every entry and
 * its text blocks and turns each image url into a local path. Each missing file is registered once
 * in the shared progress map and download list with weight 5, and the gathered weight is then
 * passed to the font step. The built-in constructor skips JSON and builds two placeholder entries
 * instead.
 */
package com.renvozo.bean.textpic;

import android.graphics.Color;
import android.text.Layout;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.renvozo.bean.text.TextBaseTemplate;
import com.renvozo.bean.textpic.base.TextRectInfo;
import com.renvozo.bean.textpic.base.DecorationSource;
import com.renvozo.framework.R;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 花字模板：每个比例（1:1、9:16）对应一个 Data，
 * Data 中包含背景图、前景图、点元背景以及文字块、时间块、默认文字块的配置。
 */

public class TextPicTemplate extends TextBaseTemplate {
    /**
     * getDefaultText returns this whenever the id equals BUILT_IN_TEMPLATE_ID, whatever the JSON
     * gave.
     */
    public static final String BUILT_IN_DEFAULT_TEXT = "轻触即可输入";
    //自定义文字的内建id
    public static final long BUILT_IN_TEMPLATE_ID = 0;
    //字体风格的掩码，1：加粗，2：斜体，4：下划线
    public static final int TEXT_STYLE_BOLD_OR_ITALIC_MASK = 0x3;
    public static final int TEXT_STYLE_UNDERLINE_MASK = 0x4;
    /**
     * Holds one entry per ratio; getData and initDownloadInfo both walk it, and getData needs it
     * to be non-null.
     */
    @SerializedName("data")
    private List<Data> mDataList;
    @SerializedName("default_text")
    private String mDefaultText;
    @SerializedName("text_color")
    private String mTextColor;
    @SerializedName("text_style")
    private int mTextStyle;
    /**
     * Has no JSON key, so only the constructor sets it.
     */
    private boolean mIsBuiltIn;

    /**
     * Only the built-in branch sets anything here: id 0, selected, white text and a fixed-size
     * list with a 1:1 and a 9:16 entry.
     */
    public TextPicTemplate(boolean isBuiltIn) {
        mIsBuiltIn = isBuiltIn;
        if (isBuiltIn) {
            mId = BUILT_IN_TEMPLATE_ID;
            setSelected(true);
            mTextColor = "#ffffff";
            mDataList = Arrays.asList(
                    newDefaultDateInstance("1:1"),
                    newDefaultDateInstance("9:16"));
        }
    }

    /**
     * The background path holds a drawable resource id written as a decimal string, not a file
     * path. 1:1 gets 7 blocks and any other ratio gets 13, each horizontal, alignment 0, x 0, y =
     * i * 150, max 9 characters, size 108 and no color. So the last 1:1 block sits at y 900 and
     * the last 9:16 block at y 1800.
     */
    private static Data newDefaultDateInstance(String ratio) {
        final Data data = new Data();
        data.mRatio = ratio;
        data.mBackgroundPath = String.valueOf(R.drawable.meitu_text_pic_design_default_template_bg);
        ArrayList<TextBlock> textBlocks = new ArrayList<>();
        int blockCount = "1:1".equals(ratio) ? 7 : 13;
        for (int i = 0; i < blockCount; i++) {
            textBlocks.add(new TextBlock(true, 0, 0, i * 150, 9, 108, null));
        }
        data.mTextBlocks = textBlocks;
        return data;
    }

    /**
     * Parses "a,b,c,d" into four ints. Empty input or a part count other than four gives all
     * zeros. A bad part stops parsing but keeps earlier values: "1, 2,3,4" fails on " 2" because
     * Integer.valueOf does not trim spaces, giving [1,0,0,0].
     */
    private static int[] splitBoundString(String bounds) {
        int[] ints = new int[4];
        if (!TextUtils.isEmpty(bounds)) {
            String[] split = bounds.split(",");
            try {
                if (split.length == ints.length) {
                    for (int i = 0; i < split.length; i++) {
                        ints[i] = Integer.valueOf(split[i]);
                    }
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return ints;
    }

    /**
     * Returns the first entry whose ratio matches, or null if none does. Data.getRatio maps every
     * string other than "1:1" to 9:16, so an entry with an unknown ratio matches RATIO_9_16.
     */
    @Nullable
    public Data getData(TextPicRatio ratio) {
        for (int i = 0; i < mDataList.size(); i++) {
            if (mDataList.get(i).getRatio() == ratio) {
                return mDataList.get(i);
            }
        }
        return null;
    }

    /**
     * The built-in id takes precedence over any mDefaultText, and a missing mDefaultText becomes
     * an empty string.
     */
    public String getDefaultText() {
        if (mId == BUILT_IN_TEMPLATE_ID) {
            return BUILT_IN_DEFAULT_TEXT;
        }
        return mDefaultText == null ? "" : mDefaultText;
    }

    @Override
    public ArrayList<TextRectInfo.DownloadInfo> getDownloadUrls() {
        return mDownloadInfos;
    }

    /**
     * Any parse failure, including a null or malformed string, gives black.
     */
    public int getTextColor() {
        try {
            return Color.parseColor(mTextColor);
        } catch (Exception e) {
            return Color.BLACK;
        }
    }

    /**
     * Read the bits with the two mask constants above.
     */
    public int getTextStyle() {
        return mTextStyle;
    }

    /**
     * Looks up the weight registered for this url; a url that is not in the list counts as 1.
     */
    @Override
    protected float getUrlDownloadWeight(String url) {
        for (TextRectInfo.DownloadInfo downloadInfo : mDownloadInfos) {
            if (TextUtils.equals(downloadInfo.url, url)) {
                return downloadInfo.weight;
            }
        }
        return 1;
    }

    @Override
    protected int getUrlDownloadWeightSum() {
        return mDownloadWeightSum == 0 ? 1 : mDownloadWeightSum;
    }

    @Override
    public void initDownloadInfo() {
        super.initDownloadInfo();
        /*
         * 同一url只记录一次下载信息
         */
        boolean isNeedDown = false;
        // Grows by 5 for each url added to the progress map for the first time.
        int leftWeight = 0;
        if (mDataList != null && !mDataList.isEmpty()) {
            for (Data data : mDataList) {
                /*
                 * 解析前景or背景图
                 */
                if (!TextUtils.isEmpty(data.mBackgroundUrl)) {
                    // A value starting with "#" is treated as a color, copied as-is into the path
                    // and never downloaded.
                    if (data.mBackgroundUrl.startsWith("#")) {
                        data.mBackgroundPath = data.mBackgroundUrl;
                    } else {
                        data.mBackgroundPath = getDownloadFileName(data.mBackgroundUrl);
                        if (!new File(data.mBackgroundPath).exists()) {
                            // The map grows only when put adds a new key. If 1:1 and 9:16 share
                            // one missing background, only one DownloadInfo is added and
                            // leftWeight rises by 5 just once.
                            int size = mDownloadProgress.size();
                            mDownloadProgress.put(data.mBackgroundUrl, 0);
                            if (size < mDownloadProgress.size()) {
                                leftWeight += 5;
                                mDownloadInfos.add(new TextRectInfo.DownloadInfo(data.mBackgroundPath, data.mBackgroundUrl, 5));
                            }
                            isNeedDown = true;
                        }
                    }


                }
                if (!TextUtils.isEmpty(data.mForegroundUrl)) {
                    if (data.mForegroundUrl.startsWith("#")) {
                        data.mForegroundPath = data.mForegroundUrl;
                    } else {
                        data.mForegroundPath = getDownloadFileName(data.mForegroundUrl);
                        if (!new File(data.mForegroundPath).exists()) {
                            int size = mDownloadProgress.size();
                            mDownloadProgress.put(data.mForegroundUrl, 0);
                            if (size < mDownloadProgress.size()) {
                                leftWeight += 5;
                                mDownloadInfos.add(new TextRectInfo.DownloadInfo(data.mForegroundPath, data.mForegroundUrl, 5));
                            }
                            isNeedDown = true;
                        }
                    }
                }
                /*
                 * 解析点元背景图
                 */
                if (!TextUtils.isEmpty(data.mDecoration9PatchUrl)) {
                    if (data.mDecoration9PatchUrl.startsWith("#")) {
                        data.mDecoration9PatchPath = data.mDecoration9PatchUrl;
                    } else {
                        data.mDecoration9PatchPath = getDownloadFileName(data.mDecoration9PatchUrl, "9.png");
                        if (!new File(data.mDecoration9PatchPath).exists()) {
                            int size = mDownloadProgress.size();
                            mDownloadProgress.put(data.mDecoration9PatchUrl, 0);
                            if (size < mDownloadProgress.size()) {
                                leftWeight += 5;
                                mDownloadInfos.add(new TextRectInfo.DownloadInfo(data.mDecoration9PatchPath, data.mDecoration9PatchUrl, 5));
                            }
                            isNeedDown = true;
                        }
                    }
                }
                // Each text block's own decoration follows the same "#", path and once-per-url
                // rules as the entry-level images.
                if (data.getTextBlocks() != null) {
                    for (TextBlock textBlock : data.getTextBlocks()) {
                        if (!TextUtils.isEmpty(textBlock.mDecoration9PatchUrl)) {
                            if (textBlock.mDecoration9PatchUrl.startsWith("#")) {
                                textBlock.mDecoration9PatchPath = textBlock.mDecoration9PatchUrl;
                            } else {
                                textBlock.mDecoration9PatchPath = getDownloadFileName(textBlock.mDecoration9PatchUrl, "9.png");
                                if (!new File(textBlock.mDecoration9PatchPath).exists()) {
                                    int size = mDownloadProgress.size();
                                    mDownloadProgress.put(textBlock.mDecoration9PatchUrl, 0);
                                    if (size < mDownloadProgress.size()) {
                                        leftWeight += 5;
                                        mDownloadInfos.add(new TextRectInfo.DownloadInfo(textBlock.mDecoration9PatchPath, textBlock.mDecoration9PatchUrl, 5));
                                    }
                                    isNeedDown = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Runs after all image urls are registered, handing over whether any image is pending and
        // their summed weight.
        initFontDownloadInfoAtLast(isNeedDown, leftWeight);
    }

    @Override
    public boolean isBuiltIn() {
        return mIsBuiltIn;
    }

    @Override
    public int getType() {
        // This subclass always reports type 1.
        return 1;
    }

    @Override
    public boolean isVideo() {
        return false;
    }

    /**
     * Placement and style of a time label inside one ratio entry, read from JSON.
     */
    public static class TimeBlock implements Serializable {

        @SerializedName("horizontal")
        private boolean mHorizontal;
        @SerializedName("alignment")
        private int mAlignment;
        @SerializedName("text_size")
        private int mTextSize;
        @SerializedName("x")
        private int mX;
        @SerializedName("y")
        private int mY;

        @SerializedName("x_extra")
        private int mXExtra;
        @SerializedName("y_extra")
        private int mYExtra;

        @SerializedName("text_color")
        private String mTextColor;
        @SerializedName("format")
        private String mFormat;
        @SerializedName("rotation")
        private float mRotation;

        @SerializedName("text_style")
        private int mTextStyle;

        public String getFormat() {
            return mFormat;
        }

        public float getRotation() {
            return mRotation;
        }

        //0表示水平-垂直居中，1表示上，2表示下
        public Layout.Alignment getTextAlignment() {
            Layout.Alignment alignment;
            if (mAlignment == 0) {
                alignment = Layout.Alignment.ALIGN_CENTER;
            } else if (mAlignment == 1) {
                alignment = Layout.Alignment.ALIGN_NORMAL;
            } else {
                alignment = Layout.Alignment.ALIGN_OPPOSITE;
            }
            return alignment;
        }

        /**
         * An empty or unparsable color gives transparent here, not the black used at template
         * level.
         */
        public int getTextColor() {
            if (TextUtils.isEmpty(mTextColor)) {
                return Color.TRANSPARENT;
            }
            try {
                return Color.parseColor(mTextColor);
            } catch (Exception e) {
                return Color.TRANSPARENT;
            }
        }

        public int getTextSize() {
            return mTextSize;
        }

        public int getTextStyle() {
            return mTextStyle;
        }

        /**
         * The final position is the base plus its extra offset; for example x 100 with x_extra -20
         * gives 80.
         */
        public int getX() {
            return mX + mXExtra;
        }

        public int getY() {
            return mY + mYExtra;
        }

        public boolean isHorizontal() {
            return mHorizontal;
        }

    }

    /**
     * One editable text area in a ratio entry, placed relative to the entry and optionally framed
     * by a decoration image.
     */
    public static class TextBlock implements Serializable {
        private static final long serialVersionUID = 8427056072988344124L;
        @SerializedName("horizontal")
        private boolean mHorizontal;
        @SerializedName("alignment")
        private int mAlignment;
        @SerializedName("relative_x")
        private int mRelativeX;
        @SerializedName("relative_y")
        private int mRelativeY;
        @SerializedName("relative_x_extra")
        private int mRelativeXExtra;
        @SerializedName("relative_y_extra")
        private int mRelativeYExtra;
        @SerializedName("text_size")
        private float mTextSize;
        @SerializedName("max_count")
        private int mTextMaxCount;
        @SerializedName("decoration_9_patch_url")
        private String mDecoration9PatchUrl;
        /**
         * Has no JSON key; initDownloadInfo fills it from the url or from a "#" color value.
         */
        private String mDecoration9PatchPath;
        @SerializedName("decoration_padding")
        private String mDecorationPadding;

        @SerializedName("text_color")
        private String mTextColor;
        /**
         * Stays -1 for blocks made by the constructor here, since that constructor never sets a
         * style.
         */
        @SerializedName("text_style")
        private int mTextStyle = -1;

        /**
         * Used only by newDefaultDateInstance; the extras, decoration and style keep their
         * defaults.
         */
        private TextBlock(boolean horizontal, int alignment, int relativeX, int relativeY, int textMaxCount, float textSize, String textColor) {
            mHorizontal = horizontal;
            mAlignment = alignment;
            mRelativeX = relativeX;
            mRelativeY = relativeY;
            mTextMaxCount = textMaxCount;
            mTextSize = textSize;
            mTextColor = textColor;
        }

        public String getDecoration9PatchPath() {
            return mDecoration9PatchPath;
        }

        /**
         * Re-parsed on every call; gives four zeros when no padding is set.
         */
        public int[] getDecorationPadding() {
            return splitBoundString(mDecorationPadding);
        }

        public int getRelativeX() {
            return mRelativeX + mRelativeXExtra;
        }

        public int getRelativeY() {
            return mRelativeY + mRelativeYExtra;
        }

        /**
         * A block with max count 0 ignores mAlignment. The built-in blocks have 9, so their
         * alignment of 0 gives ALIGN_CENTER.
         */
        public Layout.Alignment getTextAlignment() {
            //未设置最大字数时使用默认对齐
            if (mTextMaxCount == 0) {
                return Layout.Alignment.ALIGN_NORMAL;
            }
            Layout.Alignment alignment;
            if (mAlignment == 0) {
                alignment = Layout.Alignment.ALIGN_CENTER;
            } else if (mAlignment == 1) {
                alignment = Layout.Alignment.ALIGN_NORMAL;
            } else {
                alignment = Layout.Alignment.ALIGN_OPPOSITE;
            }
            return alignment;
        }

        /**
         * Unlike the template color, an empty or unparsable value gives transparent.
         */
        public int getTextColor() {
            if (TextUtils.isEmpty(mTextColor)) {
                return Color.TRANSPARENT;
            }
            try {
                return Color.parseColor(mTextColor);
            } catch (Exception e) {
                return Color.TRANSPARENT;
            }
        }

        public int getTextMaxCount() {
            return mTextMaxCount;
        }

        public float getTextSize() {
            return mTextSize;
        }

        public int getTextStyle() {
            return mTextStyle;
        }

        public boolean isHorizontal() {
            return mHorizontal;
        }

    }

    /**
     * Layout settings for the default text area of a ratio entry.
     */
    public static class DefaultTextBlock implements Serializable {
        private static final long serialVersionUID = -1724773468792578435L;
        @SerializedName("line_spacing_multiplier")
        private float mLineSpacingMultiplier;
        @SerializedName("horizontal")
        private boolean mHorizontal;
        @SerializedName("text_size")
        private int mTextSize;
        @SerializedName("margin")
        private String mMargin;

        /**
         * A missing or zero multiplier is treated as 1.
         */
        public float getLineSpacingMultiplier() {
            return mLineSpacingMultiplier == 0 ? 1 : mLineSpacingMultiplier;
        }

        /**
         * Parsed into four ints by splitBoundString, giving zeros when the margin is missing or
         * malformed.
         */
        public int[] getMargin() {
            return splitBoundString(mMargin);
        }

        public int getTextSize() {
            return mTextSize;
        }

        public boolean isHorizontal() {
            return mHorizontal;
        }

    }

    /**
     * One ratio's layout. The url fields come from JSON, and the path fields are filled by
     * initDownloadInfo or by the built-in factory.
     */
    public static class Data implements DecorationSource, Serializable {
        private static final long serialVersionUID = 2923109801712758410L;
        //模板比例
        @SerializedName("ratio")
        private String mRatio;
        //背景图url
        @SerializedName("background_url")
        private String mBackgroundUrl;
        //前景图url
        @SerializedName("foreground_url")
        private String mForegroundUrl;
        //点元框的边距
        @SerializedName("decoration_padding")
        private String mDecorationPadding;
        /**
         * Url of the entry-level decoration image; a value starting with "#" is treated as a
         * color.
         */
        @SerializedName("decoration_9_patch_url")
        private String mDecoration9PatchUrl;
        //默认文字块配置
        @SerializedName("text_default_block")
        private DefaultTextBlock mTextDefaultBlock;
        @SerializedName("time_blocks")
        private List<TimeBlock> mTimeBlocks;
        @SerializedName("text_blocks")
        private List<TextBlock> mTextBlocks;


        //背景图本地路径
        private String mBackgroundPath;
        //前景图本地路径
        private String mForegroundPath;
        //点元背景图本地路径
        private String mDecoration9PatchPath;

        /**
         * The built-in factory uses this no-argument constructor and then sets the fields
         * directly.
         */
        public Data() {
        }

        public String getBackgroundPath() {
            return mBackgroundPath;
        }

        @Override
        public String getDecoration9PatchPath() {
            return mDecoration9PatchPath;
        }


        @Override
        public int[] getDecorationPadding() {
            return splitBoundString(mDecorationPadding);
        }

        public String getForegroundPath() {
            return mForegroundPath;
        }

        /**
         * Only the exact string "1:1" gives RATIO_1_1; null and any other value give RATIO_9_16.
         */
        public TextPicRatio getRatio() {
            if ("1:1".equals(mRatio)) {
                return TextPicRatio.RATIO_1_1;
            } else {
                return TextPicRatio.RATIO_9_16;
            }
        }

        public List<TextBlock> getTextBlocks() {
            return mTextBlocks;
        }

        public DefaultTextBlock getTextDefaultBlock() {
            return mTextDefaultBlock;
        }


        public List<TimeBlock> getTimeBlocks() {
            return mTimeBlocks;
        }

        /**
         * Adds up the max counts of all text blocks; a null or empty list gives 0. The built-in
         * 1:1 entry gives 7 × 9 = 63, and the 9:16 entry gives 13 × 9 = 117.
         */
        public int getTotalMaxCount() {
            if (mTextBlocks == null || mTextBlocks.size() == 0) {
                return 0;
            }
            int count = 0;
            for (int i = 0; i < mTextBlocks.size(); i++) {
                count += mTextBlocks.get(i).getTextMaxCount();
            }
            return count;
        }

    }

}
