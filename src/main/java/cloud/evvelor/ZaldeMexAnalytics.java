/*
 * Builds analytics events for the capture and save flow, reading the category and face data that
 * ZaldeMexConfig keeps in static fields and sending them through EventReporter; the save event
 * also goes to ModuleBridge. logPicCenter records whether the photo came from the album, and
 * logFilterPhoto later reports that stored source, so it reflects the most recent logPicCenter
 * call. Both face-count events are skipped while FaceState has no second face.
 */
package cloud.evvelor;

import app.bridge.ModuleBridge;
import cloud.evvelor.ZaldeMexConfig.CategoryState;
import cloud.evvelor.ZaldeMexConfig.FaceState;
import app.stats.StatItem;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.bean.SaveModel;
import com.renvozo.library.application.BaseApplication;

import report2.EditDetailReporter;

import java.util.HashMap;
import java.util.Map;

public class ZaldeMexAnalytics {
    public static final String TAKE_PHOTO_MAKE_NEXT = "zaldemex_makenext";
    public static final String SIZE_CANCEL = "zaldemex_sizecancel";
    public static final String PIC_CENTER_FAIL = "zaldemex_picenterfail";
    public static final String PIC_CENTER = "zaldemex_picenter";
    public static final String FACES_TO_OTHER = "zaldemex_facestoother";
    public static final String FACES_TO_OTHER_CANCEL = "zaldemex_facestoothercancel";
    public static final String FILTER_PHOTO = "zaldemex_filterphoto";

    /**
     * Set only by logPicCenter and read by logFilterPhoto and isFromAlbum; it starts as camera
     * capture.
     */
    private static boolean fromAlbum = false;

    //拍摄下一步
    public static void logTakePhoto() {
        if (ZaldeMexConfig.CategoryState.redEnvelope) {
            EventReporter.onEvent("yzhb_takephoto");
        }
    }

    //拍摄下一步
    public static void logMakeNext() {
        EventReporter.onEvent(TAKE_PHOTO_MAKE_NEXT, "分类", String.valueOf(ZaldeMexConfig.CategoryState.categoryId));
    }

    //大小不合适提示，点取消
    public static void logSizeCancel() {
        EventReporter.onEvent(SIZE_CANCEL);
    }

    //到拍摄中心确认并识别人脸失败
    public static void logPicCenterFail(String error) {
        HashMap<String, String> map = new HashMap<>();
        map.put("分类", String.valueOf(ZaldeMexConfig.CategoryState.categoryId));
        map.put("失败原因", error);
        EventReporter.onEvent(PIC_CENTER_FAIL, map);
    }

    //到拍摄中心确认并成功通过人脸选择识别
    public static void logPicCenter(boolean isFromAlbum) {
        // Stored before the face check, so the source is kept even when no event is sent.
        fromAlbum = isFromAlbum;
        if (FaceState.secondFace == null) {
            return;
        }
        HashMap<String, String> map = new HashMap<>();
        map.put("分类", String.valueOf(CategoryState.categoryId));
        map.put("来源", isFromAlbum ? "相册导入" : "相机拍摄");
        map.put("人脸数", String.valueOf(FaceState.secondFace.getFaceCounts()));
        EventReporter.onEvent(PIC_CENTER, map);
        //YZHB_PHOTOCONFIRM
        if (!isFromAlbum && ZaldeMexConfig.CategoryState.redEnvelope) {
            EventReporter.onEvent("yzhb_photoconfirm");
        }
    }

    //多人参与分类跳转其他分类
    public static void logFacesToOther(int fromId, int toId) {
        HashMap<String, String> map = new HashMap<>();
        map.put("原分类", String.valueOf(fromId));
        map.put("目标分类", String.valueOf(toId));
        EventReporter.onEvent(FACES_TO_OTHER, map);
    }

    //多人参与分类跳转其他分类取消跳转
    public static void logFacesToOtherCancel(int fromId, int toId) {
        HashMap<String, String> map = new HashMap<>();
        map.put("原分类", String.valueOf(fromId));
        map.put("目标分类", String.valueOf(toId));
        EventReporter.onEvent(FACES_TO_OTHER_CANCEL, map);
    }

    public static boolean isFromAlbum() {
        return fromAlbum;
    }

    //美图成功，保存,分类：分类_子分类_保存效果
    public static void logFilterPhoto(String filterCode, String blurType, SaveModel saveModel) {
        //当前没有人脸信息时不上报
        if (FaceState.secondFace == null) {
            return;
        }
        // Parsed up front, though only the non-3100 branch uses it; a code such as "12_3_1" yields
        // {12, 3, 1}, and anything else yields null.
        int[] faceInfo = ZaldeMexPaths.parseIntArray(filterCode);
        //上报统计数据
        HashMap<String, String> map = new HashMap<>();
        String analysisCategoryId = null;
        // Category 3100 takes its labels from the save model's extra map instead of filterCode,
        // and leaves the analytics category ID null.
        if (3100 == CategoryState.categoryId) {
            HashMap<String, String> extraMap = saveModel.getExtraMap();
            if (extraMap != null) {
                for (Map.Entry<String, String> entry : extraMap.entrySet()) {
                    String value = String.valueOf(entry.getValue());
                    try {
                        // Numeric values are truncated toward zero, so "2.7" becomes "2" and
                        // "-2.7" becomes "-2"; text that does not parse is kept as it is.
                        float f = Float.valueOf(value);
                        int i = (int) f;
                        map.put(entry.getKey(), "" + i);
                    } catch (Exception e) {
                        map.put(entry.getKey(), value);
                    }
                }
            }
            if (map.containsKey("子分类") && map.containsKey("保存效果")) {
                // The detail record is the save effect, sub-category and blur type, in that order,
                // joined by backspace characters.
                String strQ = map.get("保存效果") + "\b" + map.get("子分类") + "\b" + blurType;
                EditDetailReporter.getInstance().addEvent(new StatItem("05047", strQ)).report(false);
            }
        } else {
            if (faceInfo != null && faceInfo.length == 3) {
                analysisCategoryId = String.valueOf(faceInfo[0]);
                //从filterCode字符串中截取分类，子分类，保存效果
                map.put("分类", String.valueOf(faceInfo[0]));
                map.put("子分类", String.valueOf(faceInfo[1]));
                map.put("保存效果", String.valueOf(faceInfo[2]));
                String strQ = faceInfo[2] + "\b" + faceInfo[1] + "\b" + blurType;
                EditDetailReporter.getInstance().addEvent(new StatItem("05047", strQ)).report(false);
            } else {
                // Without a valid three-part code, every label and the analytics category ID are
                // reported as "无".
                map.put("分类", "无");
                map.put("子分类", "无");
                map.put("保存效果", "无");
                analysisCategoryId = "无";
            }
        }
        // Source and face count are added after either branch, so they appear in every
        // FILTER_PHOTO event.
        map.put("来源", fromAlbum ? "相册导入" : "相机拍摄");
        map.put("人脸数", String.valueOf(FaceState.secondFace.getFaceCounts()));
        EventReporter.onEvent(FILTER_PHOTO, map);
        HashMap<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("分类ID", analysisCategoryId);
        // The same event name goes to ModuleBridge carrying only the category ID.
        ModuleBridge.appsFlyerStatistics(BaseApplication.getApplication(), FILTER_PHOTO, paramsMap);
    }
}
