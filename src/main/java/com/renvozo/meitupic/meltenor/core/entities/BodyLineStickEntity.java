/*
 * Models a body-line sticker material whose files sit in a content directory: an entity image, a
 * result image and a lineInfo.xml that describes the line type. Setting the content directory
 * fills in the background image path from that directory before the inherited background image is
 * loaded. The result image is read from disk for online materials and from the app's assets
 * otherwise. The XML is read from disk when the file exists and from assets under the same path if
 * not, and its parsed value is mapped to one of six fixed display strings.
 */
package com.renvozo.meitupic.meltenor.core.entities;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.util.Debug.Debug;

import app.xml.IntValueHolder;
import xml.LineXmlParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class BodyLineStickEntity extends TextEntity{

    /**
     * Preferred by getAnaKey; while it is null, the XML is parsed anew on every call.
     */
    IntValueHolder mBodyLineXmlBean;

    public BodyLineStickEntity() {
    }

    public BodyLineStickEntity(long materialId, long subCategoryId, String contentDir, String thumbnailPath, long categoryId) {
        super(materialId, subCategoryId, contentDir, thumbnailPath, categoryId);
    }

    /**
     * Paths are built by plain concatenation, so the content directory must end with a separator;
     * a content dir of "a/b/" gives "a/b/img.thu".
     */
    public String getEntityImagePath() {
        return getContentDir() + "img.thu";
    }

    public String getMaterialImagePath() {
        return getContentDir() + "resultImage.thu";
    }

    @Override
    public String getThumbnailPath() {
        return super.getThumbnailPath();
    }

    @Override
    public void setContentDir(final String mContentDir) {

        // The parent must store the directory first, because initBackgroundImagePath derives its
        // default from getContentDir().
        super.setContentDir(mContentDir);
        initBackgroundImagePath();
    }

    /** Anatomical name of the line type **/
    public String getAnaKey() {
        // When no bean is held, getLineConfig() parses lineInfo.xml on each call and the result is
        // not kept. A null config or a value outside 1 to 6 gives an empty string.
        IntValueHolder line = mBodyLineXmlBean;
        if (line == null) {
            line = getLineConfig();
        }
        if (line == null) {
            return "";
        }
        int key = line.value;
        if (key == 1) {
            return "\u8179\u808c";
        } else if (key == 2) {
            return "\u80f8\u808c";
        } else if (key == 3) {
            return "\u4eba\u9c7c\u7ebf";
        } else if (key == 4) {
            return "\u9a6c\u7532\u7ebf";
        } else if (key == 5) {
            return "\u9501\u9aa8";
        } else if (key == 6) {
            return "\u4e73\u6c9f";

        }

        return "";
    }

    private void initBackgroundImagePath() {
        // A background path that is already set is kept; only an empty or null one is replaced by
        // the entity image path.
        if (TextUtils.isEmpty(backgroundImagePath)) {
            backgroundImagePath = getEntityImagePath();
        }
        initBackgroundImage();
    }

    public String getBlendImagePath() {
        return "abdomen/resultImagePath";
    }

    public Bitmap getApplyBitmap() {
        String path = getMaterialImagePath();
        Bitmap bitmap = null;
        // Online materials are decoded straight from the file path, and offline ones are opened
        // from assets with the same relative path. Any failure is logged and null is returned.
        if (isOnline()) {
            bitmap = BitmapFactory.decodeFile(path);
        } else {
            InputStream in = null;
            try {
                in = BaseApplication.getApplication().getAssets().open(path);
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Throwable e) {
                Debug.error(e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {

                    }
                }
            }
        }
        return bitmap;
    }

    @Override
    public boolean initExtraFieldsIfNeed() {
        // There are no extra fields to load, so the entity always reports ready.
        return true;
    }

    /**
     * 解析内容目录下的lineInfo.xml（文件不存在时从assets读取）
     */
    public IntValueHolder getLineConfig() {
        InputStream in = null;
        try {
            String pathXml = getContentDir() + "lineInfo.xml";
            AssetManager assets = BaseApplication.getApplication().getAssets();

            File file = new File(pathXml);

            // A file on disk wins over an asset with the same path. If the asset manager is null,
            // null is returned without parsing.
            if (file.exists()) {
                try {
                    in = new FileInputStream(pathXml);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                if (assets == null) {
                    return null;
                }
                try {
                    in = assets.open(pathXml);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return new LineXmlParser().parse(in);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // The stream is closed here whichever branch opened it, and errors from close are
            // ignored.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {

                }
            }
        }
    }
}
