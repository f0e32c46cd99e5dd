/*
 * A text-video template read from JSON that always reports itself as video, not built in, and of
 * template type. initDownloadInfo resolves the background. A value starting with "#" is kept as
 * is. Any other URL maps to a local file, and if that file is missing the URL is queued in
 * mDownloadProgress and mDownloadInfos with weight 5 before the font step runs. The weight lookups
 * below then feed TextRectInfo's weighted progress sum.
 */
package com.renvozo.bean.textvideo;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.renvozo.bean.text.TextBaseTemplate;
import com.renvozo.bean.textpic.base.TextRectInfo;

import java.io.File;
import java.util.List;

/**
 * 文字视频模板
 */
public class TextVideoTemplate extends TextBaseTemplate {

    @SerializedName("effect_type_id")
    private int mEffectTypeId;
    @SerializedName("background_url")
    private String mBackgroundUrl;
    private String mBackgroundPath;

    @SerializedName("text_colors")
    private List<String> mTextColor;

    @Override
    public boolean isVideo() {
        return true;
    }

    public String getBackgroundPath() {
        return mBackgroundPath;
    }

    public String getBackgroundUrl() {
        return mBackgroundUrl;
    }

    public int getEffectTypeId() {
        return mEffectTypeId;
    }

    public List<String> getTextColor(){
        return mTextColor;
    }

    @Override
    public boolean isBuiltIn() {
        return false;
    }

    @Override
    public int getType() {
        return TYPE_TEMPLATE;
    }

    @Override
    public void initDownloadInfo() {
        // The parent step runs before the background is examined. mDownloadProgress must be
        // non-null by the time size() is called below.
        super.initDownloadInfo();
        boolean needInitFont = false;
        int backgroundWeight = 0;
        if (!TextUtils.isEmpty(mBackgroundUrl)) {
            // A leading "#" marks a color value, so it is stored as the path and nothing is
            // downloaded.
            if (mBackgroundUrl.startsWith("#")) {
                mBackgroundPath = mBackgroundUrl;
            } else {
                mBackgroundPath = getDownloadFileName(mBackgroundUrl);
                if (!new File(mBackgroundPath).exists()) {
                    // put grows the map only for a new key. With 2 entries and a new URL the size
                    // becomes 3, and a DownloadInfo of weight 5 is added. If the URL was already
                    // present the size stays 2, no second DownloadInfo is queued, and
                    // backgroundWeight stays 0.
                    int previousCount = mDownloadProgress.size();
                    mDownloadProgress.put(mBackgroundUrl, 0);
                    //去除队列中重复的url
                    if (previousCount < mDownloadProgress.size()) {
                        backgroundWeight = 5;
                        mDownloadInfos.add(new TextRectInfo.DownloadInfo(mBackgroundPath, mBackgroundUrl, backgroundWeight));
                    }
                    // Set whenever the background file is missing, even when its URL was already
                    // queued.
                    needInitFont = true;
                }
            }
        }
        // Receives false and 0 when the background is empty, a color, or already on disk.
        initFontDownloadInfoAtLast(needInitFont, backgroundWeight);
    }

    @Override
    protected float getUrlDownloadWeight(String url) {
        // The first DownloadInfo with a matching URL wins. A URL with no entry counts with weight
        // 1.
        for (TextRectInfo.DownloadInfo downloadInfo : mDownloadInfos) {
            if (TextUtils.equals(downloadInfo.url, url)) {
                return downloadInfo.weight;
            }
        }
        return 1;
    }

    @Override
    protected int getUrlDownloadWeightSum() {
        // A sum of 0 is replaced by 1, so the division in addTotalDownloadProgress never divides
        // by zero.
        return mDownloadWeightSum == 0 ? 1 : mDownloadWeightSum;
    }
}
