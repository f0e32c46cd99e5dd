/*
 * Holds the shared download and selection state of a downloadable text-picture resource and turns
 * it into one weighted progress value. Subclasses give their type, per-URL weights and the weight
 * sum. addTotalDownloadProgress records one URL's progress in mDownloadProgress and folds all
 * entries into mProgress, which isDownloading reads. Local file paths for each URL are built under
 * DOWNLOAD_DIR. DownloadInfo pairs a path with its URL and weight.
 */
package com.renvozo.bean.textpic.base;

import android.os.Environment;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.renvozo.library.application.BaseApplication;
import app.file2.FileNameUtils;

import app.font.FontUtils;

import java.io.Serializable;
import java.util.Map;

/**
 * 矩形信息
 */
public abstract class TextRectInfo implements Serializable, SelectableItem {
    /**
     * Values returned by getType to tell a background from a template.
     */
    public static final int TYPE_BACKGROUND = 0;
    public static final int TYPE_TEMPLATE = 1;

    @SerializedName("id")
    protected long mId;
    /**
     * -1 means no download has started. isDownloading counts only 0 through 99, so both -1 and 100
     * read as not downloading.
     */
    private int mProgress = -1;
    private boolean mIsDownloaded;
    private boolean mSelected;
    @Expose(serialize = false, deserialize = false)
    @SerializedName("thumbnail_url")
    private String mThumbnailUrl;
    /**
     * Maps each URL to its last reported progress. It is read and written here but never created
     * here, so it must be non-null before addTotalDownloadProgress runs.
     */
    protected Map<String, Integer> mDownloadProgress;


    public int getProgress() {
        return mProgress;
    }

    public void setProgress(int value) {
        this.mProgress = value;
    }

    @Override
    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    public boolean isDownloaded() {
        return mIsDownloaded;
    }

    public void setDownloaded(boolean downloaded) {
        mIsDownloaded = downloaded;
    }

    public abstract int getType();

    /**
     * 初始化下载信息
     */
    public abstract void initDownloadInfo();

    public boolean isDownloading() {
        return mProgress >= 0 && mProgress < 100;
    }

    public String getThumbnailUrl() {
        return mThumbnailUrl;
    }

    /**
     * 获取url的下载权重
     *
     * @param url 资源对应的url
     */
    protected abstract float getUrlDownloadWeight(String url);

    protected abstract int getUrlDownloadWeightSum();

    /**
     * 设置某个url的下载进度
     *
     * @param value 这个url新的下载进度
     * @param url   下载的url
     */
    public void addTotalDownloadProgress(int value, String url) {
        // put replaces any earlier value for the same URL, so repeated reports for one URL do not
        // add up.
        mDownloadProgress.put(url, value);
        float progress = 0;
        for (Map.Entry<String, Integer> entry : mDownloadProgress.entrySet()) {
            // This is a weighted sum. It is divided by the weight sum once and truncated at the end.
            // With weights 5 and 1 (sum 6) and progresses 100 and 50: (500 + 50) / 6 = 91.7 gives
            // 91.
            progress += entry.getValue() * getUrlDownloadWeight(entry.getKey());
        }
        // The cast truncates toward zero. The divisor comes from the subclass, so
        // getUrlDownloadWeightSum must not return 0.
        setProgress((int) (progress / getUrlDownloadWeightSum()));
    }

    @Override
    public boolean isSelected() {
        return mSelected;
    }

    @Override
    public long getId() {
        return mId;
    }

    /**
     * 获取下载文件名
     *
     * @return 特效资源下载文件名
     */
    protected String getDownloadFileName(String url) {
        // Example: for a URL ending in "bg.png" the extension is "png", and the result is
        // DOWNLOAD_DIR, then the toFileName result, then ".png". With no extension the name gets
        // no suffix.
        String suffix = MimeTypeMap.getFileExtensionFromUrl(url);
        if (TextUtils.isEmpty(suffix)) {
            return DOWNLOAD_DIR + FileNameUtils.toFileName(url);
        }

        return getDownloadFileName(url, suffix);
    }

    /**
     * 获取下载文件名
     *
     * @return 特效资源下载文件名
     */
    protected String getDownloadFileName(String url, String suffix) {
        return DOWNLOAD_DIR + FileNameUtils.toFileName(url) + "." + suffix;
    }

    /**
     * Describes one file to fetch: its local path, its source URL and its weight in the progress
     * sum.
     */
    public static class DownloadInfo {
        public String path;
        public String url;
        /**
         * 下载权重
         */
        public int weight;

        public DownloadInfo(String path, String url, int weight) {
            this.path = path;
            this.url = url;
            this.weight = weight;
        }
    }

    protected static final String FONT_SAVE_DIR = FontUtils.fontDir;
    /**
     * Built once when the class loads, so BaseApplication.getApplication() must already return the
     * running application by then. The path sits under external storage, in this package's
     * files/textpic folder.
     */
    public static final String DOWNLOAD_DIR = Environment.getExternalStorageDirectory() + "/Android/data/"
            + BaseApplication.getApplication().getApplicationInfo().packageName + "/files/textpic/";
}
