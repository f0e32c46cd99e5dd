/*
 * Abstract base for text templates that adds font lookup and a download list to the inherited
 * progress state. Subclasses reset the list and map with initDownloadInfo, queue their own files
 * with weights out of 100, and finish with initFontDownloadInfoAtLast. That last step searches the
 * font directory and, if the font is missing, queues it with the weight left over.
 */
package com.renvozo.bean.text;

import android.text.TextUtils;
import android.webkit.URLUtil;

import androidx.collection.ArrayMap;

import com.google.gson.annotations.SerializedName;
import com.renvozo.bean.textpic.base.TextRectInfo;
import com.renvozo.meitupic.meltenor.core.fonts.entity.FontEntity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

public abstract class TextBaseTemplate extends TextRectInfo {

    protected int mDownloadWeightSum;

    /**
     * 专用素材的下载地址
     */
    protected ArrayList<DownloadInfo> mDownloadInfos;

    /**
     * 是否为内置素材
     */
    public abstract boolean isBuiltIn();

    /**
     * 是否为视频
     */
    public abstract boolean isVideo();

    /**
     * 字体本地保存名称
     */
    @SerializedName("font_name")
    private String mFontName;

    /**
     * 字体下载地址
     */
    @SerializedName("font_url")
    private String mFontUrl;

    /**
     * 字体下载本地保存地址
     */
    private String mFontPath;

    /**
     * 当前Fragment是否处于隐藏状态
     */
    public boolean mFragmentIsHidden = false;

    /**
     * 获得字体名通过字体下载地址，并判断该字体是否存在，存在则返回地址
     *
     * @param fontUrl 字体下载地址
     */
    public static String getFontPathByUrl(String fontUrl) {
        if (TextUtils.isEmpty(fontUrl)) {
            return null;
        }
        // Takes the file name guessed from the URL and replaces every ".zip" in it with .ttf, .otf
        // and .ttc in turn, returning the first path that exists. For example, "abc.zip" yields
        // FONT_SAVE_DIR + "abc.ttf" when that file is present. A name without ".zip" is tried
        // unchanged three times.
        String fontName = URLUtil.guessFileName(fontUrl, null, null);

        String fontTtfPath = FONT_SAVE_DIR + fontName.replace(".zip", ".ttf");
        String fontOtfPath = FONT_SAVE_DIR + fontName.replace(".zip", ".otf");
        String fontTtcPath = FONT_SAVE_DIR + fontName.replace(".zip", ".ttc");

        File file = new File(fontTtfPath);
        if (file.exists()) {
            return fontTtfPath;
        }

        file = new File(fontOtfPath);
        if (file.exists()) {
            return fontOtfPath;
        }

        file = new File(fontTtcPath);
        if (file.exists()) {
            return fontTtcPath;
        }

        return null;
    }

    /**
     * Same ttf, otf, ttc search order, but the extension is appended to the bare name instead of
     * replacing ".zip".
     */
    public static String getFontPathByFontName(String fontName) {
        if (TextUtils.isEmpty(fontName)) {
            return null;
        }
        String fontTtfPath = FONT_SAVE_DIR + fontName + ".ttf";
        String fontOtfPath = FONT_SAVE_DIR + fontName + ".otf";
        String fontTtcPath = FONT_SAVE_DIR + fontName + ".ttc";

        File file = new File(fontTtfPath);
        if (file.exists()) {
            return fontTtfPath;
        }

        file = new File(fontOtfPath);
        if (file.exists()) {
            return fontOtfPath;
        }

        file = new File(fontTtcPath);
        if (file.exists()) {
            return fontTtcPath;
        }

        return null;
    }

    public String getFontName() {
        return mFontName;
    }

    public String getFontUrl() {
        if (TextUtils.isEmpty(mFontUrl)) {
            return null;
        }
        try {
            // Returns the URL percent-decoded as UTF-8. The raw value comes back only if
            // UnsupportedEncodingException is thrown; a malformed escape raises an
            // IllegalArgumentException that is not caught here.
            return URLDecoder.decode(mFontUrl, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return mFontUrl;
    }

    public ArrayList<DownloadInfo> getDownloadUrls() {
        // Setup runs only while the list is null, so later calls return the same list without
        // checking the files again.
        if (mDownloadInfos == null) {
            initDownloadInfo();
        }
        return mDownloadInfos;
    }

    public String getFontPath() {
        return mFontPath;
    }

    public void setFontPath(String mFontPath) {
        this.mFontPath = mFontPath;
    }

    @Override
    public void initDownloadInfo() {
        // Both collections are reused only when both exist; otherwise fresh ones replace them.
        // This must run before initFontDownloadInfoAtLast, which adds to both without a null
        // check.
        if (mDownloadProgress != null && mDownloadInfos != null) {
            mDownloadProgress.clear();
            mDownloadInfos.clear();
        } else {
            mDownloadProgress = new ArrayMap<>();
            mDownloadInfos = new ArrayList<>();
        }
    }

    /**
     * needDownload and downloadWeightSum carry what the subclass has already queued; the sum is
     * the share of 100 its files take.
     */
    protected void initFontDownloadInfoAtLast(boolean needDownload, int downloadWeightSum) {
        if (!TextUtils.isEmpty(mFontUrl)) {
            mFontPath = getFontPathByUrl(mFontUrl);
            // Falls back from the URL-derived name to the stored font name, then to the mapped
            // name of the URL's file name without ".zip".
            if (TextUtils.isEmpty(mFontPath) && !TextUtils.isEmpty(mFontName)) {
                mFontPath = getFontPathByFontName(mFontName);
            }
            if (TextUtils.isEmpty(mFontPath)) {
                String s = URLUtil.guessFileName(mFontUrl, null, null).replace(".zip", "");
                mFontPath = getFontPathByFontName(FontEntity.getMappingFontName(s));
            }

            // 本地没有字体，需要下载，字体占剩余的全部权重
            if (TextUtils.isEmpty(mFontPath)) {
                String filename = URLUtil.guessFileName(mFontUrl, null, null);
                String savePath = FONT_SAVE_DIR + filename;
                // If earlier files weigh 60, the font gets 40 and the total becomes 100.
                mDownloadInfos.add(new DownloadInfo(savePath, mFontUrl, 100 - downloadWeightSum));
                mDownloadProgress.put(mFontUrl, 0);
                needDownload = true;
                downloadWeightSum = 100;
            }
        }
        // When the font is found locally, the sum stays as the subclass passed it.
        mDownloadWeightSum = downloadWeightSum;
        setDownloaded(!needDownload);
        if (needDownload) {
            setProgress(-1);
        }
    }

}
