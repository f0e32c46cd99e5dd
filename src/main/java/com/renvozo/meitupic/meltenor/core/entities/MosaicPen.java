/*
 * A mosaic brush material whose extra parameters come from a JSON config named after the mosaic
 * category id. These are the mosaic type and the names of its source and diwen images. Online
 * materials read the config from their downloaded content directory, while offline ones read it
 * from the app assets under the same relative path. initExtraFieldsIfNeed triggers the one-time
 * parse. isFullyInitialized then reports the result, and the source path getters depend on the
 * names parsed there.
 */
package com.renvozo.meitupic.meltenor.core.entities;

import android.content.res.AssetManager;
import android.text.TextUtils;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

import logging.Logger2;
import app.xml.StreamUtils;

public class MosaicPen extends MaterialEntity {
    private static final String TAG = "MosaicPen";
    public static final String THUMBNAIL_LARGE = "thumbnail1";
    public static final String THUMBNAIL_SMALL = "thumbnail2";
    public static final String CONFIG_FILE_POSTFIX = ".config";
    public final static String CONFIG_FILE_NAME = Category.MOSAIC.getCategoryId() + CONFIG_FILE_POSTFIX;
    public final static long COLOR_ADJUSTABLE_MOSAIC_ID = 10070130;//可调整颜色的马赛克材质的素材id

    /**
     * Being transient, this flag is not carried by Java or Gson serialization. A restored copy
     * therefore reads its config again.
     */
    private transient boolean isExtraMaterialParamInited = false;

    protected int mosaicType;
    protected String sourceName;
    protected String sourceDiwenName;

    @Override
    public boolean isFullyInitialized() {
        return isExtraMaterialParamInited;
    }

    /**
     * 读取素材配置信息
     *
     * @return true为成功
     */
    private boolean initMosaicPenIfNeeded() {
        // Once parsed, later calls return true without touching storage.
        if (isExtraMaterialParamInited) {
            return true;
        }
        // An online material is only read once its download status is 2. Otherwise the method
        // returns false and leaves the flag unset, so a later call retries.
        if (isOnline() && getDownloadStatus() != 2) {
            return false;
        }
        InputStream is = null;
        try {
            String content = null;
            if (isOnline()) {
                if (TextUtils.isEmpty(getContentDir())) {
                    return false;
                }
                File file = new File(getContentDir() + CONFIG_FILE_NAME);
                if (!file.exists()) {
                    return false;
                }
                try {
                    is = new FileInputStream(file);
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            } else {
                AssetManager am = BaseApplication.getApplication().getAssets();
                try {
                    is = am.open(getContentDir() + CONFIG_FILE_NAME);
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            try {
                byte[] bytes = StreamUtils.readAllBytes(is);
                content = new String(bytes);
                // Only CRLF pairs are removed before parsing; lone line feeds stay in the text.
                content = content.replaceAll("\r\n", "");
            } catch (Exception e) {
                Logger2.e(TAG, "读取配置文件失败");
                e.printStackTrace();
                return false;
            }

            if (TextUtils.isEmpty(content)) {
                return false;
            }

            try {
                JSONObject jb = new JSONObject(content);
                // optInt gives 0 when "type" is missing, so an absent type sets mosaicType to 0.
                setMosaicType(jb.optInt("type"));

                String str = jb.optString("material");
                // A missing or empty "material" keeps the previous source name rather than
                // clearing it.
                if (!TextUtils.isEmpty(str)) {
                    setSourceName(str);
                }

                str = jb.optString("diwen");
                if (!TextUtils.isEmpty(str)) {
                    setSourceDiwenName(str);
                }
                // The flag is set only after the whole JSON object has been read. Any earlier
                // failure returns false and allows another attempt.
                isExtraMaterialParamInited = true;
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        } finally {
            // This closes whichever stream was opened, including on the early returns above.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    public int getMosaicType() {
        return mosaicType;
    }

    /**
     * 获取小缩略图路径
     *
     * @return String
     */
    public String getSmallThumbnailPath() {
        return getContentDir() + MosaicPen.THUMBNAIL_SMALL;
    }

    public String getSourceDiwenPath() {
        // This returns null until a diwen name has been read from the config, so
        // initExtraFieldsIfNeed should run first.
        if (!TextUtils.isEmpty(sourceDiwenName)) {
            return getContentDir() + sourceDiwenName;
        }
        return null;
    }

    public String getSourcePath() {
        // This returns null until the config supplied a "material" name.
        if (!TextUtils.isEmpty(sourceName)) {
            return getContentDir() + sourceName;
        }
        return null;
    }

    @Override
    public String getThumbnailPath() {
        return getContentDir() + THUMBNAIL_LARGE;
    }

    @Override
    public boolean initExtraFieldsIfNeed() {
        return initMosaicPenIfNeeded();
    }

    public void setMosaicType(int mosaicType) {
        this.mosaicType = mosaicType;
    }

    public void setSourceDiwenName(String sourceDiwenName) {
        this.sourceDiwenName = sourceDiwenName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }
}
