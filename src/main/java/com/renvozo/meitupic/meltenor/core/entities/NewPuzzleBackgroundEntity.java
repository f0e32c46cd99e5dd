/*
 * A free-puzzle background material that reads its image name, size and background video name from
 * a JSON config named after its category id. Online materials also read a frame duration from a
 * plist. Online materials load from their downloaded content directory once the download status is
 * 2, and offline ones load from app assets. The result is cached behind a transient flag that
 * setFullyInited can also set. The source and video path getters build their absolute paths lazily
 * from the parsed names and then keep them.
 */
package com.renvozo.meitupic.meltenor.core.entities;

import android.content.res.AssetManager;
import android.text.TextUtils;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.utils.parse.MTDict;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

import logging.Logger2;
import filter.config.PlistParser;
import app.xml.StreamUtils;

public class NewPuzzleBackgroundEntity extends MaterialEntity {

    private static final String TAG = NewPuzzleBackgroundEntity.class.getSimpleName();
    /**
     * This is the number of plist frames per second used to turn a frame count into milliseconds.
     */
    private static final int PUZZLE_FRAME_NUM = 24;
    private static final String ROOT_CONFIG_KEY__DURATION = "Duration";
    /**
     * CONFIG_FILE_POSTFIX is a compile-time constant, so using it before its declaration still
     * yields ".config".
     */
    public final static String CONFIG_FILE_NAME = Category.NEW_PUZZLE_FREE_BACKGROUND.getCategoryId() + NewPuzzleBackgroundEntity.CONFIG_FILE_POSTFIX; // 配置文件
    public static final String CONFIG_FILE_POSTFIX = ".config";
    public static final String CONFIG_NAME = "configuration.plist";

    //素材图片
    private String sourceName;

    private int width;

    private int height;

    private String videoName;


    /**
     * 自由拼图背景多媒体信息
     */
    private int mDuration;
    /**
     * Being transient, this flag is not serialized, so a restored copy starts uninitialized.
     */
    private transient boolean isFullyInited;
    private String sourcePath;
    private String videoPath;

    /**
     * Duration in the plist is read as frames at 24 per unit. "48" gives 48 / 24 * 1000 = 2000.
     * Multiplying first keeps the remainder, so "36" gives 1500. If several entries carry a
     * duration, the last one wins. A non-numeric value is caught and leaves the duration
     * unchanged.
     */
    private void plistParser(String filePath, AssetManager am) {
        File file = new File(filePath);
        // A missing plist resets the duration to 0.
        if (!file.exists()) {
            mDuration = 0;
            return;
        }
        new PlistParser();
        MTDict dict = null;
        try {
            dict = PlistParser.parse(filePath, am);
            if (dict != null) {
                for (int i = 0; i < dict.count(); i++) {
                    // Each top-level entry is cast to MTDict. A non-dictionary entry throws
                    // ClassCastException, which is caught below; this ends the loop and keeps any
                    // duration already set.
                    MTDict subDict = (MTDict) dict.objectAt(i);
                    if (subDict != null) {
                        String durationStr = (String) subDict.objectForKey(ROOT_CONFIG_KEY__DURATION);
                        if (!TextUtils.isEmpty(durationStr)) {
                            int duration = Integer.parseInt(durationStr);
                            mDuration = duration * 1000 / PUZZLE_FRAME_NUM;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 读取素材配置信息
     *
     * @return true为成功
     */
    private boolean initMaterialEntityIfNeeded() {
        String contentDir = getContentDir();

        if (isFullyInited) {
            return true;
        }
        // Parsing runs for offline materials, or for online ones whose download status is 2. Every
        // other case falls through to false.
        if (!isOnline() || ((isOnline() && getDownloadStatus() == 2))) {
            if (!TextUtils.isEmpty(contentDir)) {
                InputStream is = null;
                if (isOnline()) {
                    // The duration plist is read only for online materials, and before the JSON
                    // config is checked. A call that then returns false may already have updated
                    // the duration.
                    plistParser(contentDir + File.separator + CONFIG_NAME,null);
                    File file = new File(contentDir + CONFIG_FILE_NAME);
                    if (!file.exists()) {
                        return false;
                    }
                    try {
                        is = new FileInputStream(file);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        return false;
                    }
                } else {
                    AssetManager am = BaseApplication.getApplication().getAssets();
                    try {
                        is = am.open(contentDir + CONFIG_FILE_NAME);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return false;
                    }
                }
                try {
                    String content = null;
                    try {
                        byte[] bytes = StreamUtils.readAllBytes(is);
                        content = new String(bytes);
                        // Only CRLF pairs are stripped before the JSON parse.
                        content = content.replaceAll("\r\n", "");
                    } catch (Exception e) {
                        Logger2.e(TAG, "读取配置文件失败");
                        e.printStackTrace();
                        return false;
                    }
                    if (!TextUtils.isEmpty(content)) {
                        try {
                            JSONObject jb = new JSONObject(content);

                            String str = jb.optString("material");
                            if (!TextUtils.isEmpty(str)) {
                                setSourceName(str);
                            }

                            // optInt yields 0 for a missing width or height.
                            setWidth(jb.optInt("width"));

                            setHeight(jb.optInt("height"));

                            // optString yields an empty string when the key is absent, which makes
                            // getVideoPath return null.
                            setVideoName(jb.optString("backgroundVideoPath"));

                            // The flag is set only after a successful parse. Every failure returns
                            // false so a later call can retry.
                            isFullyInited = true;
                            return true;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return false;
                        }
                    } else {
                        return false;
                    }
                } finally {
                    // The stream opened by either branch is closed here on every return path.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            Logger2.printThrowable(TAG, e);
                        }
                    }
                }
            }
        }
        return false;
    }

    private void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    private void setVideoName(String videoName) {
        this.videoName = videoName;
    }


    public int getDuration() {
        return mDuration;
    }


    public int getHeight() {
        return height;
    }

    public String getSourcePath() {
        // The path is built once, when both the source name and the content directory are
        // non-empty, and then cached. Later changes to either are not reflected unless
        // setSourcePath replaces the cache. Until both are set, it returns null.
        if (sourcePath == null && (!TextUtils.isEmpty(sourceName) && !TextUtils.isEmpty(getContentDir()))) {
            sourcePath = getContentDir() + sourceName;
        }
        return sourcePath;
    }

    public String getVideoPath() {
        // The video path uses the same lazy caching as the source path. With an empty video name
        // it stays null.
        if (videoPath == null && (!TextUtils.isEmpty(videoName) && !TextUtils.isEmpty(getContentDir()))) {
            videoPath = getContentDir() + videoName;
        }
        return videoPath;
    }


    public int getWidth() {
        return width;
    }

    @Override
    public boolean initExtraFieldsIfNeed() {
        return initMaterialEntityIfNeeded();
    }

    @Override
    public boolean isFullyInitialized() {
        return isFullyInited;

    }

    public void setDuration(int mDuration) {
        this.mDuration = mDuration;
    }

    /**
     * This marks the entity as loaded without reading any config, so initExtraFieldsIfNeed
     * afterwards returns true and parses nothing.
     */
    public void setFullyInited() {
        this.isFullyInited = true;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
