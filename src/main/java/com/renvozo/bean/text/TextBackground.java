/*
 * Text background material whose two ratio variants are resolved from server URLs to local paths.
 * initDownloadInfo rebuilds the inherited progress map and a weight count on each call. Colour
 * strings starting with # pass through unchanged, files that already exist need nothing, and each
 * missing file becomes a pending entry with weight 1. A custom background instead gets a white
 * colour value for both paths from the constructor.
 */
package com.renvozo.bean.text;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.renvozo.bean.textpic.TextPicRatio;
import com.renvozo.bean.textpic.base.TextRectInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 文字背景
 */
public class TextBackground extends TextRectInfo {

    /**
     * 自定义颜色背景 id
     */
    public static final long CUSTOM_BACKGROUND_ID = 0;

    /**
     * 是否为自定义背景颜色
     */
    private boolean mIsCustomBackground;

    /**
     * 来源于服务器的不同比例的背景的下载地址
     */
    @SerializedName("background_1_1_url")
    private String mBackgroundSquareUrl;
    @SerializedName("background_9_16_url")
    private String mBackgroundRectUrl;

    /**
     * 下载后得到的不同比例的背景的路径
     */
    private String mBackgroundSquarePath;
    private String mBackgroundRectPath;

    private int mDownloadWeightSum;

    public TextBackground(boolean isCustomBackground) {
        mIsCustomBackground = isCustomBackground;
        if (isCustomBackground) {
            mId = CUSTOM_BACKGROUND_ID;
            mBackgroundSquarePath = "#ffffff";
            mBackgroundRectPath = "#ffffff";
        }
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    protected float getUrlDownloadWeight(String url) {
        return 1;
    }

    /**
     * Returns null for empty input and the input itself for a # colour. Otherwise it returns the
     * save path derived from the URL, whether or not that file exists yet.
     */
    private String setDownloadUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        if (url.startsWith("#")) {
            return url;
        }

        String savePath = getDownloadFileName(url);
        File file = new File(savePath);
        if (!file.exists()) {
            setProgress(-1);
            if (mDownloadProgress == null) {
                mDownloadProgress = new HashMap<>();
            }
            // Comparing the map size before and after put counts each URL once. If the square and
            // rect variants share one missing URL, the map holds one entry and the sum becomes 1,
            // not 2.
            int l = mDownloadProgress.size();
            mDownloadProgress.put(url, 0);
            if (l < mDownloadProgress.size()) {
                mDownloadWeightSum++;
            }
        }

        return savePath;
    }

    public boolean isCustomBackground() {
        return mIsCustomBackground;
    }

    public String getBackgroundSquareUrl() {
        return mBackgroundSquareUrl;
    }

    public String getBackgroundSquarePath() {
        return mBackgroundSquarePath;
    }

    public void setBackgroundSquarePath(String backgroundSquarePath) {
        this.mBackgroundSquarePath = backgroundSquarePath;
    }

    public String getBackgroundRectUrl() {
        return mBackgroundRectUrl;
    }

    public String getBackgroundRectPath() {
        return mBackgroundRectPath;
    }

    public void setBackgroundRectPath(String backgroundRectPath) {
        this.mBackgroundRectPath = backgroundRectPath;
    }

    /**
     * Only RATIO_1_1 selects the square path; any other ratio, null included, gets the rect one.
     */
    public String getBackgroundPath(TextPicRatio ratio) {
        return ratio == TextPicRatio.RATIO_1_1 ? getBackgroundSquarePath() : getBackgroundRectPath();
    }

    @Override
    protected int getUrlDownloadWeightSum() {
        // Never returns 0: with nothing pending it reports 1.
        return mDownloadWeightSum == 0 ? 1 : mDownloadWeightSum;
    }

    @Override
    public void initDownloadInfo() {
        Map<String, Integer> progress = mDownloadProgress;
        if (progress != null) {
            progress.clear();
        }
        mDownloadWeightSum = 0;
        mBackgroundRectPath = setDownloadUrl(mBackgroundRectUrl);
        mBackgroundSquarePath = setDownloadUrl(mBackgroundSquareUrl);

        // The background is marked downloaded only when no URL was left pending, including the
        // case where the map was never created.
        setDownloaded(mDownloadProgress == null || mDownloadProgress.isEmpty());
    }
}
