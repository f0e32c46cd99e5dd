/*
 * Describes one image to beautify: the source, which is either a file path or a NativeBitmap, the
 * effect to apply, extra point groups, EXIF hints, and cache and upload flags. getKey derives an
 * identity from the source, and LocalBeautifyManager uses that identity to reject duplicate
 * running tasks. getCacheFile turns the same key plus the image settings into a hashed file name
 * under the output directory. The Builder only accepts a String path together with an effect, so a
 * NativeBitmap source must go through the constructor.
 */
package app.metadata;

import android.graphics.RectF;

import androidx.annotation.NonNull;

import com.renvozo.core.types.NativeBitmap;
import com.renvozo.library.cloudbeautify.bean.EffectInfo;
import com.renvozo.library.cloudbeautify.bean.ImageConfig;
import com.renvozo.library.cloudbeautify.bean.PointGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import util.FileUtils;

/**
 * 美化任务
 *
 */
public class BeautifyTask<T>
{
    private T source;
    private String cacheKey;
    private boolean faceRectEnabled = true;    // 是否使用默认的脱敏点
    private List<PointGroup> points = new ArrayList<>();    // 脱敏点
    private EffectInfo config;
    private RectF region;
    private ExifInfo exifInfo;
    private boolean cacheEnabled = true;
    private boolean uploadEnabled = true;
    private boolean compressed = true;
    private boolean logEnabled = true;    // 是否打印相关日志
    private int pictureSource;    // 图片来源

    public BeautifyTask(T source){
        this.source = source;
    }

    /**
     * 添加脱敏点
     */
    public void addPoint(PointGroup point){
        points.add(point);
    }

    public EffectInfo getConfig()
    {
        return config;
    }

    /**
     * The file name is the MD5 of the key, the image-config text and a compression tag. Example:
     * key /sdcard/a.jpg with no ImageConfig and compression on hashes "/sdcard/a.jpg_no_cps"; with
     * compression off it hashes "/sdcard/a.jpg_no_uncps", so the two never share a file. A null
     * key makes the text start with "null".
     */
    public File getCacheFile(String outDir, ImageConfig ic, boolean compression){
        File file = new File(outDir);
        // Creates any missing directories on the output path before the target file is named.
        if (!file.exists()){
            file.mkdirs();
        }
        String key;
        if (ic == null) {
            key = getKey() + "_" + "no";
        } else {
            key = getKey() + "_" + ic.toString();
        }
        key = FileUtils.md5(key + (compression ? "_cps" : "_uncps"));
        File target = new File(outDir, key);
        // With caching off, a leftover file is deleted so the caller cannot pick up an old result;
        // the same path is still returned.
        if (!cacheEnabled && target.exists()) {
            FileUtils.deleteFast(target);
        }
        return target;
    }

    public ExifInfo getExifInfo()
    {
        return exifInfo;
    }

    public RectF getRegion()
    {
        return region;
    }

    public List<PointGroup> getPoints()
    {
        return points;
    }

    /**
     * 获取图片来源
     */
    public int getPictureSource()
    {
        return pictureSource;
    }

    public T getSource()
    {
        return source;
    }

    /**
     * 获取图片的key，用于缓存及任务队列管理
     */
    public String getKey(){
        // A null source gives a null key, which the task map in LocalBeautifyManager accepts like
        // any other key.
        if (source == null){
            return null;
        }
        // The key is computed once and cached, so later calls return the same string.
        if (cacheKey == null){
            if (source instanceof String){
                cacheKey = (String) source;
            } else {
                // Any non-String source must be a NativeBitmap, or this cast throws
                // ClassCastException. Its key joins toString with the dimensions, for example
                // X_1080_1920 where X is the bitmap's toString.
                NativeBitmap nativeBitmap = (NativeBitmap) source;
                cacheKey = nativeBitmap.toString() + "_" + nativeBitmap.getWidth() + "_" + nativeBitmap.getHeight();
            }
        }
        return cacheKey;
    }

    public boolean isCacheEnabled()
    {
        return cacheEnabled;
    }

    public boolean isFaceRectEnabled()
    {
        return faceRectEnabled;
    }

    public boolean isUploadEnabled()
    {
        return uploadEnabled;
    }

    public boolean isCompressed()
    {
        return compressed;
    }

    public boolean isLogEnabled()
    {
        return logEnabled;
    }

    public void setCacheEnabled(boolean cacheEnabled)
    {
        this.cacheEnabled = cacheEnabled;
    }

    public void setConfig(EffectInfo config)
    {
        this.config = config;
    }

    public void setFaceRectEnabled(boolean hasFaceRect)
    {
        this.faceRectEnabled = hasFaceRect;
    }

    public void setExifInfo(ExifInfo exif)
    {
        exifInfo = exif;
    }

    public void setPictureSource(int source)
    {
        this.pictureSource = source;
    }

    public static class Builder{
        /**
         * Held as a raw type; the built task's source is always the String passed to this
         * constructor.
         */
        private BeautifyTask task;
        public Builder(@NonNull String source, @NonNull EffectInfo config){
            task = new BeautifyTask(source);
            task.setConfig(config);
        }

        /**
         * 添加脱敏点
         */
        public Builder addPoint(PointGroup point){
            task.addPoint(point);
            return this;
        }

        /**
         * 构造任务
         */
        public BeautifyTask build(){
            return task;
        }

        /**
         * 是否使用默认的脱敏点（面部方框）,默认是使用.
         */
        public Builder setFaceRectEnabled(boolean hasFaceRect){
            task.setFaceRectEnabled(hasFaceRect);
            return this;
        }

        public Builder setExifInfo(ExifInfo exif){
            task.setExifInfo(exif);
            return this;
        }

        /**
         * 是否使用缓存
         */
        public Builder setCacheEnabled(boolean cacheEnabled) {
            task.setCacheEnabled(cacheEnabled);
            return this;
        }

        /**
         * 设置图片来源
         */
        public BeautifyTask.Builder setPictureSource(int source){
            task.setPictureSource(source);
            return this;
        }
    }
}
