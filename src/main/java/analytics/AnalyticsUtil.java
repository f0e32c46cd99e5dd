/*
 * Static helpers that turn user actions and imported media metadata into analytics events sent
 * through EventReporter.onEvent. Each event goes out with no parameters, with one key/value pair,
 * or with a HashMap of string parameters. Imported media is grouped into buckets: aspectRatioLabel
 * snaps a width/height ratio to the nearer of two neighbouring reference ratios via closestValue,
 * and getResolutionLabel does the same for the shorter side against reference pixel heights.
 * reportPictureIn combines these labels with a duration bucket for each item. The only shared
 * state is the constant saveEventNames table, which reportHomeSave reads.
 */
package analytics;

import android.text.TextUtils;

import com.renvozo.album2.provider.ImageInfo;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.library.analytics.EventType;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.core.entities.TextEntity;
import com.renvozo.pug.core.PugLog;
import com.renvozo.util.ListUtils;

import app.effect.ClickThrottle;
import ui.BitmapUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnalyticsUtil {

    /**
     * Event names that also count toward the home save total; reportHomeSave compares incoming
     * names against this table.
     */
    private static String[] saveEventNames = {
            "mh_homesave",
            "camera_photoconfirm",/**camera 相机 */
            "camera_lormerix",  /**camera 相机 */
            "mr_homesave",

            "pt_templatesave",
            "pt_freestylesave",
            "pt_postersave",
            "pt_picstripsave",/***拼图**/

            "zaldemex_filterphoto",
            "zaldemex_animephotosave",
            "zaldemex_animevideosave",
            "zaldemex_animestickersave",/***zaldemex **/

            "sp_homesave"

    };

    /** The video puzzle's save button was clicked. */
    public static void reportSaveClick() {
        EventReporter.onEvent("pt_videosave");
    }

    /** The video puzzle's save progress was shown. */
    public static void reportSaveProgressShow() {
        EventReporter.onEvent("pt_videosaveprogress");
    }

    public static void reportMoveSaveClickNo() {
        EventReporter.onEvent("pt_movesaveclickno");
    }

    /**
     * 按分类和是否视频组装参数，未上报
     *
     * @param params 分类
     * @param isVideo 是图片还是视频
     */
    public static void buildVideoTypeParams(String params, boolean isVideo) {
        HashMap<String, String> map = new HashMap<>(2);
        map.put("分类", params);
        map.put("类型", isVideo ? "视频" : "图片");
    }

    /**
     * Reports only when BitmapUtils.isValidImagePath accepts the path; the size pair is joined
     * with "*", so a 1080 by 1920 image is sent as "1080*1920".
     */
    public static void reportPictureResolution(String tag, String path) {
            if (BitmapUtils.isValidImagePath(path)) {
                HashMap<String, String> map = new HashMap<>(2);
                int[] size = BitmapUtils.getImageSize(path);
                map.put("分辨率", size[0] + "*" + size[1]);
                map.put("分类", tag);
                EventReporter.onEvent("picture_resolution",map);
            }
    }

    public static void reportXiaomiPictureIn(String from) {
        EventReporter.onEvent("xiaomi_picture_in", "功能", from);
    }

    /**
     * 特效列表曝光
     */
    public static void reportEffectListShow(String from) {
        EventReporter.onEvent("camera_effectlist_show", "分类", from);
    }




    /**
     * The width and height are widened to float before division, so the ratio is not truncated to
     * an integer.
     */
    public static String getRatioLabel(ImageInfo imageInfo) {
       return  aspectRatioLabel(imageInfo.getWidth(),imageInfo.getHeight());
    }
    /**
     * Walks ratio bands from widest to tallest; inside each band closestValue picks the nearer of
     * the band's two reference ratios. Because closestValue returns one of its own arguments, the
     * == checks against the same float expressions are exact. Example: 1000 by 800 gives 1.25,
     * which falls in the band above 1, and closestValue(1.25, 4/3, 1) returns 4/3 (distance 0.083
     * against 0.25), so the label is "4:3". For 1920 by 1080 the float ratio equals 16f/9, so the
     * 16:9 band test fails; the 3:2 band then picks 16/9 at distance 0 and returns "16:9". A 0 by
     * 0 size gives NaN, which fails every comparison and falls through to the final "25:54"
     * branch.
     */
    public static String aspectRatioLabel(float w,float h){
        if(w / h >= 2.16f){
            return "54:25";
        }else  if (w / h > 16f / 9) {
            if (closestValue(w / h, 2.16f, 16f / 9) == 2.16f) {
                return "54:25";
            } else {
                return "16:9";
            }
        } else if (w / h > 3f / 2) {
            if (closestValue(w / h, 16f / 9, 3f / 2) == 16f / 9) {
                return "16:9";
            } else {
                return "3:2";
            }
        } else if (w / h > 4f / 3) {
            if (closestValue(w / h, 3f / 2, 4f / 3) == 4f / 3) {
                return "4:3";
            } else {
                return "3:2";
            }
        } else if (w / h > 1) {
            if (closestValue(w / h, 4f / 3, 1) == 1) {
                return "1:1";
            } else {
                return "4:3";
            }
        } else if (w / h > 0.75f) {
            if (closestValue(w / h, 1, 0.75f) == 0.75f) {
                return "3:4";
            } else {
                return "1:1";
            }
        } else if (w / h > 2f / 3) {
            if (closestValue(w / h, 3f / 4, 2f / 3) == 2f / 3) {
                return "2:3";
            } else {
                return "3:4";
            }
        } else if (w / h > 9f / 16) {
            if (closestValue(w / h, 2f / 3, 9f / 16) == 9f / 16) {
                return "9:16";
            } else {
                return "2:3";
            }
        } else if (w / h > 25f / 54 ||w/h < 2.16f) {
            if (closestValue(w / h, 9f / 16, 25f / 54) == 25f / 54) {
                return "25:54";
            } else {
                return "9:16";
            }
        } else {
            return "25:54";
        }
    }

    /**
     * Returns whichever of f1 and f2 lies closer to origin, and returns f1 on a tie. Example:
     * origin 1.0 against 4/3 and 1 gives distances 0.333 and 0, so it returns 1.
     */
    private static float closestValue(final float origin, final float f1, final float f2) {
        final float d1 = Math.abs(origin - f1);
        final float d2 = Math.abs(origin - f2);
        return d1 > d2 ? f2 : f1;
    }

    /**
     * Uses the shorter side, so portrait and landscape media of the same size get the same label.
     * Values above 3000 and values in (2160, 3000] get fixed labels. Between two reference heights
     * the nearer one wins, and because the test is a strict > a tie goes to the higher label.
     * Examples: 800 gives 720p (280 against 80), 900 gives 1080p (a 180/180 tie), and 1080 itself
     * falls in the 720 band and resolves to 1080p at distance 0.
     */
    public static String getResolutionLabel(ImageInfo imageInfo) {
        int length = Math.min(imageInfo.getWidth(), imageInfo.getHeight());
        if (length > 3000) {
            return "大于3000p";
        } else if(length > 2160){
            return "2160p" ;
        } else if (length > 1080) {
            if (Math.abs(length - 2160) > Math.abs(length - 1080)) {
                return "1080p";
            } else {
                return "2160p";
            }
        } else if (length > 720) {
            if (Math.abs(length - 1080) > Math.abs(length - 720)) {
                return "720p";
            } else {
                return "1080p";
            }
        } else if (length > 640) {
            if (Math.abs(length - 720) > Math.abs(length - 640)) {
                return "640p";
            } else {
                return "720p";
            }
        } else if (length > 540) {
            if (Math.abs(length - 640) > Math.abs(length - 540)) {
                return "540p";
            } else {
                return "640p";
            }
        } else if (length > 480) {
            if (Math.abs(length - 540) > Math.abs(length - 480)) {
                return "480p";
            } else {
                return "540p";
            }
        } else {
            return "480p";
        }
    }

    /**
     * Wraps the single item in a list so it follows exactly the same reporting path as a batch
     * import.
     */
    public static void reportImageInfo(ImageInfo imageInfo) {
        List<ImageInfo> imageInfos = new ArrayList<>();
        imageInfos.add(imageInfo);
        reportPictureIn(imageInfos);
    }
    /**
     * 导入素材事件统计上报
     */
    public static void reportPictureIn(List<ImageInfo> dataList) {
        if (ListUtils.isEmpty(dataList)) {
            return;
        }
        for (int i = 0; i < dataList.size(); i++) {
            ImageInfo imageInfo = dataList.get(i);
            String ratioText = getRatioLabel(imageInfo);
            // Logs the raw dimensions next to the computed label, so an unexpected ratio bucket
            // can be traced back to the input size.
            PugLog.recordLevel1("AnalyticsUtil", "ratio = ," + "wid = " + imageInfo.getWidth() + " , hei = " +imageInfo.getHeight() +" , text = " + ratioText) ;
            if (imageInfo.isVideo()) {//视频导入.
                HashMap<String, String> map = new HashMap<>(8);
                // Integer division truncates: 30999 becomes 30 and is reported as the bare number
                // "30". Durations up to 30 are sent as exact whole numbers, and longer ones as
                // ranges whose upper bound is inclusive, so 40 maps to "30到40秒" and 41 to
                // "40到50秒".
                long videoDuration = imageInfo.getDuration() / 1000;
                String durationText;
                if (videoDuration <= 30) {
                    durationText = String.valueOf(videoDuration);
                } else if (videoDuration <= 40) {
                    durationText = "30到40秒";
                } else if (videoDuration <= 50) {
                    durationText = "40到50秒";
                } else if (videoDuration <= 60) {
                    durationText = "50到60秒";
                } else if (videoDuration <= 120) {
                    durationText = "1分钟到2分钟";
                } else if (videoDuration <= 180) {
                    durationText = "2分钟到3分钟";
                } else {
                    durationText = "3分钟以上";
                }
                // Mirrors getResolutionLabel band for band, including the tie rule; a change to
                // the bands has to be made in both places to keep the labels consistent.
                int length = Math.min(imageInfo.getWidth(), imageInfo.getHeight());
                String resolutionText;
                if (length > 3000) {
                    resolutionText = "大于3000p";
                }else if(length > 2160){
                    resolutionText = "2160p";
                } else if (length > 1080) {
                    if (Math.abs(length - 2160) > Math.abs(length - 1080)) {
                        resolutionText = "1080p";
                     } else {
                        resolutionText = "2160p";
                    }
                } else if (length > 720) {
                    if (Math.abs(length - 1080) > Math.abs(length - 720)) {
                        resolutionText = "720p";
                    } else {
                        resolutionText = "1080p";
                    }
                } else if (length > 640) {
                    if (Math.abs(length - 720) > Math.abs(length - 640)) {
                        resolutionText = "640p";
                    } else {
                        resolutionText = "720p";
                    }
                } else if (length > 540) {
                    if (Math.abs(length - 640) > Math.abs(length - 540)) {
                        resolutionText = "540p";
                    } else {
                        resolutionText = "640p";
                    }
                } else if (length > 480) {
                    if (Math.abs(length - 540) > Math.abs(length - 480)) {
                        resolutionText = "480p";
                    } else {
                        resolutionText = "540p";
                    }
                } else {
                    resolutionText = "480p";
                }
                map.put("拼图视频时长和区间", durationText);
                map.put("分类", "拼图");
                map.put("尺寸", ratioText);
                map.put("分辨率", resolutionText);
                // The category parameter is always the fixed puzzle label here, whichever caller
                // imported the video.
                EventReporter.onEvent("camere_videochoose", map);
            } else {//图片导入
                EventReporter.onEvent("pt_picture_in", "尺寸", ratioText);
            }
        }
    }

    public static void touchImageTypes(ImageInfo image1,ImageInfo image2) {
        if (image1!= null && image2!= null){
            int type1 = image1.getType();
            int type2 = image2.getType();
        }
    }

    /**
     * 统计试用素材中的图片和视频数量
     */
    public static void reportMixedTryInfo(String category, String materialID, ArrayList<ImageInfo> materialImages) {
        if (ListUtils.isEmpty(materialImages)){
            return;
        }
        int photoTimes = 0;
        int videoTimes = 0;
        // Type 0 counts as a photo, and every other type value counts as a video.
        for (ImageInfo imageInfo : materialImages) {
            if (imageInfo.getType() == 0){
                photoTimes++;
            }else {
                videoTimes++;
            }
        }
        String photoOrVideo;
        // The list is non-empty at this point, so a zero photo count means every item is a video,
        // and the reverse holds for a zero video count.
        if (photoTimes == 0){
            photoOrVideo = "纯视频";
        }else if (videoTimes == 0){
            photoOrVideo = "纯图片";
        }else {
            photoOrVideo = "图片和视频";
        }
        Map<String,String>map = new HashMap<>(5);
        map.put("素材ID",materialID);
        map.put("试用内容",photoOrVideo);
        map.put("子风格类型",category);
        map.put("图片数",String.valueOf(photoTimes));
        map.put("视频数",String.valueOf(videoTimes));
    }
    /**
     * *视频的原声、使用时长、原时长区间和循环方式*
     */
    public static void reportVideoTryInfo(ArrayList<ImageInfo> materialImages) {
        if (ListUtils.isEmpty(materialImages)){
            return;
        }
        // Only items whose type is exactly 1 are processed; any other type is skipped.
        for (ImageInfo imageInfo:materialImages){
            if (imageInfo.getType() == 1){
                int originSound = imageInfo.isOriginalSoundOpen ? 100 : 0;
                // Both durations are rounded to the nearest whole unit after dividing by 1000,
                // unlike the truncation used in reportPictureIn. For example, 30500 rounds to 31
                // and lands in "30到40秒".
                int cropDuration = Math.round(imageInfo.getCropDuration() / 1000f);
                int originDuration = Math.round(imageInfo.getDuration() / 1000f);
                // The buckets match the duration buckets in reportPictureIn: exact values up to
                // 30, then ranges with an inclusive upper bound.
                String original_duration_range;
                if (originDuration <= 30) {
                    original_duration_range = String.valueOf(originDuration);
                } else if (originDuration <= 40) {
                    original_duration_range = "30到40秒";
                } else if (originDuration <= 50) {
                    original_duration_range = "40到50秒";
                } else if (originDuration <= 60) {
                    original_duration_range = "50到60秒";
                } else if (originDuration <= 120) {
                    original_duration_range = "1分钟到2分钟";
                } else if (originDuration <= 180) {
                    original_duration_range = "2分钟到3分钟";
                } else {
                    original_duration_range = "3分钟以上";
                }
                String loop = imageInfo.isLoopOpen ? "多次" : "单次";
                Map<String, String> t_videouseparams = new HashMap<>(3);
                t_videouseparams.put("原声", String.valueOf(originSound));
                t_videouseparams.put("时长", String.valueOf(cropDuration));
                t_videouseparams.put("原时长区间", original_duration_range);
                t_videouseparams.put("循环方式",loop);
            }
        }

    }
    /**
     * The ID is sent as its decimal string, for example 42 becomes "42".
     */
    public static void reportBuySameStyleClick(long id) {
        HashMap<String, String> map = new HashMap<>(1);
        map.put("素材ID", id+"");
        EventReporter.onEvent("buysamestyle_click", map);
    }

    public static void reportBuySameStyleShow(long id) {
        HashMap<String, String> map = new HashMap<>(1);
        map.put("素材ID",  id+"");
        // The show event passes EventType.AUTO, while the click event in reportBuySameStyleClick
        // uses the overload without a type.
        EventReporter.onEvent("buysamestyle_show", map, EventType.AUTO);
    }
    /**
     * *首页点击保存SUM*
     */
    public static void reportHomeSave(String event){
        // Does a linear scan with TextUtils.equals, which tolerates null; because the table holds
        // no nulls, a null event never matches. The early return sends at most one "home_save" per
        // call.
        for (String eveName: saveEventNames){
            if(TextUtils.equals(event,eveName)){
                EventReporter.onEvent("home_save");
                return;
            }
        }
    }
    //--------------------------------------美化-------------------------------------//

    public static void reportMhEnter(String platform, String channel) {
        // A null or empty channel is reported as "其他" (other), so the source key always has a
        // value.
        if (TextUtils.isEmpty(channel)) {
            channel = "其他";
        }
        HashMap<String, String> map = new HashMap<>(2);
        map.put("分类", platform);
        map.put("来源", channel);
        EventReporter.onEvent("mh_enter", map);
    }

    /**
     * 瘦脸点击YES，带美颜档案开关和滑竿值
     */
    public static void reportSlimmingYes(boolean blnFileStatus, long confirmProgress) {
        HashMap<String, String> params = new HashMap<>(2);
        params.put("美颜档案", blnFileStatus ? "开" : "关");
        params.put("滑竿值", String.valueOf(confirmProgress));
        EventReporter.onEvent("mr_slimmingyes", params);
    }

    public static void reportStickersTry(TextEntity textEntity, boolean isVideo) {
        HashMap<String, String> params = new HashMap<>(4);
        long subCategoryId = textEntity.getSubCategoryId();
        // Sub-category 10127777 is reported with the fixed IDs "9999" and "0" in place of its real
        // material and sub-category IDs. reportStickersCopy applies the same mapping.
        if (10127777L == subCategoryId) {
            params.put("素材ID", "9999");
            params.put("ID", "0");
        } else {
            params.put("素材ID", String.valueOf(textEntity.getMaterialId()));
            params.put("ID", String.valueOf(subCategoryId));
        }
        params.put("来源", isVideo ? "相机" : "美化");
        EventReporter.onEvent("mh_stickerstry", params);
    }

    public static void reportStickersCopy(TextEntity textEntity, boolean isVideo) {
        HashMap<String, String> params = new HashMap<>(4);
        if (textEntity.getSubCategoryId() == 10127777L) {
            params.put("素材ID", "9999");
            params.put("ID", "0");
        } else {
            params.put("素材ID", String.valueOf(textEntity.getMaterialId()));
            params.put("ID", String.valueOf(textEntity.getSubCategoryId()));
        }
        params.put("来源", isVideo ? "相机" : "美化");
        EventReporter.onEvent("mh_stickerscopy", params);
    }


    public static void reportStickersAuthorClick(SubCategoryEntity subCategoryEntity,
            boolean isVideo) {
        HashMap<String, String> params = new HashMap<>(2);
        params.put("来源", isVideo ? "相机" : "美化");
        params.put("ID", String.valueOf(subCategoryEntity.getUserID()));
        EventReporter.onEvent("mh_stickersauthorclic", params);
    }


    /**
     * 从哪个地方进入素材栏
     */
    public static void reportStickersLoadEntrance(long categoryId, boolean isVideo) {
        // The isVideo flag selects between two category labels, one for the camera sticker bar and
        // one for the plain sticker bar; the category ID is sent unchanged.
        HashMap<String, String> params = new HashMap<>(4);
        if (isVideo) {
            params.put("分类", "专辑素材栏相机");
        } else {
            params.put("分类", "专辑素材栏");
        }
        params.put("ID", String.valueOf(categoryId));
        EventReporter.onEvent("mh_stickersloadentrance", params);
    }

    public static void reportStickersAlbumClick(long albumId, boolean isVideo) {
        HashMap<String, String> params = new HashMap<>(2);
        params.put("来源", isVideo ? "相机素材栏" : "美化素材栏");
        params.put("ID", String.valueOf(albumId));
        EventReporter.onEvent("mh_stickersalbumclic", params);
    }

    //--------------------------------------美化-------------------------------------//

    public static void reportDupTextUnfold() {
        EventReporter.onEvent("sp_duptext_unfold");
    }

    /**
     * The caller chooses the event name. The material ID is always stored under the "马赛克" (mosaic)
     * key, whichever event is sent.
     */
    public static void reportEventWithColor(String event, String materialId, String color) {
        HashMap<String, String> map = new HashMap(2);
        map.put("马赛克", materialId);
        map.put("颜色", color);
        EventReporter.onEvent(event, map);
    }

    public static void reportFrameColorTry(String color) {
        // A null or empty color sends no event at all.
        if (TextUtils.isEmpty(color)) {
            return;
        }
        EventReporter.onEvent("mh_framecolor_try", "颜色", color);
    }

    public static void reportFramesTry(long materialId) {
        EventReporter.onEvent("mh_framestry", "素材ID", String.valueOf(materialId));
    }


    /**
     * Maps the apply-to-all flag to "应用全部" (apply all) when true and "应用单段" (apply to a single
     * segment) when false.
     */
    private static String categoryLabel(boolean isCategoryApply) {
        return isCategoryApply ? "应用全部" : "应用单段";
    }

    /**
     * Does nothing. Calls to this method and the three methods below send no event and have no
     * effect.
     */
    public static void ignoreNoArgs() {
    }

    public static void ignoreString(String arg) {
    }

    public static void ignoreFlag(boolean flag) {
    }

    public static void ignoreVoid() {
    }

    public static void reportCanvasYes(String listTitle, boolean isCategory) {
        HashMap<String, String> canvasParams = new HashMap<>(2);
        canvasParams.put("分类", categoryLabel(isCategory));
        canvasParams.put("尺寸", listTitle);
        EventReporter.onEvent("sp_canvasyes", canvasParams);
    }

    public static void reportFilterTry(String filterId) {
        // Sends the event only when ClickThrottle.isRepeatClick returns false, so repeated taps
        // that the throttle flags are not counted.
        if (ClickThrottle.isRepeatClick()) {
            return;
        }
        EventReporter.onEvent("sp_filter_try", "素材ID", filterId);
    }

    public static void reportFilterNo() {
        EventReporter.onEvent("sp_filterno");
    }

    public static void reportFilterYes(boolean isCategory) {
        EventReporter.onEvent("sp_filteryes", "分类", categoryLabel(isCategory));
    }

    public static void reportTextApply(long subCategoryId, long filterId) {
        HashMap<String, String> map = new HashMap<>(2);
        map.put("分类", String.valueOf(subCategoryId));
        map.put("素材ID", String.valueOf(filterId));
        EventReporter.onEvent("sp_text_apply", map);
    }

    public static void reportTextButtonClick() {
        EventReporter.onEvent("sp_textbutt_click");
    }

    /**
     * Builds one event that carries the full font style: name, alpha, bold and shadow switches,
     * color and material ID.
     */
    public static void reportTextFontApply(String fontName, int alpha, boolean isFontBoldOn,
            boolean isFontShadowOn, String fontColor, String materialId) {
        HashMap<String, String> map = new HashMap<>(8);
        // The emptiness check runs first, so a null name never reaches equals. A null, empty or
        // "SystemFont" name is reported as "默认字体" (default font).
        if (TextUtils.isEmpty(fontName) || fontName.equals("SystemFont")) {
            fontName = "默认字体";
        }
        map.put("字体", fontName);
        map.put("透明度", String.valueOf(alpha));
        map.put("粗体", isFontBoldOn ? "开" : "关");
        map.put("阴影", isFontShadowOn ? "开" : "关");
        map.put("颜色", fontColor);
        map.put("素材ID", materialId);
        EventReporter.onEvent("sp_textfont_apply", map);
    }

    public static void reportTextNo() {
        EventReporter.onEvent("sp_textno");
    }


    public static void reportTextYes() {
        EventReporter.onEvent("sp_textyes");
    }
    public static void reportTransitApply(String name, String duration) {
        HashMap<String, String> map = new HashMap<>(2);
        map.put("素材ID", name);
        map.put("速度", duration);
        EventReporter.onEvent("sp_transit_apply", map);
    }

    public static void reportTransitYes(String name, String duration, boolean isCategoryApply,
            int opIndex) {
        HashMap<String, String> map = new HashMap<>(4);
        map.put("分类", categoryLabel(isCategoryApply));
        map.put("素材ID", name);
        // When the transition is applied to all segments, the count is opIndex minus one;
        // otherwise it is 1. For example, opIndex 5 with apply-to-all reports "4".
        map.put("应用个数", "" + (isCategoryApply ? opIndex - 1 : 1));
        map.put("速度", duration);
        EventReporter.onEvent("sp_transityes", map);
    }

    public static void reportStickerButtonClick() {
        EventReporter.onEvent("sp_stickerbutt_click");
    }

    public static void reportStickerNo() {
        EventReporter.onEvent("sp_stickerno");
    }

    public static void reportStickerYes() {
        EventReporter.onEvent("sp_stickeryes");
    }

    public static void reportStickerTickButton() {
        EventReporter.onEvent("sp_sticker_tickbutton");
    }

    public static void reportStickerTry(long categoryId, long materialId) {
        HashMap<String, String> map = new HashMap<>(2);
        String materialIdStr = String.valueOf(materialId);
        map.put("专辑ID", String.valueOf(categoryId));
        // Category IDs 10127777 and 606090000 are reported with the fixed material ID "9999"; all
        // other categories send the real material ID.
        if (categoryId == 10127777L
                || categoryId == 606090000L) {
            map.put("素材ID", "9999");
        } else {
            map.put("素材ID", materialIdStr);
        }
        // The first four characters of the material ID form the category, so 60501234 gives
        // "6050". IDs of three characters or fewer send no category key.
        if (materialIdStr.length() > 3) {
            map.put("分类", materialIdStr.substring(0, 4));
        }
        EventReporter.onEvent("sp_sticker_try", map);
    }

    public static void reportStickerApply(long categoryId, long materialId) {
        HashMap<String, String> map = new HashMap<>(2);
        String materialIdStr = String.valueOf(materialId);
        map.put("专辑ID", String.valueOf(categoryId));
        // Uses the same two category IDs and the same four-character category rule as
        // reportStickerTry, with the checks in a different order.
        if (categoryId == 606090000L
                || categoryId == 10127777L) {
            map.put("素材ID", "9999");
        } else {
            map.put("素材ID", materialIdStr);
        }
        if (materialIdStr.length() > 3) {
            map.put("分类", materialIdStr.substring(0, 4));
        }
        EventReporter.onEvent("sp_sticker_apply", map);
    }
    public static void reportTextBasicTry(String materialID, Long subCategoryID) {
        HashMap<String, String> map = new HashMap<>(2);
        map.put("素材ID", materialID);
        // The default sub-category of VIDEO_TEXT_NORMAL is reported as category "6050"; every
        // other sub-category is reported as "6051".
        if (subCategoryID == Category.VIDEO_TEXT_NORMAL.getDefaultSubCategoryId()) {
            map.put("分类", "6050");
        } else {
            map.put("分类", "6051");
        }
        EventReporter.onEvent("sp_textbasic_try", map);
    }

    public static void reportGaltaRenButton() {
        EventReporter.onEvent("sp_galtaren_button");
    }
}
