/*
 * Font record read from JSON through Gson names and stored as a FONT_ENTITY row through column
 * annotations; it also handles its own download. After a download, onDownloadEnd unzips the
 * package and reads the PostScript name from the font file. It renames the file to carry that name
 * and writes the path and name back with an insert-or-ignore followed by an update. Each rename is
 * recorded in a shared preferences map. Equality and hashing use only fontId.
 */
package com.renvozo.meitupic.meltenor.core.fonts.entity;

import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.DownloadEntity;

import java.io.File;

import app.meltenor.db.MelteNorDbHelper;
import db.meta.ColumnMeta;
import db.meta.TableMeta;
import files.FileUtils;
import app.font.FontUtils;
import app.font.TtfNameReader;
import gsonadapter.BooleanTypeAdapter;
import app.file2.FileNameUtils;
import prefs.PrefsHelper;

/**
 * 字体实体
 *
 */
@TableMeta(name = "FONT_ENTITY", simpleName = "FE", version = 52)
@Keep
public class FontEntity extends DownloadEntity {
    /**
     * Column-name constants that the ColumnMeta annotations below refer to.
     */
    public static final String SIZE = "SIZE";
    public static final String TTF_NAME = "TTF_NAME";//(Postscript name)
    public static final String MD5 = "MD5";
    public static final String FONT_NAME = "FONT_NAME";
    public static final String IS_ONLINE = "IS_ONLINE";
    public static final String URL = "URL";
    public static final String THUMBNAIL_SELECTED = "THUMBNAIL_SELECTED";
    public static final String THUMBNAIL_SELECTED_WHITE = "THUMBNAIL_SELECTED_WHITE";
    public static final String THUMBNAIL_UNSELECTED = "THUMBNAIL_UNSELECTED";
    public static final String HIDE = "HIDE";
    public static final String IS_DELETED = "IS_DELETED";
    public static final String PRELOAD = "PRELOAD";

    @ColumnMeta(columnName = IS_DELETED, defaultValue = "0")
    private Boolean isDeleted;

    public static final String ORDER = "ENTITY_ORDER";
    @ColumnMeta(columnName = ORDER)
    private Integer order;

    @SerializedName("font_id")
    @ColumnMeta(columnName = "FONT_ID", interfaceName = "font_id", primaryKey = true)
    private Long fontId; //字体id
    @SerializedName("font_name")
    @ColumnMeta(columnName = FONT_NAME, interfaceName = "font_name")
    private String fontName;//字体名称
    /**
     * FontBean's query joins DOWNLOAD_STATUS.MATERIAL_ID against this MD5 column.
     */
    @ColumnMeta(columnName = MD5)
    private Long md5;
    @ColumnMeta(columnName = IS_ONLINE, defaultValue = "1")
    private Boolean isOnline;
    @ColumnMeta(columnName = URL, interfaceName = "url")
    private String url;
    @ColumnMeta(columnName = HIDE, defaultValue = "0")
    private Boolean isHide;
    @ColumnMeta(columnName = SIZE, interfaceName = "size")
    private Integer size;
    /**
     * Parsed from the JSON key preload through BooleanTypeAdapter; null reads as false through
     * getPreload.
     */
    @JsonAdapter(BooleanTypeAdapter.class)
    @ColumnMeta(columnName = PRELOAD, version = 68, defaultValue = "0", interfaceName = "preload")
    private Boolean preload;
    @SerializedName("ttf_name")
    @ColumnMeta(columnName = TTF_NAME)//PostScript_Name
    private String ttfName;

    /**
     * Each thumbnail field accepts either its snake-case JSON key or the camel-case alternate.
     */
    @SerializedName(value = "thumbnail_blue", alternate = "thumbnailSelected")
    @ColumnMeta(columnName = THUMBNAIL_SELECTED, interfaceName = "thumbnail_blue")
    private String thumbnailSelected;//选中样式缩略图 blue
    @SerializedName(value = "thumbnail_white", alternate = "thumbnailSelectedWhite")
    @ColumnMeta(columnName = THUMBNAIL_SELECTED_WHITE, interfaceName = "thumbnail_white")
    private String thumbnailSelectedWhite;//选中样式缩略图 white
    @SerializedName(value = "thumbnail_black", alternate = "thumbnailUnSelected")
    @ColumnMeta(columnName = THUMBNAIL_UNSELECTED, interfaceName = "thumbnail_black")
    private String thumbnailUnSelected;//未选样式缩略图 black

    /**
     * First set to the unzipped path, then replaced by the path after the TTF rename.
     */
    @ColumnMeta(columnName = "FONT_PATH")
    private String fontPath;//字体路径

    public String getFontPath() {
        return fontPath;
    }

    public void setFontPath(String fontPath) {
        this.fontPath = fontPath;
    }

    /**
     * A null value counts as not deleted, matching the column default of 0.
     */
    public Boolean isDeleted() {
        return isDeleted == null ? false : isDeleted;
    }

    public void setDeleted(Boolean deleted) {
        isDeleted = deleted;
    }

    /**
     * Stores into the font_name_map preferences group; updateTtfName passes the replaced file-name
     * part as the first argument and the TTF name as the second.
     */
    public static void saveFontNameMapping(String postscriptName, String fileName) {
        PrefsHelper.putString("font_name_map", postscriptName, fileName);
    }

    /**
     * Looks up a key saved by saveFontNameMapping and returns null when nothing was stored.
     */
    public static String getMappingFontName(String postscriptName) {
        return PrefsHelper.getString("font_name_map", postscriptName, null);
    }

    /**
     * Tries TtfNameReader's PostScript name first; when that is null or empty, it falls back to
     * FontUtils.getFontAlias for the same path.
     */
    public static String getTtfName(@NonNull String path) {
        TtfNameReader reader = new TtfNameReader();
        reader.load(path);
        String ttfName = reader.getPostScriptName();
        if (TextUtils.isEmpty(ttfName)) {
            ttfName = FontUtils.getFontAlias(path);
        }
        return ttfName;
    }

    /**
     * Puts ttfName in place of the part of the file name that FileNameUtils.getFileName returns,
     * then renames the file. Example: path /fonts/abc.ttf, file name abc.ttf, part abc and ttfName
     * Foo-Bold give /fonts/Foo-Bold.ttf. The input path comes back unchanged when either name is
     * empty, when the new path equals the old one, or when renameTo fails. The mapping is saved
     * only after a successful rename.
     */
    public static String updateTtfName(final String path, final String ttfName) {
        final String fileName = FileUtils.getFileName(path);
        if (!TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(ttfName)) {
            String prefix = FileNameUtils.getFileName(fileName);
            // indexOf takes the first match, and any text before and after it in the file name is
            // kept.
            int start = fileName.indexOf(prefix);
            String suffix = fileName.substring(0, start) + ttfName + fileName.substring(start + prefix.length());
            // lastIndexOf targets the trailing file name, so an identical directory name earlier
            // in the path is left as it is.
            int pos = path.lastIndexOf(fileName);
            String newPath = path.substring(0, pos) + suffix + path.substring(pos + fileName.length());
            if (!path.equals(newPath)) {
                File src = new File(path);
                File dst = new File(newPath);
                if (src.renameTo(dst)) {
                    saveFontNameMapping(prefix, ttfName);
                    return newPath;
                }
            }
        }
        return path;
    }

    /**
     * ttfName must be set first because the rename uses it. fontPath ends up as the renamed path,
     * or the given path when no rename happened.
     */
    public void updateTtfName(String path) {
        ttfName = getTtfName(path);
        fontPath = updateTtfName(path, ttfName);
    }

    public long getFontId() {
        return fontId;
    }

    public void setFontId(long id) {
        this.fontId = id;
    }

    public String getFontName() {
        return fontName;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }


    /**
     * A null value counts as online, matching the column default of 1.
     */
    public boolean isOnline() {
        return isOnline == null ? true : isOnline;
    }

    public void setOnline(boolean online) {
        isOnline = online;
    }

    public void setUrl(String url) {
        this.url = url;
    }


    /**
     * A null value counts as not hidden, matching the column default of 0.
     */
    public boolean getHide() {
        return isHide == null ? false : isHide;
    }

    public void setHide(boolean hide) {
        isHide = hide;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getThumbnailSelected() {
        return thumbnailSelected;
    }

    public void setThumbnailSelected(String thumbnailSelected) {
        this.thumbnailSelected = thumbnailSelected;
    }

    public String getThumbnailSelectedWhite() {
        return thumbnailSelectedWhite;
    }

    public void setThumbnailSelectedWhite(String thumbnailSelectedWhite) {
        this.thumbnailSelectedWhite = thumbnailSelectedWhite;
    }

    public String getThumbnailUnSelected() {
        return thumbnailUnSelected;
    }

    public void setThumbnailUnSelected(String thumbnailUnSelected) {
        this.thumbnailUnSelected = thumbnailUnSelected;
    }

    public String getTtfName() {
        return ttfName;
    }

    public void setTtfName(String ttfName) {
        this.ttfName = ttfName;
    }

    public Long getMd5() {
        return md5;
    }

    public void setMd5(Long md5) {
        this.md5 = md5;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * A null value reads as false, matching the column default of 0.
     */
    public Boolean getPreload() {
        return preload == null ? false : preload;
    }

    public void setPreload(Boolean preload) {
        this.preload = preload;
    }

    /**
     * Two fonts are equal whenever their fontIds match, whatever their path, name or other fields.
     */
    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }
        if (!(object instanceof FontEntity)) {
            return false;
        }
        FontEntity that = (FontEntity) object;
        return that.getFontId() == getFontId();
    }

    /**
     * Uses the same id as equals, with 0 for a null id, so equal fonts hash alike.
     */
    @Override
    public int hashCode() {
        return fontId == null ? 0 : fontId.hashCode();
    }

    @Override
    public String getUrl() {
        return url;
    }

    /**
     * Only unzip code 0 counts as success. On success it reports a sourcedownload event with the
     * font name, stores the path, renames to the TTF name and writes the row. Any other code
     * returns false and changes nothing.
     */
    @Override
    public boolean onDownloadEnd(String filePath) {
        FontUtils.UnzipResult result = FontUtils.unzipFontPackage(filePath);
        if (result.code == 0) {
            EventReporter.onEvent("sourcedownload", "字体", getFontName());
            setFontPath(result.path);
            updateTtfName(result.path);
            onUnZipEnd();
        }
        return result.code == 0;
    }

    /**
     * Creates the font download directory before the download when it does not exist yet.
     */
    @Override
    public void onDownloadStart() {
        File dir = new File(getDownloadDirPath());
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    @Override
    public String getDownloadDirPath() {
        return FontUtils.fontDir;
    }

    /**
     * The insert must run first so the update always has a row. The update then sets FONT_PATH and
     * TTF_NAME whether the row was new or existed before. Both strings pass through
     * escapeSqlString; fontId is numeric and is concatenated directly.
     */
    public void onUnZipEnd() {
        final String INSTALL_FONT_ENTITY = "INSERT OR IGNORE INTO FONT_ENTITY (FONT_ID,FONT_PATH,TTF_NAME) VALUES (" + fontId + ",'" + escapeSqlString(fontPath) + "','" + escapeSqlString(ttfName) + "')";
        final String INSTALL_FONT_ENTITY_BAK2 = "UPDATE FONT_ENTITY SET FONT_PATH = '" + escapeSqlString(fontPath) + "',TTF_NAME = '" + escapeSqlString(ttfName) + "' WHERE FONT_ID = " + fontId;

        MelteNorDbHelper.getInstance().executeStatements(INSTALL_FONT_ENTITY, INSTALL_FONT_ENTITY_BAK2);
    }

    // 转义单引号, 使其可安全放入 SQL 字符串字面量
    private static String escapeSqlString(String value) {
        // String.valueOf turns null into the text null, and each single quote is doubled, so it's
        // becomes it''s.
        return String.valueOf(value).replace("'", "''");
    }
}
