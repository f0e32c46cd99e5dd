/*
 * Stores user-made cutout stickers as PNG files on external storage, and keeps their ids and
 * timestamps as a JSON array in preferences. Each instance holds a type index that picks, from
 * three parallel arrays, the preference table, the id base and the material directory. Index 1
 * uses the video values, and indexes 0, 2 and 3 share the picture values. addSticker writes a
 * scaled image and a thumbnail, takes the next id from a stored counter, appends a record and
 * posts a StickerAddedEvent. The other instance methods read or rewrite that same record list, and
 * the sticker id names both the directory and the PNG file.
 */
package com.renvozo.meitupic.framework.pushagent.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import androidx.annotation.Keep;

import app.bitmap.BitmapUtil;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.entities.TextEntity;
import com.renvozo.pug.core.PugLog;
import json.JsonUtils;
import logging.AppLogger;
import org.greenrobot.eventbus.EventBus;
import prefs.PrefsHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CustomizedStickerHelper {
    /**
     * The three arrays are indexed by type and must stay aligned; a type outside 0 to 3 throws
     * ArrayIndexOutOfBoundsException the first time any of them is read.
     */
    private static final String[] stickerTypes = {
            "STICKER_CUTOUTS",
            "VIDEOEDIT_STICKER_CUTOUTS",
            "STICKER_CUTOUTS",
            "STICKER_CUTOUTS"};

    /**
     * A sticker id is this base plus the stored counter; for type 0, the third sticker gets
     * 1012_9000_0000 + 3 = 101290000003.
     */
    private static final long[] stickerCategoryIds = {
            1012_9000_0000L,
            6060_9000_0000L,
            1012_9000_0000L,
            1012_9000_0000L};

    /**
     * Built once, when the class loads, from the external storage root and the package name; each
     * path ends with a separator so an id can be appended directly.
     */
    private static final String[] materialDirs = {
            Environment.getExternalStorageDirectory() + "/Android/data/" + BaseApplication.getApplication().getPackageName() + "/files/material/1012" + File.separatorChar,
            Environment.getExternalStorageDirectory() + "/Android/data/" + BaseApplication.getApplication().getPackageName() + "/files/material/6060" + File.separatorChar,
            Environment.getExternalStorageDirectory() + "/Android/data/" + BaseApplication.getApplication().getPackageName() + "/files/material/1012" + File.separatorChar,
            Environment.getExternalStorageDirectory() + "/Android/data/" + BaseApplication.getApplication().getPackageName() + "/files/material/1012" + File.separatorChar};

    private int type;

    public static CustomizedStickerHelper createCutoutHelper() {
        return new CustomizedStickerHelper(0);
    }

    /**
     * The index is not range-checked here; a bad value fails only when an array is first read.
     */
    public static CustomizedStickerHelper createHelper(int stickerType) {
        return new CustomizedStickerHelper(stickerType);
    }

    public static CustomizedStickerHelper createVideoHelper() {
        return new CustomizedStickerHelper(1);
    }

    /**
     * Returns the input itself when it is null or already fits, and a new scaled bitmap otherwise;
     * if scaling throws, it returns null. Callers compare the result with the input to decide
     * whether to recycle it.
     */
    private static Bitmap scaleBitmap(Bitmap bitmap, int sx, int sy) {
        if (bitmap != null && (bitmap.getWidth() > sx || bitmap.getHeight() > sy)) {
            int[] dxy = computeScaledSize(bitmap.getWidth(), bitmap.getHeight(), sx, sy);
            try {
                bitmap = Bitmap.createScaledBitmap(bitmap, dxy[0], dxy[1], false);
            } catch (Exception e) {
                AppLogger.logException(e);
                bitmap = null;
            }
        }

        return bitmap;
    }

    /**
     * Returns null when the file cannot be opened or decoded, and the stream is closed in every
     * case.
     */
    public static Bitmap decodeBitmap(String path) {
        FileInputStream is = null;
        Bitmap bitmap = null;

        try {
            is = new FileInputStream(path);
            bitmap = BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            e.printStackTrace();
            bitmap = null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bitmap;
    }

    /**
     * Fits the size into the given bounds, keeping the aspect ratio.
     */
    public static int[] computeScaledSize(int x, int y, int sx, int sy) {
        // Width is clamped first and height second, and each result is truncated to an int; for
        // 1200x800 into 600x600, r is 1.5, x becomes 600 and y becomes 400, and the height check
        // then does nothing.
        float r = (float) x / (float) y;
        if (x > sx) {
            x = sx;
            y = (int) ((float) x / r);
        }

        if (y > sy) {
            y = sy;
            x = (int) ((float) y * r);
        }

        return new int[]{x, y};
    }

    /**
     * Returns true once compress returns without throwing; a null bitmap or a file with no parent
     * ends in a caught exception and false. PNG is lossless, so the quality value 100 has no
     * effect.
     */
    public static boolean saveBitmap(Bitmap bitmap, File outputFile) {
        FileOutputStream os = null;
        boolean b = false;
        try {
            outputFile.getParentFile().mkdirs();
            os = new FileOutputStream(outputFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            b = true;
        } catch (Exception e) {
            PugLog.recordThrowable("IMGSAVE", e);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    AppLogger.logException(e);
                }
            }
        }
        return b;
    }

    private CustomizedStickerHelper(int type) {
        this.type = type;
    }

    /**
     * Returns null when nothing is stored or the stored string is empty, so every caller checks
     * for null before iterating.
     */
    private TextWrapper[] loadTexts() {
        String data = PrefsHelper.getString(stickerTypes[type], "SP_KEY_STICKER_CUTOUT_TEXTS", null);
        if (data == null || data.length() == 0) {
            return null;
        } else {
            return JsonUtils.getGson().fromJson(data, TextWrapper[].class);
        }
    }

    /**
     * Replaces the whole stored list; there is no partial update.
     */
    private void saveTexts(TextWrapper[] texts) {
        String data = JsonUtils.getGson().toJson(texts);
        PrefsHelper.putString(stickerTypes[type], "SP_KEY_STICKER_CUTOUT_TEXTS", data);
    }

    public static TextEntity createTextEntity(long pos, long categoryIdBase, long baseCategoryId, String name, String preview, long latestTouch, long createTime) {
        // The constructor is given the current time, while createTime is stored separately as the
        // downloaded time and latestTouch as the last-used time.
        TextEntity te = new TextEntity(pos, categoryIdBase, name, preview, System.currentTimeMillis());
        te.setCategoryId(baseCategoryId);
        te.setLastUsedTime(latestTouch);
        te.setOnline(true);
        te.setPreviewUrl(preview);
        te.setDownloadedTime(createTime);
        te.setDownloadStatus(2);
        return te;
    }

    /**
     * The list is rewritten without the matching record even when no id matched. The directory is
     * deleted last because File.delete removes only an empty directory, and a failed delete is
     * ignored.
     */
    public void deleteSticker(long stickerId) {
        TextWrapper[] wts = loadTexts();
        if (wts == null) {
            return;
        }
        List<TextWrapper> remainedTextWrappers = new ArrayList<>();
        for (TextWrapper tw : wts) {
            if (tw.stickerId != stickerId) {
                remainedTextWrappers.add(tw);
            }
        }
        saveTexts(remainedTextWrappers.toArray(new TextWrapper[remainedTextWrappers.size()]));
        File dir = new File(materialDirs[type] + stickerId + File.separatorChar);
        File file = new File(dir, stickerId + ".png");
        File preview = new File(dir, "thumbnail");
        file.delete();
        preview.delete();
        dir.delete();
    }

    /**
     * Returns one entity per stored record, in stored order; it creates each directory if missing
     * but does not check that the image files exist.
     */
    public List<TextEntity> listEntities() {
        List<TextEntity> list = new ArrayList<>();

        TextWrapper[] wts = loadTexts();
        if (wts == null) {
            return list;
        }

        long categoryIdBase;
        long baseCategoryId;

        // Type 1 takes the video category values, and every other type takes the picture ones.
        if (type == 1) {
            categoryIdBase = 606090000L;
            baseCategoryId = Category.VIDEO_STICKER.getCategoryId();
        } else {
            categoryIdBase = 1012_7777L;
            baseCategoryId = Category.STICKER.getCategoryId();
        }

        for (TextWrapper tw : wts) {
            String idStr = String.valueOf(tw.stickerId);
            File dir = new File(materialDirs[type] + idStr + File.separatorChar);
            dir.mkdirs();
            File file = new File(dir, idStr + ".png");
            File preview = new File(dir, "thumbnail");
            TextEntity te = createTextEntity(tw.stickerId, categoryIdBase, baseCategoryId, file.getAbsolutePath(), preview.getAbsolutePath(), tw.lastAccessTime, tw.createTime);

            list.add(te);
        }

        return list;
    }

    /**
     * Returns an entity for the first record whose id matches, or null when there is no list or no
     * match.
     */
    public TextEntity findEntity(long materialId) {
        TextWrapper[] wts = loadTexts();
        if (wts == null) {
            return null;
        }

        TextEntity te = null;
        for (TextWrapper tw : wts) {
            if (tw.stickerId == materialId) {
                String idStr = String.valueOf(tw.stickerId);
                File dir = new File(materialDirs[type] + idStr + File.separatorChar);
                dir.mkdirs();
                File file = new File(dir, idStr + ".png");
                File preview = new File(dir, "thumbnail");
                long categoryIdBase;
                long baseCategoryId;

                if (type == 1) {
                    categoryIdBase = 606090000L;
                    baseCategoryId = Category.VIDEO_STICKER.getCategoryId();
                } else {
                    categoryIdBase = 1012_7777L;
                    baseCategoryId = Category.STICKER.getCategoryId();
                }

                te = createTextEntity(tw.stickerId, categoryIdBase, baseCategoryId, file.getAbsolutePath(), preview.getAbsolutePath(), tw.lastAccessTime, tw.createTime);

                break;
            }
        }

        return te;
    }

    public String getPreferenceKey() {
        return stickerTypes[type];
    }

    public long getIdBase() {
        return stickerCategoryIds[type];
    }

    public StickerAddedEvent addSticker(Bitmap bitmap, boolean recycle) {
        // A negative stored counter is treated as 0 before it is incremented, so the first sticker
        // gets base + 1.
        int last = PrefsHelper.getInt(stickerTypes[type], "SP_KEY_STICKER_CUTOUT_LATEST_ID");
        if (last < 0) {
            last = 0;
        }

        last++;

        long stickerId = stickerCategoryIds[type] + last;
        String materialName = String.valueOf(stickerId);
        File saveDir = new File(materialDirs[type] + materialName + File.separatorChar);
        saveDir.mkdirs();
        File previewFile = new File(saveDir, "thumbnail");
        File file = new File(saveDir, materialName + ".png");
        // The main image is limited to 600x600 and the thumbnail to 160x160, both scaled from the
        // original bitmap.
        Bitmap b = scaleBitmap(bitmap, 600, 600);
        boolean ok = saveBitmap(b, file);
        // Only the scaled copy is recycled here; the caller's bitmap stays alive for the thumbnail
        // step.
        if (b != bitmap) {
            b.recycle();
        }

        // The thumbnail is attempted only after the main image has been saved, and ok ends true
        // only if both writes succeed.
        if (ok) {
            b = scaleBitmap(bitmap, 160, 160);
            ok = false;
            if (BitmapUtil.isValid(b)) {
                ok = saveBitmap(b, previewFile);
            }
            if (b != null && b != bitmap && !b.isRecycled()) {
                b.recycle();
            }
        }

        // The caller's bitmap is recycled only on request, and only after both scaled copies have
        // been made.
        if (recycle && !bitmap.isRecycled()) {
            bitmap.recycle();
        }

        // The counter is stored only on success, so after a failure the next call reuses the same
        // id and overwrites that directory.
        if (ok) {
            PrefsHelper.putInt(stickerTypes[type], "SP_KEY_STICKER_CUTOUT_LATEST_ID", last);
            TextWrapper wpr = new TextWrapper(stickerId, System.currentTimeMillis());
            TextWrapper[] wrappers = loadTexts();
            List<TextWrapper> list;
            if (wrappers != null) {
                list = new ArrayList<>(Arrays.asList(wrappers));
            } else {
                list = new ArrayList<>();
            }
            list.add(wpr);
            TextWrapper[] twps = list.toArray(new TextWrapper[list.size()]);
            saveTexts(twps);

            long categoryIdBase;
            long baseCategoryId;

            if (type == 1) {
                categoryIdBase = 606090000L;
                baseCategoryId = Category.VIDEO_STICKER.getCategoryId();
            } else {
                categoryIdBase = 1012_7777L;
                baseCategoryId = Category.STICKER.getCategoryId();
            }

            TextEntity te = createTextEntity(wpr.stickerId, categoryIdBase, baseCategoryId, file.getAbsolutePath(), previewFile.getAbsolutePath(), wpr.lastAccessTime, wpr.createTime);

            StickerAddedEvent event = new StickerAddedEvent(te, type);
            // The event is both posted on the default EventBus and returned, so the caller gets it
            // even without subscribing.
            EventBus.getDefault().post(event);

            return event;
        } else {
            return null;
        }
    }

    /**
     * Updates only the first matching record's access time, and rewrites the list even when no
     * record matched.
     */
    public void touchSticker(long stickerId) {
        TextWrapper[] wrappers = loadTexts();
        if (wrappers == null) {
            return;
        }

        for (TextWrapper wrapper : wrappers) {
            if (wrapper.stickerId == stickerId) {
                wrapper.lastAccessTime = System.currentTimeMillis();
                break;
            }
        }

        saveTexts(wrappers);
    }

    @Keep
    public static class TextWrapper {
        long stickerId;
        long createTime;
        long lastAccessTime;

        TextWrapper(long stickerId, long time) {
            this.stickerId = stickerId;
            createTime = time;
            lastAccessTime = time;
        }
    }
}
