/*
 * Manages watermark logos: custom logos, the selected logo and recent handwritten logos are stored
 * as Gson JSON under keys of the "LOGOS" preference store, and custom logos are also mirrored in
 * the static cache logoList. getSelectedLogo decides which logo is active from the region check,
 * the remote switch, the account state and the camera watermark setting, and the label getters and
 * the drawing methods build on it. Drawing wraps a Bitmap in a NativeBitmap: id 1 means the
 * built-in logo, which only runs a filter, and any other id except the -1 "none" marker draws the
 * logo file scaled and clamped inside the image. addLogo and removeLogo update both the cache and
 * the stored JSON.
 */
package logo2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.renvozo.album2.logo.LogoEntity;
import com.renvozo.core.imageloader.ImageInfo;
import com.renvozo.core.imageloader.MteImageLoader;
import com.renvozo.core.processor.FilterProcessor;
import com.renvozo.core.processor.MteDrawTextProcessor;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.gdpr.GdprUtils;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.util.pushUtil.GsonHolder;
import com.renvozo.meitupic.meltenor.core.entities.TextEntity;
import com.renvozo.pug.core.PugLog;
import com.renvozo.mtcommunity.accounts.AccountLoginHelper;
import com.renvozo.util.LogoPlaceholder;

import app.config2.OnOffSwitchConfig;
import display.DensityUtils;
import app.bitmap.BitmapUtil;
import ui.BitmapUtils;
import app.prefs.PreferenceUtils;
import org.greenrobot.eventbus.EventBus;
import app.camera.settings.CameraSettings;
import storage.FileUtils;
import prefs.PrefsHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class LogoHelper {

    /**
     * logo区域红点是否显示
     */
    public static void setTabLogoRed(boolean shown) {
        // The inverse of shown is stored, and isTabLogoRedVisible negates it again, so with
        // nothing stored the dot counts as visible.
        PreferenceUtils.putBoolean(BaseApplication.getApplication(), "SP_KEY_TAB_LOGO_RED", !shown);
    }

    /**
     * 保存选择的logo
     */
    public static void saveSelectedLogo(LogoEntity entity) {
        // A null selection is stored as an entity with id -1 rather than removing the key, which
        // lets getSelectedLogo tell "chosen none" (JSON present) from "never set" (JSON null).
        if (entity == null) {
            entity = new LogoEntity();
            entity.setId(-1);
        }
        PrefsHelper.putString("LOGOS", "SP_KEY_SELECTED_LOGO", GsonHolder.get().toJson(entity));
    }

    /**
     * 增加自定义logo
     *
     * @param imagePath 底图的path
     */
    public static void addLogo(LogoEntity logo, String imagePath, boolean needSendNotificationEvent) {
        // The copy only happens when the source exists, so a missing image still adds the entity,
        // keeping whatever save path it already had.
        if (FileUtils.exists(imagePath)) {//地址存在
            File parentFile = new File(materialDirPath + logo.getId() + File.separatorChar);
            parentFile.mkdirs();
            //复制文件到制定目录下面
            File saveFile = new File(parentFile, logo.getId() + ".png");
            FileUtils.copy(new File(imagePath), saveFile);
            logo.setSave_path(saveFile.getPath());
        }
        LogoEntity[] logos = getSavedLogos();
        List<LogoEntity> list = null;
        if (logos != null) {
            list = new ArrayList<LogoEntity>(Arrays.asList(logos));
        } else {
            list = new ArrayList<LogoEntity>();
        }
        list.add(logo);
        // The cache must be loaded before saveLogos writes the new array; loading afterwards would
        // read the new logo from storage and the insert below would add it a second time.
        if (logoList == null) {
            getLogoList();
        }
        saveLogos(list.toArray(new LogoEntity[0]));

        boolean addDefaultLogo = false;
        int size = logoList.size();
        // If the cache starts with an id-0 entry, the new logo goes right after it; otherwise it
        // becomes the first entry. With cache [id0, A], adding B gives [id0, B, A].
        if (size > 0 && logoList.getFirst().getId() == 0) {
            logoList.add(1, logo);
            addDefaultLogo = true;
        }
        if (!addDefaultLogo) {
            logoList.add(0, logo);
        }
        if (needSendNotificationEvent) {
            EventBus.getDefault().post(logo);
        }
    }

    /**
     * Lazily filled by getLogoList, newest first; addLogo and removeLogo modify it in place, and
     * it is never reset in this class.
     */
    private static LinkedList<LogoEntity> logoList = null;

    /**
     * 提取描边后，在四周留出边距绘制到新的位图上
     */
    public static Bitmap addCutoutBorder(Bitmap srcBitmap) {
        // A null bitmap is only logged here; getWidth is still called on it below.
        if (srcBitmap != null) {
            Log.d("LogoHelper", "cutoutBitmap: " + srcBitmap.toString());
        }else{
            Log.d("LogoHelper", "cutoutBitmap: srcBitmap == null");
        }
        //提取黑色描边
        FilterProcessor.renderCutoutProc(srcBitmap);
        //画背景图
        int offset = DensityUtils.dip2px(10.0f);//描边大小
        Rect srcRect = new Rect(0, 0, srcBitmap.getWidth(), srcBitmap.getHeight());
        Bitmap outboundBitmap = Bitmap.createBitmap(srcRect.width() + offset * 2, srcRect.height() + offset * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outboundBitmap);
        Paint paintBackground = new Paint();
        paintBackground.setAntiAlias(true);
        paintBackground.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paintBackground.setFilterBitmap(true);
        canvas.drawBitmap(srcBitmap, srcRect, new Rect(offset, offset, offset + srcRect.width(), offset + srcRect.height()), paintBackground);
        return outboundBitmap;
    }


    /**
     * Returns a fresh copy of the cache, so callers can change the returned list without touching
     * logoList.
     */
    public static List<LogoEntity> getLogoList() {
        if (logoList == null) {
            logoList = new LinkedList<LogoEntity>();
            LogoEntity[] savedLogos = getSavedLogos();
            if (savedLogos != null) {
                logoList.addAll(Arrays.asList(savedLogos));
                // Sorted by createTime, descending, so times 100, 300, 200 become 300, 200, 100; a
                // null entry compared as lhs is placed first.
                Collections.sort(logoList, new Comparator<LogoEntity>() {
                    @Override
                    public int compare(LogoEntity lhs, LogoEntity rhs) {
                        if (lhs == null) return -1;
                        if (rhs == null) return 1;
                        return Long.compare(rhs.getCreateTime(), lhs.getCreateTime());
                    }
                });
            }
        }
        List<LogoEntity> list = new LinkedList<LogoEntity>();
        if (logoList != null && logoList.size() > 0) {
            list.addAll(logoList);
        }
        return list;
    }

    /**
     * 返回包含默认LOGO和自定义LOGO的列表
     */
    public static List<LogoEntity> getLogoListWithDefault(Context context, boolean hasDefault) {
        // A new list is built on each call, so inserting the default at index 0 never reaches the
        // cache.
        List<LogoEntity> list = new LinkedList<LogoEntity>();
        List<LogoEntity> logos = getLogoList();
        if (logos != null) {
            list.addAll(logos);
        }
        if (hasDefault) {
            list.add(0, createDefaultLogo(context));
        }
        return list;
    }

    /**
     * 创建默认LOGO
     */
    public static LogoEntity createDefaultLogo(Context context) {
        LogoEntity entity = new LogoEntity();
        entity.setId(1);
        entity.setCenterX(0.1f);
        entity.setCenterY(0.9f);
        entity.setHeight(216);
        entity.setWidth(216);
        entity.setSave_path("");
        return entity;
    }

    /**
     * 创建 用于文字编辑的实体
     */
    public static TextEntity createTextEntity() {
        TextEntity baseText = new TextEntity();
        baseText.setMaterialId(2400);
        baseText.setCategoryId(2400);
        // Uses the bitmap last kept by saveHandWriteLogo, so it is null until one has been saved.
        baseText.backgroundBitmap = sourceBitmap;
        return baseText;
    }

    /**
     * Returns WATERMARK only when the camera watermark setting is on and a logo other than the -1
     * marker is selected; otherwise NONE.
     */
    public static String getWatermarkName() {
        String source = NONE;
        boolean enableLogo = CameraSettings.arWatermarkEnabled.getValue();
        LogoEntity entity = getSelectedLogo();
        if (enableLogo && entity != null && entity.getId() != -1) {
            source = WATERMARK;
        }
        return source;
    }

    /**
     * Returns an empty string when no logo applies. CUSTOM needs both needBothCategory and a
     * non-built-in id; otherwise DEFAULT, even for custom logos.
     */
    public static String getLogoCategory(boolean needBothCategory) {
        String source = "";
        boolean enableLogo = CameraSettings.arWatermarkEnabled.getValue();
        LogoEntity entity = getSelectedLogo();
        if (enableLogo && entity != null && entity.getId() != -1) {
            if (needBothCategory && entity.getId() != 1) {
                source = CUSTOM;
            } else {
                source = DEFAULT;
            }
        }
        return source;
    }

    /**
     * Same checks as getWatermarkName, but splits the result into the built-in label for id 1 and
     * the custom label for any other id.
     */
    public static String getLogoSource() {
        String source = NONE;
        boolean enableLogo = CameraSettings.arWatermarkEnabled.getValue();
        LogoEntity entity = getSelectedLogo();
        if (enableLogo && entity != null && entity.getId() != -1) {
            if (entity.getId() == 1) {
                source = BRAND_WATERMARK;
            } else {
                source = CUSTOM_WARTERMATK;
            }
        }
        return source;
    }

    /**
     * 最近使用的LOGO
     */
    public static ArrayList<LogoEntity> getRecentLogos() {
        // Never returns null: an empty or missing entry yields a new empty, modifiable list, which
        // saveHandWriteLogo prepends to.
        LogoEntity[] savedLogos = null;
        String savedJson = PrefsHelper.getString("LOGOS", "SP_KEY_RECENT_LOGOS", null);
        if (!TextUtils.isEmpty(savedJson)) {
            savedLogos = (LogoEntity[]) GsonHolder.get().fromJson(savedJson, LogoEntity[].class);
        }

        ArrayList<LogoEntity> recentLogoList = null;
        if (savedLogos != null) {
            recentLogoList = new ArrayList<LogoEntity>(Arrays.asList(savedLogos));
        } else {
            recentLogoList = new ArrayList<LogoEntity>();
        }
        return recentLogoList;
    }

    /**
     * 本地已保存了的logo
     */
    public static LogoEntity[] getSavedLogos() {
        // Returns null, not an empty array, when nothing is stored, so callers must check for
        // null.
        String savedJson = PrefsHelper.getString("LOGOS", "SP_KEY_LOGOS", null);
        if (savedJson == null || savedJson.length() == 0) {
            return null;
        }

        return GsonHolder.get().fromJson(savedJson, LogoEntity[].class);
    }

    /**
     * 当前选好的logo
     */
    public static LogoEntity getSelectedLogo() {
        // When personalised logos are allowed, the stored selection is read. A parse failure is
        // logged and leaves logo null, so the result is null unless the fallback below applies.
        if (canUseLogo()) {
            String json = PrefsHelper.getString("LOGOS", "SP_KEY_SELECTED_LOGO", null);
            LogoEntity logo = null;
            try {
                if (!TextUtils.isEmpty(json)) {
                    logo = GsonHolder.get().fromJson(json, LogoEntity.class);
                }
            } catch (Throwable e) {
                PugLog.recordThrowable("LogoHelper", e);
            }
            // The fallback needs json == null, meaning a selection was never stored; an explicit
            // "none" (id -1) is returned as stored.
            if (!AccountLoginHelper.isAccountEnabled() && json == null) {
                //如果未设置过或者退出登陆情况下 ，旧开关开 且 logo都没有配置的情况 默认选中默认水印
                return CameraSettings.arWatermarkEnabled.getValue() ? createDefaultLogo(BaseApplication.getApplication()) : null;
            } else {
                return logo;
            }
        } else {
            //不能使用个性化水印时，若开关打开返回默认水印信息，否则返回null
            return CameraSettings.arWatermarkEnabled.getValue() ? createDefaultLogo(BaseApplication.getApplication()) : null;
        }
    }

    /**
     * Label strings returned by getWatermarkName, getLogoCategory and getLogoSource.
     */
    private static final String BRAND_WATERMARK = "示例水印";
    private static final String CUSTOM_WARTERMATK = "个人水印";//个人水印
    private static final String DEFAULT = "默认"; // 默认
    private static final String CUSTOM = "个人";//个人
    private static final String WATERMARK = "示例水印";
    private static final String NONE = "无"; // 无

    /**
     * 是否可以使用个性化水印
     */
    public static boolean canUseLogo() {
        // Both must hold: outside the GDPR region and the remote watermark switch open.
        return !GdprUtils.isInGdprRegion() && OnOffSwitchConfig.isWatermarkSwitchOpen();
    }

    /**
     * 是否设置了logo
     */
    public static boolean hasLogoSelected() {
        LogoEntity logo = getSelectedLogo();
        // Treats the built-in default (id 1) as selected too.
        return logo != null && logo.getId() > -1;
    }


    public static boolean isTabLogoRedVisible() {
        return !PreferenceUtils.getBoolean(BaseApplication.getApplication(), "SP_KEY_TAB_LOGO_RED", false);
    }


    /**
     * 是否未设置logo
     */
    public static boolean isNoLogoSelected() {
        LogoEntity logo = getSelectedLogo();
        return logo == null || logo.getId() == -1;
    }

    /**
     * 给位图 加上水印
     */
    public static Bitmap applySelectedLogo(Bitmap bitmap, boolean isNeedDefaultFilter) {
        // An unavailable bitmap is returned unchanged; otherwise the result is the NativeBitmap's
        // image after drawing, which may be a different object from the input.
        if (BitmapUtils.isAvailable(bitmap)) {
            NativeBitmap nativeBitmap = NativeBitmap.createBitmap(bitmap);
            applySelectedLogoToNative(nativeBitmap, isNeedDefaultFilter);
            if (nativeBitmap != null) {
                bitmap = nativeBitmap.getImage();
            }
        }

        return bitmap;
    }

    /**
     * 给图添加水印
     *
     * @param logo 水印实体
     * @param bmp  加水印的图
     * @return 资源图添加水印后的图
     */
    public static Bitmap applyLogo(LogoEntity logo, Bitmap bmp, boolean isNeedDefaultFilter) {
        if (BitmapUtils.isAvailable(bmp)) {
            NativeBitmap nativeBitmap = NativeBitmap.createBitmap(bmp);
            applyLogoOnNative(logo, nativeBitmap, isNeedDefaultFilter);
            if (nativeBitmap != null) {
                bmp = nativeBitmap.getImage();
            }
        }

        return bmp;
    }


    public static Bitmap tempBitmap;

    /**
     * 添加水印
     */
    private static void drawLogo(LogoEntity logo, final NativeBitmap nativeBitmap) {
        // Returns without drawing for a null logo or the -1 marker; only the logo file's bounds
        // are decoded first, to size it before the full decode.
        if (logo == null || logo.getId() == -1) {
            return;
        }

        float yLogo = nativeBitmap.getHeight() * logo.getCenterY();
        float xLogo = nativeBitmap.getWidth() * logo.getCenterX();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(logo.getSave_path(), opts);
        float scale;
        // By default the logo width is widthRatio of the image width and the height keeps the
        // file's aspect. On a 800x1000 image with ratio 0.25 and a 400x200 file: width 200, height
        // 100, scale 0.5.
        float width = nativeBitmap.getWidth() * logo.getWidthRatio();
        float height = (opts.outHeight) * (width / opts.outWidth);
        // On landscape images not adjusted by the user the ratio applies to height instead. For
        // 1000x800, ratio 0.25 and a 400x200 file: height 200, width 400, scale 1.0. If the right
        // edge would overflow, the centre moves right by half the ratio width and is clamped
        // later.
        if (!logo.isUserAdjust() && nativeBitmap.getWidth() > nativeBitmap.getHeight()) {
            height = nativeBitmap.getHeight() * logo.getWidthRatio();
            width = (opts.outWidth) * (height / opts.outHeight);
            if (1.0f - logo.getCenterX() < logo.getWidthRatio()) {
                xLogo = xLogo + logo.getWidthRatio() / 2 * nativeBitmap.getWidth();
            }
        }
        // Too-tall results are scaled to the image height; the width check afterwards can override
        // this and fit the logo to the image width.
        if (height > nativeBitmap.getHeight()) {
            scale = nativeBitmap.getHeight() / (opts.outHeight + 0f);
            width = (opts.outWidth) * scale;
        } else {
            scale = width / (opts.outWidth + 0f);
        }
        if (width > nativeBitmap.getWidth()) {
            scale = nativeBitmap.getWidth() / (opts.outWidth + 0f);
        }
        Bitmap logoBitmap = BitmapFactory.decodeFile(logo.getSave_path());
        // 缩放至适当比例
        logoBitmap = BitmapUtils.scale(logoBitmap, scale, true);
        if (!BitmapUtils.isAvailable(logoBitmap)) {
            return;
        }
        // The x and y values are clamped by half the logo size, so they act as the logo's centre
        // and the whole logo stays inside the image. A 200-wide logo at x=50 moves to x=100.
        int logoW = logoBitmap.getWidth() / 2;
        if (xLogo - logoW < 0) {
            xLogo = logoW;
        } else if (xLogo + logoW > nativeBitmap.getWidth()) {
            xLogo = nativeBitmap.getWidth() - logoW;
        }
        int logoH = logoBitmap.getHeight() / 2;
        if (yLogo - logoH < 0) {
            yLogo = logoH;
        } else if (yLogo + logoH > nativeBitmap.getHeight()) {
            yLogo = nativeBitmap.getHeight() - logoH;
        }
        if (!BitmapUtil.isValid(logoBitmap) || nativeBitmap.isRecycled()) {
            return;
        }
        MteDrawTextProcessor.drawTextWithMultiply(nativeBitmap, logoBitmap, (int) xLogo, (int) yLogo, 1.0f, 0f);
    }

    public static Bitmap sourceBitmap;
    public static Bitmap logoBitmap;

    public static void applyLogoOnNative(LogoEntity logo, NativeBitmap nativeBitmap, boolean isNeedDefaultFilter) {
        // The built-in logo (id 1) never draws a file; it only runs the placeholder filter when
        // requested. A null logo does nothing.
        if (logo != null && logo.getId() == 1) {
            if (isNeedDefaultFilter) {
                applyDefaultFilter(nativeBitmap);
            }
        } else if (logo != null) {
            drawLogo(logo, nativeBitmap);
        }
    }

    /**
     * 在NativeBitmap上添加水印
     */
    public static void applySelectedLogoToNative(NativeBitmap nativeBitmap, boolean isNeedDefaultFilter) {
        applyLogoOnNative(getSelectedLogo(), nativeBitmap, isNeedDefaultFilter);
    }

    /**
     * 设置默认logo的时候 应用模拟的滤镜
     */
    public static void applyDefaultFilter(NativeBitmap nativeBitmap) {
        LogoPlaceholder.applyDefaultLogo(nativeBitmap);// 设置水印
    }


    /**
     * 导出图片, 路径为 dstPath
     *
     * @param srcPath  图片路径
     * @param dstPath  输出路径
     */
    public static boolean exportLogoImage(LogoEntity logo, String srcPath, String dstPath, boolean isEditor) {
        // Fails when the source can't be decoded. Both paths write JPEG at quality 100, and
        // isEditor is passed on as the default-filter flag.
        Bitmap src = BitmapFactory.decodeFile(srcPath);
        if (!BitmapUtils.isAvailable(src)) {
            return false;
        }
        if (logo != null && logo.getId() != -1) {
            Bitmap dst = applyLogo(logo, src, isEditor);
            if (BitmapUtils.isAvailable(dst)) {
                return BitmapUtil.saveBitmap(dst, dstPath, 100, ImageInfo.ImageFormat.JPEG);
            }
        } else {
            return BitmapUtil.saveBitmap(src, dstPath, 100, ImageInfo.ImageFormat.JPEG);
        }
        return false;
    }

    /**
     * 删除logo
     */
    public static void removeLogo(LogoEntity logo) {
        // Works on a copy so the iterator can remove from it while the same entry is taken out of
        // the cache. Only the first entry with a matching id goes. logo must not be null, and the
        // event is posted even when no entry matched.
        List<LogoEntity> list = new LinkedList<LogoEntity>();
        list.addAll(getLogoList());
        Iterator<LogoEntity> iterator = list.iterator();
        while (iterator.hasNext()) {
            LogoEntity oldLogo = iterator.next();
            if (oldLogo.getId() == logo.getId()) {
                iterator.remove();
                logoList.remove(oldLogo);
                break;
            }
        }
        // The persisted array takes the cache's sorted order, newest first.
        saveLogos(list.toArray(new LogoEntity[0]));

        EventBus.getDefault().post(logo);
    }

    /**
     * 持久化已有的logo列表
     */
    public static void saveLogos(LogoEntity[] list) {
        // 存储
        String saveJson = GsonHolder.get().toJson(list);
        // Overwrites the whole stored array; there is no merging with what was stored before.
        PrefsHelper.putString("LOGOS", "SP_KEY_LOGOS", saveJson);
    }

    /**
     * These paths are built once, when the class is loaded, from external storage and the package
     * name, so BaseApplication must already hold the application by then.
     */
    public static final String logoCachePath = Environment.getExternalStorageDirectory()
            + "/Android/data/"
            + BaseApplication.getApplication().getPackageName()
            + "/files/LogoCache";
    public static final String materialDirPath = Environment.getExternalStorageDirectory()
            + "/Android/data/"
            + BaseApplication.getApplication().getPackageName()
            + "/files/material/" + 2403 + File.separatorChar;
    public static final String recentLogoDirPath = Environment.getExternalStorageDirectory()
            + "/Android/data/"
            + BaseApplication.getApplication().getPackageName()
            + "/files/material/recent_logo/" + File.separatorChar;
    /**
     * Upper bound on stored recent handwritten logos; older ones are dropped and their files
     * deleted.
     */
    private static int maxRecentLogos = 5;

    public static boolean saveHandWriteLogo(Bitmap bitmap,
                                            int sensePenDefaultColor) {
        LogoEntity logoEntity = new LogoEntity();//创建新的 logo 条目

        boolean save = true;
        File parentFile = new File(LogoHelper.recentLogoDirPath);
        parentFile.mkdirs();
        // The file is named by the current time in milliseconds and stored as PNG in the
        // recent-logo directory.
        File saveFile = new File(parentFile, System.currentTimeMillis() + ".png");
        if (MteImageLoader.saveImageToDisk(bitmap, saveFile.getPath(), 100, ImageInfo.ImageFormat.PNG)) { //保存创建的 logo 图片
            logoEntity.setSave_path(saveFile.getPath());
            logoEntity.setCreateTime(System.currentTimeMillis());
            logoEntity.setHandWriteColor(sensePenDefaultColor);
            ArrayList<LogoEntity> logos = getRecentLogos();
            // The newest entry goes first, so the one removed when the list exceeds the limit is
            // the oldest. With 5 stored, a sixth pushes out the last entry and deletes its file.
            logos.add(0, logoEntity);
            if (logos.size() > maxRecentLogos) {
                LogoEntity last = logos.remove(logos.size() - 1);
                FileUtils.delete(last.getSave_path());
            }
            String json = GsonHolder.get().toJson(logos);
            PrefsHelper.putString("LOGOS", "SP_KEY_RECENT_LOGOS", json);
        } else {
            save = false;
        }
        // Whether or not saving succeeded, the previously kept bitmap is recycled and the passed
        // bitmap is kept for createTextEntity, so the caller must not recycle it afterwards.
        if (sourceBitmap != null) {
            sourceBitmap.recycle();
            sourceBitmap = null;
        }
        sourceBitmap = bitmap;
        return save;
    }
}
