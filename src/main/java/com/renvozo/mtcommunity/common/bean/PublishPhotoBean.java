/*
 * Describes one photo in a pending publish and prepares it for upload. initData makes sure a JPEG
 * upload copy exists, reads that copy's pixel size and writes the bean back through
 * CommunityDatabase. compressPicIfNeeded is the static step that creates the copy from the
 * original file. Latitude and longitude are kept as degree-minute-second text and turned into
 * decimal degrees when requested. The rest is plain state with getters and setters, some
 * overloaded for boxed and unboxed ids.
 */
package com.renvozo.mtcommunity.common.bean;

import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.renvozo.framework.R;
import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean;
import com.renvozo.mtcommunity.publish.VideoMetadataHelper;
import com.renvozo.util.StoragePaths;

import java.io.File;
import java.util.List;

import app.database.CommunityDatabase;
import files.FileUtils;
import app.image2.ImageUtils;
import logging.Logger2;

public class PublishPhotoBean extends BaseBean {
    private long id;
    private long publishId;
    private String originalPath;
    private String uploadPath;
    /**
     * Public field, so it can be changed directly as well as through getHasUploadFlag and
     * setHasUploadFlag.
     */
    public boolean hasUploadFlag;
    private String uploadResult;
    private int height;
    private int width;
    private String latitude;
    private String longitude;
    private long shotTime;
    /**
     * Both getMTagList/setMTagList and getTagList/setTagList read and write this one field.
     */
    private List<TagBean> mTagList;
    private String effects;
    private String picText;
    private int effectsType;
    private String effects2;

    /**
     * Does work only when width or height is not positive or the upload file is missing; otherwise
     * it returns true at once without touching the disk or the database. When it runs, it picks a
     * path derived from the original if none is set, creates the copy, reads its size and persists
     * the bean. It returns false if copying or decoding fails.
     */
    public boolean initData() {
        if (width <= 0 || height <= 0 || !FileUtils.exists(uploadPath)) {
            if (uploadPath == null ||  TextUtils.isEmpty(uploadPath)) {
                uploadPath = StoragePaths.getPublishUploadPath(originalPath);
            }

            // Toasts are enabled, so the user sees why preparation stopped. An upload file that
            // already exists is reused as it is.
            if (!compressPicIfNeeded(originalPath, uploadPath, true)) {
                return false;
            }

            // Bounds are read from the upload copy, not the original. If decoding returns null,
            // width and height keep their earlier values and the check below decides.
            BitmapFactory.Options opts = ImageUtils.decodeBounds(uploadPath);
            if (opts != null) {
                width = opts.outWidth;
                height = opts.outHeight;
            }

            if (width <= 0 || height <= 0) {
                VideoMetadataHelper.showToastAsync("文件解码失败");
                return false;
            }

            // Reached only with a positive width and height, so the database is updated only after
            // a valid size has been read.
            CommunityDatabase.getInstance().updatePublishPhoto(this);

        }

        return true;
    }

    /**
     * The original must decode before anything else happens, even if the copy already exists. A
     * copy is written only when no file is at compressPath, and it keeps the original's own width
     * and height. It returns true when the copy exists afterwards and false on an unreadable
     * original or a failed save.
     */
    public static boolean compressPicIfNeeded(String originalPath, String compressPath, boolean showToast) {

        BitmapFactory.Options opts = ImageUtils.decodeBounds(originalPath);
        if (opts == null) {
            if (showToast) {
                VideoMetadataHelper.showToastAsync("文件读取异常" + originalPath);
            }
            return false;
        }
        if (!new File(compressPath).exists()) {
            boolean success = false;
            try {
                // Any exception during the resize is treated the same as a false result.
                success = ImageUtils.resizeAndSaveJpeg(originalPath, compressPath, opts.outWidth, opts.outHeight);
            } catch (Exception e) {
            }
            if (!success) {
                try {
                    // The partial output is removed because the existence check above would
                    // otherwise reuse a broken file on the next call.
                    FileUtils.delete(compressPath);
                } catch (Exception e) {
                }
                if (showToast) {
                    VideoMetadataHelper.showToastResAsync(R.string.save_failed);
                }
                return false;
            }
        }

        return true;
    }

    public PublishPhotoBean() {
    }

    public PublishPhotoBean(long id, long publishId, String originalPath, String uploadPath, String uploadResult,
                            int height, int width, String latitude, String longitude, long shotTime, List<TagBean> tags,
                            String effects, String picText, int effectsType, String effects2, boolean hasUploadFlag) {
        this.id = id;
        this.publishId = publishId;
        this.originalPath = originalPath;
        this.uploadPath = uploadPath;
        this.uploadResult = uploadResult;
        this.height = height;
        this.width = width;
        this.latitude = latitude;
        this.longitude = longitude;
        this.shotTime = shotTime;
        mTagList = tags;
        this.effects = effects;
        this.picText = picText;
        this.effectsType = effectsType;
        this.effects2 = effects2;
        this.hasUploadFlag = hasUploadFlag;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setPublishId(long publishId) {
        this.publishId = publishId;
    }

    /**
     * Returns the id boxed as a Long, and it is never null because the field is a primitive.
     */
    public Long getId() {
        return this.id;
    }

    /**
     * Unboxing a null Long throws NullPointerException, so a non-null id is required here.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public Long getPublishId() {
        return this.publishId;
    }

    public void setPublishId(Long publishId) {
        this.publishId = publishId;
    }

    public String getOriginalPath() {
        return this.originalPath;
    }

    public void setOriginalPath(String originalPath) {
        this.originalPath = originalPath;
    }

    public String getUploadPath() {
        return this.uploadPath;
    }

    public void setUploadPath(String uploadPath) {
        this.uploadPath = uploadPath;
    }

    public String getUploadResult() {
        return this.uploadResult;
    }

    public void setUploadResult(String uploadResult) {
        this.uploadResult = uploadResult;
    }

    public int getHeight() {
        return this.height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {
        return this.width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public String getLatitude() {
        return this.latitude;
    }

    /**
     * Sums the tokens that end in a unit mark: ° adds the value as degrees, ' divides it by 60,
     * and " divides it by 3600. Example: "31° 14' 24\"" gives 31 + 0.2333 + 0.0067, about 31.24. A
     * null input gives 0.
     */
    private double score2dimensionality(String param) {
        if (param == null) return 0;
        double result = 0;
        // Splits on single spaces, so repeated spaces leave empty tokens that the loop skips.
        String[] split = param.split(" ");

        for (int i = 0; i < split.length; i++) {
            String token = split[i];

            double div;
            String substring;

            if (token.endsWith("°")) {
                substring = token.substring(0, token.length() - 1);
                div = 1;
            } else if (token.endsWith("\"")) {
                substring = token.substring(0, token.length() - 1);
                div = 3600;
            } else if (token.endsWith("'")) {
                substring = token.substring(0, token.length() - 1);
                div = 60;
            } else {
                // Tokens with no unit mark, such as a hemisphere letter, are skipped, so no sign
                // is applied to the result.
                continue;
            }

            try {
                double aDouble = Double.parseDouble(substring);
                result += aDouble / div;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        Logger2.debug("LocationExifUtils 发布", result + " " + param);

        return result;
    }

    /**
     * Converts the stored text on each call; a null latitude gives 0.
     */
    public double getLatitudeDouble() {
        return score2dimensionality(latitude);
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return this.longitude;
    }

    public double getLongitudeDouble() {
        return score2dimensionality(longitude);
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public long getShotTime() {
        return this.shotTime;
    }

    public void setShotTime(long shotTime) {
        this.shotTime = shotTime;
    }

    public List<TagBean> getMTagList() {
        return this.mTagList;
    }

    public void setMTagList(List<TagBean> tagList) {
        this.mTagList = tagList;
    }

    public String getEffects() {
        return this.effects;
    }

    public void setEffects(String effects) {
        this.effects = effects;
    }

    public String getPicText() {
        return this.picText;
    }

    public void setPicText(String picText) {
        this.picText = picText;
    }

    public int getEffectsType() {
        return this.effectsType;
    }

    public void setEffectsType(int effectsType) {
        this.effectsType = effectsType;
    }

    public String getEffects2() {
        return this.effects2;
    }

    public void setEffects2(String effects2) {
        this.effects2 = effects2;
    }

    public boolean getHasUploadFlag() {
        return this.hasUploadFlag;
    }

    public void setHasUploadFlag(boolean hasUploadFlag) {
        this.hasUploadFlag = hasUploadFlag;
    }

    public List<TagBean> getTagList() {
        return mTagList;
    }

    public void setTagList(List<TagBean> tagList) {
        mTagList = tagList;
    }
}
