/*
 * Describes a material whose content folder holds a plist configuration, from which it loads a
 * PatchedWorld and a duration in milliseconds. initExtraFieldsIfNeed passes the application
 * context to initPatchedWorldIfNeed. That method chooses between assets and the file system, reads
 * the duration through plistParser for online items, and hands an open stream to
 * parsePatchedWorld. parsePatchedWorld and getConfigFileName are empty hooks in this class, so
 * subclasses supply the actual parsing and the config file name. Callers read back the duration,
 * the PatchedWorld and two integer flags that are stored as database columns.
 */
package com.renvozo.meitupic.meltenor.core.entities;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.util.codingUtil.EssenceEvaluable;
import com.renvozo.library.uxkit.util.codingUtil.FieldDimensions;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.frame.patchedworld.PatchedWorld;
import com.renvozo.meitupic.meltenor.core.utils.parse.MTDict;

import db.meta.ColumnMeta;
import db.meta.TableMeta;
import files.FileUtils;
import logging.Logger2;
import filter.config.PlistParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 *
 * 包含有PatchedWorld的MaterialEntity。
 */
@EssenceEvaluable(dimensions = {"image_hue", "content"})
@TableMeta(name = "PUZZLE_ENTITY", simpleName = "PE", version = 31)
@Keep
public class PatchedWorldEntity extends MaterialEntity {
    private static final String TAG = "PatchedWorldEntity";
    public static final String CONFIG_NAME = "configuration.plist";
    // Divisor for the plist Duration value in plistParser, applied after it is multiplied
    // by 1000.
    private static final int PUZZLE_FRAME_NUM = 24;
    private static final String ROOT_CONFIG_KEY__DURATION = "Duration";

    /**
     * 时长，单位毫秒
     */
    private long mDuration;

    /**
     * 是否为彩色logo
     */
    @ColumnMeta(columnName = COLUMN_IS_COLOR_LOGO, interfaceName = "is_color_logo" ,extraInfo = true, version = 82)
    private Integer isColorLogo = 0;
    private static final String COLUMN_IS_COLOR_LOGO = "COLUMN_IS_COLOR_LOGO";
    @ColumnMeta(columnName = "MATERIAL_ID", primaryKey = true, interfaceName = "material_id")
    public Long materialId;
    // Stays null unless setPatchedWorld or subclass code assigns it; getPatchedWorld returns it as
    // is.
    @FieldDimensions(dimensions = { "image_hue", "content" })
    protected PatchedWorld patchedWorld = null;

    // A null value, like any value other than 1, reads as false in isWithFilter.
    @ColumnMeta(columnName = COLUMN_WITH_FILTER, interfaceName = "is_with_filter", extraInfo = true, version = 56)
    private Integer withFilter;

    private static final String COLUMN_WITH_FILTER = "WITH_FILTER";

    /**
     * 读取配置文件并解析PatchedWorld
     */
    private synchronized boolean initPatchedWorldIfNeed(Context ctx) {
        InputStream is = null;
        // Online items may live either in packaged assets or on disk, while items that are not
        // online are always read from the application's assets.
        if (isOnline()) {
            String contentDir = getContentDir();
            if (ctx == null || TextUtils.isEmpty(contentDir)) {
                return false;
            }
            try {
                // A relative path, or an absolute one that FileUtils does not accept as a
                // directory, is read from assets. Only an absolute path to a valid directory is
                // read through FileInputStream.
                if (!contentDir.startsWith(File.separator) || !FileUtils.isValidDir(contentDir)) {
                    is = ctx.getAssets().open(contentDir + File.separator + getConfigFileName());
                    // The duration always comes from CONFIG_NAME, even when getConfigFileName
                    // names another file. Passing an AssetManager makes plistParser read from
                    // assets.
                    plistParser(contentDir.concat(File.separator).concat(CONFIG_NAME), BaseApplication.getApplication().getAssets());//duration
                } else {
                    is = new FileInputStream(contentDir + File.separator + getConfigFileName());
                    // A null AssetManager makes plistParser read from the file system, and it
                    // resets the duration to 0 when the file is absent.
                    plistParser(contentDir.concat(File.separator).concat(CONFIG_NAME), null);
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            // Items that are not online skip plistParser, so their duration keeps whatever value
            // it already had.
            AssetManager am = BaseApplication.getApplication().getAssets();
            // The content dir and the file name are joined with no separator, so the content dir
            // must already end with one for the open to succeed.
            try {
                is = am.open(getContentDir() + getConfigFileName());
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        if (is != null) {
            try {
                // Parsing runs under this method's lock. Any exception here is logged and reported
                // as false, and the finally block still closes the stream.
                parsePatchedWorld(is);
            } catch (Exception e) {
                Logger2.error(TAG, e);
                return false;
            } finally {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
            // True means a stream was opened and parsed without throwing; it does not mean a
            // PatchedWorld was produced.
            return true;
        }
        return false;
    }

    // Reads the Duration key from each top-level dictionary of the plist, so when several
    // dictionaries carry it the last one wins. Errors, including an entry that fails the MTDict
    // cast, are printed and swallowed.
    private void plistParser(String configFilePath, AssetManager am) {
        try {
            File configFile = new File(configFilePath);
            // A missing file on disk resets the duration to 0 instead of keeping the previous
            // value.
            if (am == null && !configFile.exists()) {
                mDuration = 0;
                return;
            }

            PlistParser plist = new PlistParser();
            MTDict result = plist.parse(configFilePath, am);
            if (result != null) {
                for (int i = 0; i < result.count(); i++) {
                    MTDict dict = (MTDict) result.objectAt(i);
                    if (dict != null) {
                        String duration = (String) dict.get(ROOT_CONFIG_KEY__DURATION);
                        if (!TextUtils.isEmpty(duration)) {
                            // The value is scaled before dividing: "48" gives 48 * 1000 / 24
                            // = 2000, "36" gives 1500, and "20" gives 833. A non-numeric value
                            // throws, is caught below, and leaves the duration as it was.
                            mDuration = Integer.parseInt(duration) * 1000L / PUZZLE_FRAME_NUM;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public long getDuration() {
        return mDuration;
    }

    public PatchedWorld getPatchedWorld() {
        return this.patchedWorld;
    }

    @Override
    public boolean initExtraFieldsIfNeed() {
        return initPatchedWorldIfNeed(BaseApplication.getApplication());
    }

    // Only the stored value 1 counts; null and the default 0 both read as false.
    public boolean isColorLogoItem() {
        return (isColorLogo != null && isColorLogo == 1);
    }

    public boolean isWithFilter() {
        return (withFilter != null && withFilter == 1);
    }

    public void setDuration(long mDuration) {
        this.mDuration = mDuration;
    }

    public void setPatchedWorld(PatchedWorld patchedWorld) {
        this.patchedWorld = patchedWorld;
    }

    // Returns false unconditionally, whether or not the PatchedWorld was loaded.
    @Override
    public boolean isFullyInitialized() {
        return false;
    }

    // Empty hook: this class reads nothing from the stream, and initPatchedWorldIfNeed closes it
    // afterwards.
    protected void parsePatchedWorld(InputStream is) throws IOException {
    }

    public void filterInvalidVisualPatch(int poiFlag) {
    }

    // Supplies the file name that initPatchedWorldIfNeed opens and passes to parsePatchedWorld;
    // this class returns null.
    protected String getConfigFileName() {
        return null;
    }

}
